package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Running operations of bills from code: either failing loudly with the operation's messages, or
 * handing a failure back in the result.
 */
public class OperateServiceHelper {

    /** Runs the operation on the bills; a failure throws a business exception carrying the operation's messages. */
    public static OperationResult execOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(operationKey, entity, bills, option));
    }

    /** Runs the operation on the bills with these ids; a failure throws a business exception carrying the operation's messages. */
    public static OperationResult execOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        return orThrow(OperationServiceHelper.executeOperate(operationKey, entity, ids, option));
    }

    /** Runs the operation on the bills; a failure, even one raised as an exception, comes back as an unsuccessful result. */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entity, bills, option);
        } catch (RuntimeException e) {
            return failed(e);
        }
    }

    /** Runs the operation on the bills with these ids; a failure, even one raised as an exception, comes back as an unsuccessful result. */
    public static OperationResult execOperateWithoutThrow(String operationKey, String entity, Object[] ids, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entity, ids, option);
        } catch (RuntimeException e) {
            return failed(e);
        }
    }

    private static OperationResult orThrow(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(OperateOptionHelper.handleMultiErrorMsg(result));
        }
        return result;
    }

    private static OperationResult failed(RuntimeException e) {
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }
}
