package kd.fi.cas.enums;

/**
 * Payer and payee types of the receipt and payment bills; the value is the entity key of the party's base data ("other" for a party typed in by hand).
 */
public enum AsstActTypeEnum {
    CUSTOMER("bd_customer", "客户"),
    SUPPLIER("bd_supplier", "供应商"),
    EMPLOYEE("bos_user", "职员"),
    COMPANY("bos_org", "公司"),
    OTHER("other", "其他");

    private final String value;
    private final String name;

    AsstActTypeEnum(String value, String name) {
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
