package kd.fi.cas.enums;

/**
 * Source bill types of journal rows and matched bills; the value is the entity key of the source bill.
 */
public enum SourceBillTypeEnum {
    PAYBILL("cas_paybill", "付款单"),
    RECBILL("cas_recbill", "收款单"),
    AGENTPAYBILL("cas_agentpaybill", "代发单"),
    TRANSUPBILL("fca_transupbill", "上划单"),
    TRANSDOWNBILL("fca_transdownbill", "下拨单");

    private final String value;
    private final String name;

    SourceBillTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The display name of the given value, or an empty text when no constant has that value.
     */
    public static String getName(String value) {
        for (SourceBillTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
