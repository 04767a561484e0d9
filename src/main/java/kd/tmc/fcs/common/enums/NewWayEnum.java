package kd.tmc.fcs.common.enums;

/**
 * 准入记录的生成方式: pushed by a conversion rule, made by code, or from an outside system.
 */
public enum NewWayEnum {
    BOTP("1"), CODE("2"), CUSTOM("3");

    private final String value;

    NewWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
