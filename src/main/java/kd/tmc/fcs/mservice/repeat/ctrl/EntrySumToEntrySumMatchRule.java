package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule EntrySum, target rule EntrySum.
 */
public class EntrySumToEntrySumMatchRule extends AbstractMatchRule {

    public EntrySumToEntrySumMatchRule() {
        super(ENTRY_SUM, ENTRY_SUM);
    }
}
