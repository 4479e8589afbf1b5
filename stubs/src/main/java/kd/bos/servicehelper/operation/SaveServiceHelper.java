/*
 * Stand-in for the host platform: writes data entities, with their entries, to the database; a new
 * entity or entry row gets its id here.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            EntityStore.save(obj);
        }
        return dataEntities;
    }
}
