/*
 * Stand-in for the host platform: what an operation did: success, the ids it worked on with their bill numbers, the errors the checks found, its message, data it returns, and whether the view shows the outcome.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final Map<String, String> customData = new HashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** Bill number by record id, for the records the operation ran on. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** The number of records the operation ran on. */
    public int getBillCount() {
        Set<Object> pks = new HashSet<>(successPkIds);
        pks.addAll(billNos.keySet());
        pks.addAll(validateResult.getErrorPkIds());
        return pks.size();
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Every error and warning of the operation. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<IOperateInfo>(validateResult.getErrors());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
