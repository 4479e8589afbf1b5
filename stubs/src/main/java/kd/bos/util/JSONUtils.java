/*
 * Stand-in for the host platform: reads JSON text into an object of the given class.
 */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    /** Parses the JSON text into the type; text that is not valid JSON fails with an IOException. */
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + type.getSimpleName() + " from JSON: " + e.getMessage(), e);
        }
    }
}
