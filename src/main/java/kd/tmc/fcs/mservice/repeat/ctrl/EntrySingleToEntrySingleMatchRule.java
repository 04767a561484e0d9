package kd.tmc.fcs.mservice.repeat.ctrl;

/**
 * Source rule EntrySingle, target rule EntrySingle.
 */
public class EntrySingleToEntrySingleMatchRule extends AbstractMatchRule {

    public EntrySingleToEntrySingleMatchRule() {
        super(ENTRY_SINGLE, ENTRY_SINGLE);
    }
}
