package kd.fi.cas.enums;

/**
 * Status of a bank account (field acctstatus of the bank account base data).
 */
public enum BankAcctStatusEnum {
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
