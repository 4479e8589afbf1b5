package kd.fi.cas.param;

/**
 * What is known of the counterparty of a claimed bank receipt or payment, and the payer or payee
 * the receipt and payment rules (or the matching that follows them) found for it.
 */
public class RecPayRuleParam {
    private String businessType;
    private long org;
    private Object name;
    private Object oppBankNumber;
    private boolean isMatch;
    private String saveNotifiTAG;
    private Object payerType;
    private Object payer;
    private Object payeeType;
    private Object payee;

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    /** Counterparty name as the bank gave it. */
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setOppBankNumber(Object oppBankNumber) {
        this.oppBankNumber = oppBankNumber;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    public void setSaveNotifiTAG(String saveNotifiTAG) {
        this.saveNotifiTAG = saveNotifiTAG;
    }

    /** Entity key of the payer's base data, or "other". */
    public Object getPayerType() {
        return payerType;
    }

    public void setPayerType(Object payerType) {
        this.payerType = payerType;
    }

    /** Id of the payer's base data record, or the payer's name when its type is "other". */
    public Object getPayer() {
        return payer;
    }

    public void setPayer(Object payer) {
        this.payer = payer;
    }

    /** Entity key of the payee's base data, or "other". */
    public Object getPayeeType() {
        return payeeType;
    }

    public void setPayeeType(Object payeeType) {
        this.payeeType = payeeType;
    }

    /** Id of the payee's base data record, or the payee's name when its type is "other". */
    public Object getPayee() {
        return payee;
    }

    public void setPayee(Object payee) {
        this.payee = payee;
    }
}
