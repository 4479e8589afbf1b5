/*
 * Holds one refund candidate as a read-only record built from a single query row. Each of the two
 * constructors maps its own bill's field paths onto the same fields, so callers read a payment
 * bill and an agent payment entry through one set of getters. The two kinds differ only in the
 * bill type, the entry id and where the amount, payee and description come from. Nothing changes
 * after construction.
 */
package kd.fi.cas.pojo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One paid bill that a returned payment (refund) can be registered against: a payment bill, or
 * one entry of an agent payment bill, read from a query row of that bill.
 */
public class ReceiptRefund {
    private final Long id;
    private final String billType;
    private final Long entryId;
    private final String billno;
    private final String payerAcctNo;
    private final BigDecimal amount;
    private final String payeeName;
    private final String payeeAcctNo;
    private final String payeeBankName;
    private final Long currencyId;
    private final String description;
    private final Date bizDate;
    private final Long settleTypeId;
    private final String paymentChannel;
    private final String sourceBillType;

    /**
     * A payment bill row (fields of the cas_paybill refund query).
     */
    public ReceiptRefund(DynamicObject payBill, String billType) {
        this.id = payBill.getLong("id");
        // Stored exactly as the caller passes it; this constructor does not check it against
        // cas_paybill.
        this.billType = billType;
        this.entryId = null;
        this.billno = payBill.getString("billno");
        this.payerAcctNo = payBill.getString("payeracctbank.bankaccountnumber");
        this.amount = payBill.getBigDecimal("actpayamt");
        this.payeeName = payBill.getString("payeename");
        this.payeeAcctNo = payBill.getString("payeebanknum");
        String bankName = payBill.getString("recaccbankname");
        // A blank receiving bank name falls back to the payee bank's name. For example, a
        // recaccbankname of "  " trims to empty, so payeebank.name is used. A non-blank value is
        // kept untrimmed.
        this.payeeBankName = bankName == null || bankName.trim().isEmpty() ? payBill.getString("payeebank.name") : bankName;
        this.currencyId = payBill.getLong("currency.id");
        this.description = payBill.getString("description");
        this.bizDate = payBill.getDate("bizdate");
        this.settleTypeId = payBill.getLong("settletype.id");
        this.paymentChannel = payBill.getString("paymentchannel");
        this.sourceBillType = payBill.getString("sourcebilltype");
    }

    /**
     * An agent payment entry row (fields of the cas_agentpaybill refund query, one row per entry).
     */
    public ReceiptRefund(DynamicObject agentBill) {
        this.id = agentBill.getLong("id");
        // Fixed here, since this constructor only reads agent payment rows.
        this.billType = "cas_agentpaybill";
        // Each entry is its own row, so several instances can share one bill id and differ only by
        // this entry id.
        this.entryId = agentBill.getLong("entry.id");
        this.billno = agentBill.getString("billno");
        this.payerAcctNo = agentBill.getString("payeracctbank.bankaccountnumber");
        // The entry's own amount, not the bill total, so a refund is sized to one payee.
        this.amount = agentBill.getBigDecimal("entry.e_amount");
        this.payeeName = agentBill.getString("entry.payeename");
        this.payeeAcctNo = agentBill.getString("entry.payeeacctbank");
        this.payeeBankName = agentBill.getString("entry.payeebankname");
        this.currencyId = agentBill.getLong("currency.id");
        String remark = agentBill.getString("entry.e_remark");
        // The entry remark comes first. When it is null or only spaces, the bill head description
        // is used instead.
        this.description = remark == null || remark.trim().isEmpty() ? agentBill.getString("description") : remark;
        this.bizDate = agentBill.getDate("bizdate");
        this.settleTypeId = agentBill.getLong("settletype.id");
        this.paymentChannel = agentBill.getString("paymentchannel");
        this.sourceBillType = agentBill.getString("sourcebilltype");
    }

    /**
     * The bill head id, which is the same for every entry of one agent payment bill. Pair it with
     * getEntryId to tell those entries apart.
     */
    public Long getId() {
        return id;
    }

    /** Entity key of the bill: cas_paybill or cas_agentpaybill. */
    public String getBillType() {
        return billType;
    }

    /** The agent payment entry id; null for a payment bill. */
    public Long getEntryId() {
        return entryId;
    }

    public String getBillno() {
        return billno;
    }

    public String getPayerAcctNo() {
        return payerAcctNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getPayeeName() {
        return payeeName;
    }

    public String getPayeeAcctNo() {
        return payeeAcctNo;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getDescription() {
        return description;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public Long getSettleTypeId() {
        return settleTypeId;
    }

    public String getPaymentChannel() {
        return paymentChannel;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }
}
