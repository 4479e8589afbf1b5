package kd.fi.cas.enums;

/**
 * Claim status of a claim notice (field claimstatus).
 */
public enum ClaimStatusEnum {
    WAIT("1", "待认领"),
    PART("2", "部分认领"),
    CLAIMED("3", "已认领"),
    SURE("4", "已确认"),
    APPEAL("5", "申诉中"),
    CHANGE("6", "变更中");

    private final String value;
    private final String name;

    ClaimStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The display name of the given value, or an empty text when no constant has that value.
     */
    public static String getName(String value) {
        for (ClaimStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
