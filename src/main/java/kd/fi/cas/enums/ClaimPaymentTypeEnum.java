package kd.fi.cas.enums;

/**
 * Payer or payee types offered on a claim; the value is the entity key of the party's base data.
 */
public enum ClaimPaymentTypeEnum {
    ORG("bos_org", "公司"),
    SUPPLIER("bd_supplier", "供应商"),
    CUSTOMER("bd_customer", "客户"),
    USER("bos_user", "职员"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    ClaimPaymentTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The display name of the given value, or an empty text when no constant has that value.
     */
    public static String getName(String value) {
        for (ClaimPaymentTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
