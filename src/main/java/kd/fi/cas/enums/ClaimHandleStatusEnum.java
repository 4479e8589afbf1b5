package kd.fi.cas.enums;

/**
 * Handling status of a claim application (field handlestatus).
 */
public enum ClaimHandleStatusEnum {
    NOTCLAIM("0");

    private final String value;

    ClaimHandleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
