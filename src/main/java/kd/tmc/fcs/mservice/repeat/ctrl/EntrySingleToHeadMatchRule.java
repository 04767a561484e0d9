package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule EntrySingle, target rule Head.
 */
public class EntrySingleToHeadMatchRule extends AbstractMatchRule {

    public EntrySingleToHeadMatchRule() {
        super(ENTRY_SINGLE, HEAD);
    }
}
