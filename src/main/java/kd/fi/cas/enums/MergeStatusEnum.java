package kd.fi.cas.enums;

/**
 * Merge status of a claim notice (field mergestatus).
 */
public enum MergeStatusEnum {
    UNMARGE("0"),
    MARFED("1");

    private final String value;

    MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
