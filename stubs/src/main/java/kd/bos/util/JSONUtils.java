/*
 * Stand-in for the host platform: reads JSON text into an object of the given class. Into a map or
 * a list, JSON objects come back as LinkedHashMap and arrays as ArrayList, at every depth, as the
 * platform's JSON reader gives them.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
    /** Parses the JSON text into the type; text that is not valid JSON fails with an IOException. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
                return type.cast(plain(JSON.parse(json, Feature.OrderedField)));
            }
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + type.getSimpleName() + " from JSON: " + e.getMessage(), e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
