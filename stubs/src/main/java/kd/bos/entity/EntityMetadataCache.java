/*
 * Stand-in for the host platform: loads entity and form metadata from metadata/<id>.json on the
 * class path and keeps it. A field's type is text, int, long, decimal, date or boolean; any other
 * word names the basedata entity the field references. Every entity and entry row has an id.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return CACHE.computeIfAbsent(entityId, EntityMetadataCache::read);
    }

    public static boolean exists(String entityId) {
        return CACHE.containsKey(entityId) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityId + ".json") != null;
    }

    private static MainEntityType read(String entityId) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for the form or entity " + entityId);
            }
            JSONObject meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(entityId);
            addFields(type, meta.getJSONObject("fields"));
            JSONObject entries = meta.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType row = new DynamicObjectType(entry);
                    row.addProperty(new DynamicProperty("seq", "int"));
                    addFields(row, entries.getJSONObject(entry));
                    type.addProperty(new EntryProp(entry, row));
                }
            }
            addAll(type.getPlugins(), meta.getJSONArray("plugins"));
            addAll(type.getListPlugins(), meta.getJSONArray("listPlugins"));
            addAll(type.getOperations(), meta.getJSONArray("operations"));
            JSONObject controls = meta.getJSONObject("controls");
            if (controls != null) {
                for (String key : controls.keySet()) {
                    type.getControls().put(key, controls.getString(key));
                }
            }
            type.setListedEntity(meta.getString("entity"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String fieldType = fields.getString(field);
            switch (fieldType) {
                case "text":
                case "int":
                case "long":
                case "decimal":
                case "date":
                case "boolean":
                    type.addProperty(new DynamicProperty(field, fieldType));
                    break;
                default:
                    type.addProperty(new BasedataProp(field, fieldType));
            }
        }
    }

    private static void addAll(java.util.List<String> to, JSONArray from) {
        if (from != null) {
            for (int i = 0; i < from.size(); i++) {
                to.add(from.getString(i));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
