package kd.fi.cas.param;

import java.util.List;

/**
 * A request to check, match or unmatch receipt bill entries with sales order or contract lines; read
 * from JSON.
 */
public class SallOrderParams {
    /** Number that makes a repeated match request return the first result. */
    private String batchNumber;
    /** matchValidate, cancelMatchValidate, match or cancelMatch. */
    private String operate;
    private List<SallDetailParams> details;

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public List<SallDetailParams> getDetails() {
        return details;
    }

    public void setDetails(List<SallDetailParams> details) {
        this.details = details;
    }
}
