package kd.fi.cas.enums;

/**
 * Divide status of a receipt entry row (field e_dividestatus).
 */
public enum DivideStatusEnum {
    NORMAL("0"),
    WAITDIVIDE("1"),
    YETDIVIDE("2");

    private final String value;

    DivideStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
