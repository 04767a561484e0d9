package kd.tmc.fcs.mservice.repeat;

/**
 * 支付准入防重服务: the source that pay access logs are written under.
 */
public class PayAccessRepeatCtrlServiceImpl {
}
