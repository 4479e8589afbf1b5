/*
 * Stand-in for the host platform: loads whole data entities (head, entries, referenced basedata)
 * from the database, and creates new ones with their defaults.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return EntityStore.load(Arrays.asList(pkArray), EntityMetadataCache.getDataEntityType(type.getName()));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return EntityStore.load(EntityStore.ids(entityName, filters, orderBy), type);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = EntityStore.load(Collections.singletonList(pk), EntityMetadataCache.getDataEntityType(entityName));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        java.util.Map<Object, DynamicObject> result = new java.util.LinkedHashMap<>();
        for (DynamicObject obj : load(pkArray, EntityMetadataCache.getDataEntityType(entityName))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }
}
