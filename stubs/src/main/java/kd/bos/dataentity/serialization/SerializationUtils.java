/*
 * Stand-in for the host platform: turns values into text and back. JSON (fastjson) for plain
 * values; Base64 of the Java serialization for data entities, collections and maps of them, which
 * come back with their entity types.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** A map, list or set comes back as plain Java collections (LinkedHashMap, ArrayList, LinkedHashSet), nested ones too. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == java.util.Map.class || type == List.class || type == java.util.Set.class || type == Object.class) {
            Object plain = plain(JSON.parse(json));
            return type == java.util.Set.class && plain instanceof List ? (T) new java.util.LinkedHashSet<>((List<?>) plain) : (T) plain;
        }
        return JSON.parseObject(json, type);
    }

    /** The value with each JSON object as a LinkedHashMap and each array as an ArrayList, at every depth. */
    public static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new java.util.ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot serialize " + value + ": " + e.getMessage(), e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Cannot read a serialized value: " + e.getMessage(), e);
        }
    }
}
