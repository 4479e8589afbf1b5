package kd.fi.cas.enums;

/**
 * Which amount drives the receipt calculation (system parameter cs117): the actual amount or the receivable amount.
 */
public enum RecAmtTypeEnum {
    ACTAMT("0"),
    RECEIVABLEAMT("1");

    private final String value;

    RecAmtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
