/*
 * Stand-in for the host platform: writes an object as JSON text; a data entity inside it is written
 * as its fields by name (entries as lists of rows), a referenced record with its fields or as its
 * id, as the option says.
 */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class DataEntitySerializer {
    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        ValueFilter filter = (owner, name, v) -> plain(v, option.isIncludeComplexProperty(), true);
        return JSON.toJSONString(plain(value, option.isIncludeComplexProperty(), true), new SerializeFilter[]{filter});
    }

    private static Object plain(Object v, boolean complex, boolean top) {
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(plain(item, complex, true));
            }
            return items;
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (!top && !complex) {
                return obj.getPkValue();
            }
            Map<String, Object> fields = new LinkedHashMap<>();
            for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
                Object field = obj.get(p.getName());
                fields.put(p.getName(), p instanceof EntryProp ? plain(field, complex, true) : plain(field, complex, false));
            }
            return fields;
        }
        return v;
    }
}
