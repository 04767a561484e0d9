package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule EntrySingle, target rule EntrySum.
 */
public class EntrySingleToEntrySumMatchRule extends AbstractMatchRule {

    public EntrySingleToEntrySumMatchRule() {
        super(ENTRY_SINGLE, ENTRY_SUM);
    }
}
