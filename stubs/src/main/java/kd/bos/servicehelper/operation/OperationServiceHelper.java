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
        return execute(operationKey, entityNumber, dataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return execute(operationKey, entityNumber, null, pks);
    }

    private static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] dataEntities, Object[] pks) {
        try {
            return OperationRunner.run(operationKey, entityNumber, dataEntities, pks);
        } catch (KDException e) {
            return OperationRunner.failed(e);
        }
    }
}
