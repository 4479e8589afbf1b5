package kd.fi.cas.enums;

/**
 * Options of system parameter cs1050: what a payment confirmation may change.
 */
public enum SysParamCs1050Enum {
    PAYDATE("1");

    private final String value;

    SysParamCs1050Enum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
