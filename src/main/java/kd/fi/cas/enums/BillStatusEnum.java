package kd.fi.cas.enums;

/**
 * Status of a cash-management bill (field billstatus): saved, submitted, audited, paid.
 */
public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
