package kd.fi.cas.enums;

/**
 * Options of system parameter cs1046: when a payment waits for a confirmation.
 */
public enum SysParamCs1046Enum {
    DIFF("1"),
    FEE("2"),
    FOREIGN("3");

    private final String value;

    SysParamCs1046Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
