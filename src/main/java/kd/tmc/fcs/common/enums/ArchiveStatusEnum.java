/*
 * Status codes written to an archive record's archivestatus: running, success and failure.
 */
package kd.tmc.fcs.common.enums;

/**
 * 归档记录状态
 */
public enum ArchiveStatusEnum {
    PROCESSING("1"), SUCCESS("2"), FAIL("3");

    private final String value;

    ArchiveStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
