package kd.fi.cas.enums;

/**
 * Payment channels of a linked payment through an inner account (field paymentchannel), in the order they are offered.
 */
public enum PaymentChannelEnum {
    COUNTER("counter", "柜台"),
    ONLINEBANK("onlinebank", "网银"),
    BEI("bei", "银企互联");

    private final String value;
    private final String name;

    PaymentChannelEnum(String value, String name) {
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
