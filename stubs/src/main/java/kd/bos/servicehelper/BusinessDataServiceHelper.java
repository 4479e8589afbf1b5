/*
 * Stand-in for the host platform: loads whole data entities (head, entries, referenced basedata)
 * from the database, and creates new ones with their defaults. The "FromCache" forms read the
 * database too; the selected properties only name what the caller reads, the whole entity is
 * loaded.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Every lookup resolves ids and then loads whole entities through EntityStore: filter forms get
 * ids from EntityStore.ids in the optional order, pk forms pass the given keys, single forms give
 * the first result or null when none is found, and the cache forms put the array into an
 * insertion-ordered map keyed by each object's pk value, where a repeated key keeps the later
 * object.
 */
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

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byPk(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        return byPk(load(pkArray, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
