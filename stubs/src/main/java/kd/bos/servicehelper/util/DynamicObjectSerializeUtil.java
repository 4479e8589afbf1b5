/*
 * Stand-in for the host platform: rebuilds data entities from their serialized text. The text is a
 * JSON array of objects (or one object), each holding property name -> value of one entity of the
 * given type; a basedata value is the referenced id (or an object with its id) and is loaded from
 * the database; an entry value is an array of row objects.
 */
package kd.bos.servicehelper.util;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectSerializeUtil {

    public static Object[] deserialize(String text, DynamicObjectType type) {
        Object parsed = JSON.parse(text);
        JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            items.add(parsed);
        }
        Object[] result = new Object[items.size()];
        for (int i = 0; i < items.size(); i++) {
            result[i] = toEntity(items.getJSONObject(i), type);
        }
        return result;
    }

    private static DynamicObject toEntity(JSONObject values, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty p = type.getProperty(value.getKey());
            Object v = value.getValue();
            if (p == null || v == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) v) {
                    obj.getDynamicObjectCollection(p.getName()).add(toEntity((JSONObject) row,
                            ((EntryProp) p).getDynamicCollectionItemPropertyType()));
                }
            } else if (p instanceof BasedataProp) {
                Object id = v instanceof JSONObject ? ((JSONObject) v).get("id") : v;
                obj.set(p.getName(), BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) p).getBaseEntityId()));
            } else {
                obj.set(p.getName(), convert(p.getType(), v));
            }
        }
        return obj;
    }

    private static Object convert(String type, Object v) {
        switch (type) {
            case "int":
                return TypeUtils.castToInt(v);
            case "long":
                return TypeUtils.castToLong(v);
            case "decimal":
                return TypeUtils.castToBigDecimal(v);
            case "date":
                return TypeUtils.castToDate(v);
            case "boolean":
                return TypeUtils.castToBoolean(v);
            default:
                return String.valueOf(v);
        }
    }
}
