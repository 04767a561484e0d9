package kd.tmc.fcs.mservice.repeat.ctrl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 重复校验匹配规则
 */
public interface IMatchRule {

    /**
     * True when the target bill's access records fit the rule.
     *
     * @param allRecords every access record of the target bill's source bills
     */
    boolean isMatch(DynamicObject[] allRecords);
}
