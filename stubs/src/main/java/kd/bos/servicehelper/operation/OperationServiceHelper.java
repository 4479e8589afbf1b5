/*
 * Stand-in for the host platform: runs an operation on records outside any form, and keeps what was run
 * (key, entity, record ids, option) for a driver to read, as the operation log of the host.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.mvc.OperationRunner;

public class OperationServiceHelper {
    private static final java.util.List<Object[]> EXECUTED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Each operation run through this helper since the host started: {operation key, entity, ids, option}. */
    public static java.util.List<Object[]> getExecuted() {
        return EXECUTED;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return execute(operationKey, entityNumber, dataEntities, null, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return execute(operationKey, entityNumber, null, pks, option);
    }

    private static OperationResult execute(String operationKey, String entityNumber, DynamicObject[] dataEntities, Object[] pks, OperateOption option) {
        EXECUTED.add(new Object[]{operationKey, entityNumber,
                dataEntities == null ? pks : java.util.Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray(), option});
        try {
            return OperationRunner.run(operationKey, entityNumber, dataEntities, pks);
        } catch (KDException e) {
            return OperationRunner.failed(e);
        }
    }
}
