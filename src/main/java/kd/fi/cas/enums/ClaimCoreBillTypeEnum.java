package kd.fi.cas.enums;

/**
 * Core bill types a receipt claim can refer to; the value is the entity key of the core bill.
 */
public enum ClaimCoreBillTypeEnum {
    FINARBILL("ar_finarbill", "财务应收单"),
    SALORDER("sm_salorder", "销售订单"),
    SALCONTRACT("conm_salcontract", "销售合同"),
    PAYBILL("cas_paybill", "付款单"),
    GLREIMBILL("fr_glreim_paybill", "报销付款单"),
    GLREIMRECBILL("fr_glreim_recbill", "报销收款单"),
    CAS_AGENT_PAY_BILL("cas_agentpaybill", "代发单"),
    MSCON_PERFORMPLANIN("mscon_performplanin", "收款履约计划"),
    REPAYMENTBILL("er_repaymentbill", "还款单");

    private final String value;
    private final String name;

    ClaimCoreBillTypeEnum(String value, String name) {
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
        for (ClaimCoreBillTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return "";
    }
}
