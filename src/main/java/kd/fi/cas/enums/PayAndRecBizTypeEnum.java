package kd.fi.cas.enums;

/**
 * Business types of payment and receiving types (field biztype) that move funds to or from the settlement centre.
 */
public enum PayAndRecBizTypeEnum {
    FUNDS_UP("107"),
    FUNDS_DOWN("108");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
