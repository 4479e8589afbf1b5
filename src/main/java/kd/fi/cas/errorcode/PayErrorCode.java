package kd.fi.cas.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes and messages of the payment plug-ins.
 */
public class PayErrorCode {

    /** No payment bill row was selected for the inner payment plan. */
    public ErrorCode INTER_PAY_NOROW() {
        return new ErrorCode("INTER_PAY_NOROW", ResManager.loadKDString("请至少选择一行付款单数据。",
                "PayErrorCode_0", "fi-cas-common", new Object[0]));
    }
}
