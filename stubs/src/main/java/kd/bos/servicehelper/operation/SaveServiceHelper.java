/*
 * Stand-in for the host platform: writes data entities, with their entries, to the database; a new
 * entity or entry row gets its id here. saveOperate runs the save operation of the entity on them
 * (whatever key the entity gives its save operation) and reports its result.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities;
    }

    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
