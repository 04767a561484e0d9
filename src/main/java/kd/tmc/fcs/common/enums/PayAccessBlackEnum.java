package kd.tmc.fcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 黑名单中的付款单据
 */
public enum PayAccessBlackEnum {
    CAS_PAYBILL("cas_paybill"), CAS_AGENTPAYBILL("cas_agentpaybill");

    private final String number;

    PayAccessBlackEnum(String number) {
        this.number = number;
    }

    private String getDisplayName() {
        if (this == CAS_PAYBILL) {
            return ResManager.loadKDString("付款单", "PayAccessBlackEnum_0", "tmc-fcs-mservice");
        }
        return ResManager.loadKDString("代发单", "PayAccessBlackEnum_1", "tmc-fcs-mservice");
    }

    /**
     * The display name of the bill with this entity number, or the number itself for one not listed.
     */
    public static String getName(String number) {
        for (PayAccessBlackEnum bill : values()) {
            if (bill.number.equals(number)) {
                return bill.getDisplayName();
            }
        }
        return number;
    }
}
