package kd.fi.cas.enums;

/**
 * Conversion rules the conversion plug-ins recognise by id.
 */
public enum ConvertRuleIdEnum {
    /** Payment bill to receipt bill when a returned payment is re-collected automatically. */
    AUTO_RENOTE_PAY_REV("cas_paybill_recbill_renote");

    private final String ruleId;

    ConvertRuleIdEnum(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
