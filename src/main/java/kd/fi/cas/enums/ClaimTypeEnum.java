package kd.fi.cas.enums;

/**
 * Type of a claim application (field claimtype): claim, appeal, change or adjustment.
 */
public enum ClaimTypeEnum {
    CLAIM("0"),
    APPEAL("1"),
    CHANGE("2"),
    ADJUST("3");

    private final String value;

    ClaimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
