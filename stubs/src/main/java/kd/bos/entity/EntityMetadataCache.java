/*
 * Stand-in for the host platform: loads entity and form metadata from metadata/<id>.json on the
 * class path and keeps it. Every entity and entry row has an id. The keys of a metadata file:
 *   "name"        the display name of the entity or form (default: its id)
 *   "fields"      field name -> type word, or -> {"type": word, "name": display name, ...}.
 *                 Type words: text, mtext (multi-language text, holds an OrmLocaleValue), int,
 *                 long, decimal, date, boolean; combo (text with "items": [[value, name], or
 *                 [value, name, false] for an item not offered]); itemclass (a reference whose
 *                 entity id is the value of the field named by "typeProp"); "<entity>[]" for
 *                 several records of a basedata entity (MulBasedataProp, head fields only); any
 *                 other word names the basedata entity the field references. "default": the
 *                 value a new record holds.
 *   "entries"     entry name -> its fields, as "fields"; an entry of an entry row is a field
 *                 {"type": "entry", "fields": {...}}
 *   "newRows"     entry name -> how many empty rows a new record starts with
 *   "basedata"    true for a basedata entity (BasedataEntityType; picked by "number" and "name").
 *                 Without the key, an entity with a "number" field is basedata.
 *   "useOrg"      for a basedata shared with organisations, the field holding the owning
 *                 organisation; the records each organisation may use are kept in t_<entity>_U
 *   "plugins", "listPlugins"  plug-in classes the host attaches to the form or list
 *   "operations"  operation keys, or {"key": key, ...settings such as "permission"}
 *   "controls"    control key -> control class simple name, for controls the code casts to
 *   "declaredControlsOnly"  true when the form has no controls but those declared and its fields
 *   "entity"      for a list form, the entity it lists
 *   "dynamicForm" true for a dynamic form (a dialog): it has no bill model even when its plug-ins are bill plug-ins
 *   "mainOrg"     for a bill, its main organisation field: a new bill starts in the organisation signed in
 *   "table"       for another view of the records of an entity: that entity's id; the view has its
 *                 fields and entries and shares its tables, with its own "plugins", "operations"
 *                 and "controls"
 *   "pkType"      "text" for an entity whose records have text ids (kept as given on save)
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return CACHE.computeIfAbsent(entityId, EntityMetadataCache::read);
    }

    public static boolean exists(String entityId) {
        return CACHE.containsKey(entityId) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + entityId + ".json") != null;
    }

    /** Whether the type is the one this cache holds for its id. */
    public static boolean isCached(MainEntityType type) {
        return CACHE.get(type.getName()) == type;
    }

    /** The settings of an operation of the entity ("key" and those of the metadata), or null when it has no such operation. */
    public static Map<String, Object> getDataEntityOperate(String entityId, String operationKey) {
        return getDataEntityType(entityId).getOperationSettings().get(operationKey);
    }

    private static MainEntityType read(String entityId) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for the form or entity " + entityId);
            }
            JSONObject meta = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
            String table = meta.getString("table");
            if (table != null) {
                MainEntityType base = getDataEntityType(table);
                MainEntityType view = base instanceof BasedataEntityType ? new BasedataEntityType(entityId) : new MainEntityType(entityId);
                for (DynamicProperty p : base.getProperties()) {
                    view.addProperty(p);
                }
                view.setTableEntity(table);
                // a form of its own over the records: its plug-ins, operations and controls
                addAll(view.getPlugins(), meta.getJSONArray("plugins"));
                addOperations(view, meta.getJSONArray("operations"));
                addControls(view, meta.getJSONObject("controls"));
                return view;
            }
            JSONObject fields = meta.getJSONObject("fields");
            Boolean basedata = meta.getBoolean("basedata");
            boolean isBasedata = basedata != null ? basedata : fields != null && fields.containsKey("number");
            MainEntityType type = isBasedata ? new BasedataEntityType(entityId) : new MainEntityType(entityId);
            type.setDisplayName(meta.getString("name"));
            addFields(type, fields);
            if ("text".equals(meta.getString("pkType"))) {
                type.addProperty(new DynamicProperty("id", "text"));
            }
            JSONObject entries = meta.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    type.addProperty(entryProp(entry, entries.getJSONObject(entry)));
                }
            }
            JSONObject newRows = meta.getJSONObject("newRows");
            if (newRows != null) {
                for (String entry : newRows.keySet()) {
                    type.getNewRows().put(entry, newRows.getIntValue(entry));
                }
            }
            addAll(type.getPlugins(), meta.getJSONArray("plugins"));
            addAll(type.getListPlugins(), meta.getJSONArray("listPlugins"));
            addOperations(type, meta.getJSONArray("operations"));
            addControls(type, meta.getJSONObject("controls"));
            type.setDeclaredControlsOnly(meta.getBooleanValue("declaredControlsOnly"));
            type.setListedEntity(meta.getString("entity"));
            type.setDynamicForm(meta.getBooleanValue("dynamicForm"));
            type.setUseOrgField(meta.getString("useOrg"));
            type.setMainOrgField(meta.getString("mainOrg"));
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
            Object spec = fields.get(field);
            JSONObject detail = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String fieldType = spec instanceof JSONObject ? detail.getString("type") : String.valueOf(spec);
            DynamicProperty p;
            switch (fieldType) {
                case "text":
                case "mtext":
                case "int":
                case "long":
                case "decimal":
                case "date":
                case "boolean":
                    p = new DynamicProperty(field, fieldType);
                    break;
                case "combo":
                    p = comboProp(field, detail.getJSONArray("items"));
                    break;
                case "itemclass":
                    p = new ItemClassProp(field, detail.getString("typeProp"));
                    break;
                case "entry":
                    p = entryProp(field, detail.getJSONObject("fields"));
                    break;
                default:
                    p = fieldType.endsWith("[]") ? new MulBasedataProp(field, fieldType.substring(0, fieldType.length() - 2))
                            : new BasedataProp(field, fieldType);
            }
            p.setDisplayName(detail.getString("name"));
            p.setDefaultValue(detail.get("default"));
            type.addProperty(p);
        }
    }

    /** An entry whose rows hold a row number and the given fields. */
    private static EntryProp entryProp(String name, JSONObject fields) {
        DynamicObjectType row = new DynamicObjectType(name);
        row.addProperty(new DynamicProperty("seq", "int"));
        addFields(row, fields);
        return new EntryProp(name, row);
    }

    private static ComboProp comboProp(String field, JSONArray items) {
        ComboProp p = new ComboProp(field);
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONArray item = items.getJSONArray(i);
            boolean visible = item.size() < 3 || item.getBooleanValue(2);
            p.getComboItems().add(new ValueMapItem(item.getString(0), new LocaleString(item.getString(1)), visible));
        }
        return p;
    }

    private static void addOperations(MainEntityType type, JSONArray operations) {
        for (int i = 0; operations != null && i < operations.size(); i++) {
            Object op = operations.get(i);
            Map<String, Object> settings = new HashMap<>();
            if (op instanceof JSONObject) {
                settings.putAll((JSONObject) op);
            } else {
                settings.put("key", String.valueOf(op));
            }
            String key = String.valueOf(settings.get("key"));
            type.getOperations().add(key);
            type.getOperationSettings().put(key, settings);
        }
    }

    private static void addControls(MainEntityType type, JSONObject controls) {
        if (controls != null) {
            for (String key : controls.keySet()) {
                type.getControls().put(key, controls.getString(key));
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
