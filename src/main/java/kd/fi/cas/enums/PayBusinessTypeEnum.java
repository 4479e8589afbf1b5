package kd.fi.cas.enums;

/**
 * Business type of a payment bill (field businesstype).
 */
public enum PayBusinessTypeEnum {
    CASHOUT("cashout"),
    CASHIN("cashin"),
    WALLETUP("walletup");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
