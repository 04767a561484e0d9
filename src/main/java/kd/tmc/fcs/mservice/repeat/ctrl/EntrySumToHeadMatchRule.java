package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule EntrySum, target rule Head.
 */
public class EntrySumToHeadMatchRule extends AbstractMatchRule {

    public EntrySumToHeadMatchRule() {
        super(ENTRY_SUM, HEAD);
    }
}
