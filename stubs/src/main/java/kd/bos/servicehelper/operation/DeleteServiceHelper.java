/*
 * Stand-in for the host platform: deletes the records of an entity, with their entry rows.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), EntityStore.ids(entityName, filters, null));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        EntityStore.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
