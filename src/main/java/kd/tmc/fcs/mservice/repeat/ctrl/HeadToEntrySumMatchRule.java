package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule Head, target rule EntrySum.
 */
public class HeadToEntrySumMatchRule extends AbstractMatchRule {

    public HeadToEntrySumMatchRule() {
        super(HEAD, ENTRY_SUM);
    }
}
