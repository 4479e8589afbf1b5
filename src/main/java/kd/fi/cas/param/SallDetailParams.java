package kd.fi.cas.param;

import java.math.BigDecimal;

/**
 * One line of a request to match (or unmatch) a receipt bill entry with a sales order or sales
 * contract line, and its outcome; read from and written to JSON.
 */
public class SallDetailParams {
    /** Id of the staged match row (cas_salldetail) of this line. */
    private Long sallDetailId;
    /** Receipt bill id. */
    private Long billId;
    /** Receipt bill entry id. */
    private Long billEntryId;
    /** Amount to match or unmatch. */
    private BigDecimal matchAmt;
    /** Entity key of the sales order or contract. */
    private String sourceBillType;
    private Long sourceBillId;
    private Long sourceBillEntryId;
    private Long sourceBillEntrySeq;
    private String sourceBillNo;
    /** "SUCCESS" or "ERROR". */
    private String status;
    private String errMsg;
    /** Row number of the receipt entry the line ended on. */
    private Integer billEntryIndex;
    /** Receipt bill number. */
    private String billno;
    /** Receipt entry created when the matched amount was split off. */
    private Long newBillEntryId;

    public Long getSallDetailId() {
        return sallDetailId;
    }

    public void setSallDetailId(Long sallDetailId) {
        this.sallDetailId = sallDetailId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public BigDecimal getMatchAmt() {
        return matchAmt;
    }

    public void setMatchAmt(BigDecimal matchAmt) {
        this.matchAmt = matchAmt;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getSourceBillEntrySeq() {
        return sourceBillEntrySeq;
    }

    public void setSourceBillEntrySeq(Long sourceBillEntrySeq) {
        this.sourceBillEntrySeq = sourceBillEntrySeq;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Integer getBillEntryIndex() {
        return billEntryIndex;
    }

    public void setBillEntryIndex(Integer billEntryIndex) {
        this.billEntryIndex = billEntryIndex;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getNewBillEntryId() {
        return newBillEntryId;
    }

    public void setNewBillEntryId(Long newBillEntryId) {
        this.newBillEntryId = newBillEntryId;
    }
}
