/*
 * Stand-in for the host platform: reads JSON text into an object of the given class. Into a map or
 * a list, JSON objects come back as LinkedHashMap and arrays as ArrayList, at every depth, as the
 * platform's JSON reader gives them.
 */
package kd.bos.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.serialization.SerializationUtils;

public class JSONUtils {
    /** Parses the JSON text into the type; text that is not valid JSON fails with an IOException. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
                return type.cast(SerializationUtils.plain(JSON.parse(json, Feature.OrderedField)));
            }
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + type.getSimpleName() + " from JSON: " + e.getMessage(), e);
        }
    }
}
