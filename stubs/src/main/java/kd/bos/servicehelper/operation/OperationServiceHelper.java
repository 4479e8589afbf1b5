/*
 * Stand-in for the host platform: runs an operation on records outside any form.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.mvc.OperationRunner;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        try {
            return OperationRunner.run(operationKey, entityNumber, dataEntities, null);
        } catch (KDException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        try {
            return OperationRunner.run(operationKey, entityNumber, null, pks);
        } catch (KDException e) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }
}
