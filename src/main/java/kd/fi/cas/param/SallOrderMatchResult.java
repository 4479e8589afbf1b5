package kd.fi.cas.param;

import java.util.List;

/**
 * Outcome of a sales order match request: overall status, message and the lines with their own
 * outcome; written to JSON.
 */
public class SallOrderMatchResult {
    /** "SUCCESS" or "ERROR". */
    private String status;
    private String errMsg;
    private List<SallDetailParams> details;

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

    public List<SallDetailParams> getDetails() {
        return details;
    }

    public void setDetails(List<SallDetailParams> details) {
        this.details = details;
    }
}
