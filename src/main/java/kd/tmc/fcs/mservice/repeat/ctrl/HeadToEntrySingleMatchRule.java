package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule Head, target rule EntrySingle.
 */
public class HeadToEntrySingleMatchRule extends AbstractMatchRule {

    public HeadToEntrySingleMatchRule() {
        super(HEAD, ENTRY_SINGLE);
    }
}
