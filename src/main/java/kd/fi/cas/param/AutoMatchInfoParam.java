package kd.fi.cas.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * One pair handed to the bank matching service: a transaction detail (as a receipt or payment
 * record) and the business bill, or bill entry, it is matched with, the amount matched and the
 * operation the pair belongs to.
 */
public class AutoMatchInfoParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String tDataEntityType;
    private final String tBillNo;
    private final Long tBillId;
    private final String billType;
    private final String billNo;
    private final Long billId;
    private final Long billEntryId;
    private final Long currencyId;
    private final String traceType;
    private final BigDecimal amount;
    private final String bankCheckFlag;
    private final Date traceDate;
    private final String opNumber;
    private final String direction;
    private String differMatchSourceEntity;

    /**
     * @param tDataEntityType bei_intelrec for a receipt record, bei_intelpay for a payment record
     * @param tBillNo number of the transaction detail
     * @param tBillId id of the transaction detail
     * @param billType entity key of the business bill
     * @param billNo number of the business bill
     * @param billId id of the business bill
     * @param billEntryId id of the matched entry, 0 or null when matched by head
     * @param currencyId currency of the transaction detail
     * @param traceType side of an exchange bill ("buy" or "sell"), otherwise empty
     * @param amount amount matched
     * @param bankCheckFlag the detail's bank check flag
     * @param traceDate date of the match record
     * @param opNumber number shared by all pairs of one operation
     * @param direction "rec", "pay" or empty
     */
    public AutoMatchInfoParam(String tDataEntityType, String tBillNo, Long tBillId, String billType, String billNo,
            Long billId, Long billEntryId, Long currencyId, String traceType, BigDecimal amount, String bankCheckFlag,
            Date traceDate, String opNumber, String direction) {
        this.tDataEntityType = tDataEntityType;
        this.tBillNo = tBillNo;
        this.tBillId = tBillId;
        this.billType = billType;
        this.billNo = billNo;
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.traceDate = traceDate;
        this.opNumber = opNumber;
        this.direction = direction;
    }

    public String getTDataEntityType() {
        return tDataEntityType;
    }

    public String getTBillNo() {
        return tBillNo;
    }

    public Long getTBillId() {
        return tBillId;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public String getTraceType() {
        return traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public String getOpNumber() {
        return opNumber;
    }

    public String getDirection() {
        return direction;
    }

    /** Bank entity the detail of a many-to-many match came from. */
    public String getDifferMatchSourceEntity() {
        return differMatchSourceEntity;
    }

    public void setDifferMatchSourceEntity(String differMatchSourceEntity) {
        this.differMatchSourceEntity = differMatchSourceEntity;
    }
}
