package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule Head, target rule Head.
 */
public class HeadToHeadMatchRule extends AbstractMatchRule {

    public HeadToHeadMatchRule() {
        super(HEAD, HEAD);
    }
}
