package kd.fi.cas.business.journal;

/**
 * The numbers shown with a journal: the type of its source bill, the source bill's number and the
 * vouchers it is booked on.
 */
public class SourceNumber {
    private String sourceType;
    private String billno;
    private String voucherNo;

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
