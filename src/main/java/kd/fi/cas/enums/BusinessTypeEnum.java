package kd.fi.cas.enums;

/**
 * Business type of a claim notice and its handling: receipt, payment, or a returned payment.
 */
public enum BusinessTypeEnum {
    REC("rec", "收款"),
    PAY("pay", "付款"),
    RECTICKET("recticket", "退票");

    private final String value;
    private final String name;

    BusinessTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
