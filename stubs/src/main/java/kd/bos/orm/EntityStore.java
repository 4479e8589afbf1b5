/*
 * Stand-in for the host platform: keeps entities in the H2 database of DB. Each entity is a table
 * t_<entity> (fid plus f<field>), each entry a table t_<entity>_<entry> (fid, fparentid, fseq,
 * f<field>); a basedata field is stored as the referenced id. Property paths such as "org.name",
 * "entry.e_amount" or a bare entry field become joins. A basedata shared with organisations
 * ("useOrg" in its metadata) also has t_<entity>_U (fdataid, fuseorgid): saving a record adds its
 * owning organisation there. A multi-language text is stored as its text.
 */
package kd.bos.orm;

import java.io.File;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final DBRoute ROUTE = new DBRoute("cas");
    private static final int REFERENCE_DEPTH = 3;

    public static String table(MainEntityType type) {
        return "t_" + type.getTableEntity();
    }

    public static String table(MainEntityType type, EntryProp entry) {
        return "t_" + type.getTableEntity() + "_" + entry.getName();
    }

    /** Creates the tables of every entity whose metadata lies in a metadata folder on the class path. */
    public static void createAllTables() {
        try {
            Enumeration<URL> dirs = EntityStore.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        createTables(EntityMetadataCache.getDataEntityType(f.getName().substring(0, f.getName().length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(MainEntityType type) {
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table(type) + " (" + columns(type) + ")");
        for (EntryProp entry : type.getEntries()) {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table(type, entry) + " (fparentid BIGINT, "
                    + columns(entry.getDynamicCollectionItemPropertyType()) + ")");
        }
        if (type.getUseOrgField() != null) {
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + table(type) + "_U (fdataid BIGINT, fuseorgid BIGINT, PRIMARY KEY (fdataid, fuseorgid))");
        }
    }

    private static String columns(DynamicObjectType type) {
        StringBuilder sql = new StringBuilder("fid " + (textIds(type) ? "VARCHAR(64)" : "BIGINT") + " PRIMARY KEY");
        for (DynamicProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                sql.append(", f").append(p.getName()).append(' ').append(sqlType(p));
            }
        }
        return sql.toString();
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp && textPk(((BasedataProp) p).getBaseEntityId())) {
            return "VARCHAR(64)";
        }
        switch (p.getType()) {
            case "int":
                return "INT";
            case "long":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR(4000)";
        }
    }

    // ---- queries ----

    /** Flat rows of the selected property paths ("a.b as c" names the column c). */
    public static DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters, String orderBy, int top) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityId));
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String alias = f;
            int as = f.toLowerCase().indexOf(" as ");
            if (as > 0) {
                alias = f.substring(as + 4).trim();
                f = f.substring(0, as).trim();
            }
            if (f.matches("-?\\d+(\\.\\d+)?")) {
                // a number written in the select list is a constant column
                columns.add(f);
                rowType.addProperty(new DynamicProperty(alias, f.contains(".") ? "decimal" : "int"));
                continue;
            }
            columns.add(sql.column(f));
            rowType.addProperty(new DynamicProperty(alias, "mtext".equals(sql.lastType) ? "text" : sql.lastType));
        }
        List<Object> params = new ArrayList<>();
        String text = sql.select(String.join(", ", columns), filters, orderBy, params, top);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        List<DynamicProperty> props = new ArrayList<>(rowType.getProperties());
        DB.query(ROUTE, text, params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < props.size(); i++) {
                    row.set(props.get(i).getName(), value(props.get(i), rs.getObject(i + 1)));
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    /** The rows of query as a DataSet, one column per selected field (named by its alias); top > 0 limits the rows. */
    public static DataSet queryDataSet(String algoKey, String entityId, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityId, selectFields, filters, orderBy, top);
        List<DynamicProperty> props = new ArrayList<>(rows.getDynamicObjectType().getProperties());
        Field[] fields = new Field[props.size()];
        for (int i = 0; i < fields.length; i++) {
            String t = props.get(i).getType();
            fields[i] = new Field(props.get(i).getName(), "int".equals(t) ? DataType.IntegerType : "long".equals(t) ? DataType.LongType
                    : "decimal".equals(t) ? DataType.BigDecimalType : "boolean".equals(t) ? DataType.BooleanType
                    : "date".equals(t) ? DataType.TimestampType : DataType.StringType);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(props.get(i).getName());
            }
            values.add(v);
        }
        return Algo.create(algoKey).createDataSet(values.iterator(), new RowMeta(fields));
    }

    /** The ids of the records that meet the filters, once each, in the given order. */
    public static List<Object> ids(String entityId, QFilter[] filters, String orderBy) {
        Sql sql = new Sql(EntityMetadataCache.getDataEntityType(entityId));
        List<Object> params = new ArrayList<>();
        String text = sql.select("m.fid", filters, orderBy, params, -1);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        DB.query(ROUTE, text, params.toArray(), rs -> {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return null;
        });
        return new ArrayList<>(ids);
    }

    private static Object value(DynamicProperty p, Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v == null) {
            return p.getDefaultValue();
        }
        if ("long".equals(p.getType()) && v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** Turns property paths into columns of the root table and the joins they need. */
    private static class Sql {
        private final MainEntityType root;
        private final Map<String, String> aliases = new HashMap<>();
        private final StringBuilder joins = new StringBuilder();
        private String lastType;

        Sql(MainEntityType root) {
            this.root = root;
        }

        String select(String columns, QFilter[] filters, String orderBy, List<Object> params, int top) {
            StringBuilder where = new StringBuilder();
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null) {
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(filter.toSql(this::column, params));
                }
            }
            StringBuilder order = new StringBuilder();
            if (orderBy != null && !orderBy.trim().isEmpty()) {
                for (String part : orderBy.split(",")) {
                    String[] words = part.trim().split("\\s+");
                    order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(words[0]))
                            .append(words.length > 1 ? " " + words[1] : "");
                }
            }
            return "SELECT " + columns + " FROM " + table(root) + " m" + joins + where + order + (top > 0 ? " LIMIT " + top : "");
        }

        String column(String path) {
            String[] parts = path.trim().split("\\.");
            DynamicObjectType cur = root;
            MainEntityType main = root;
            String alias = "m";
            String prefix = "";
            for (int i = 0; i < parts.length; i++) {
                String name = parts[i].toLowerCase();
                DynamicProperty p = cur.getProperty(name);
                EntryProp entry = p == null && cur == main ? main.findEntryOf(name) : null;
                if (entry != null) {
                    alias = join(prefix + entry.getName(), table(main, entry), "fparentid", alias + ".fid");
                    prefix += entry.getName() + ".";
                    cur = entry.getDynamicCollectionItemPropertyType();
                    p = cur.getProperty(name);
                }
                if (p == null) {
                    throw new IllegalArgumentException("The entity " + root.getName() + " has no property " + path);
                }
                boolean last = i == parts.length - 1;
                if (p instanceof EntryProp && !last) {
                    alias = join(prefix + name, table(main, (EntryProp) p), "fparentid", alias + ".fid");
                    prefix += name + ".";
                    cur = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                } else if (p instanceof BasedataProp && !last && !(i == parts.length - 2 && "id".equalsIgnoreCase(parts[i + 1]))) {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    alias = join(prefix + name, table(ref), "fid", alias + ".f" + name);
                    prefix += name + ".";
                    cur = ref;
                    main = ref;
                } else if (p instanceof EntryProp || (!last && !(p instanceof BasedataProp))) {
                    throw new IllegalArgumentException("The property path " + path + " of " + root.getName() + " cannot be read");
                } else {
                    lastType = !(p instanceof BasedataProp) ? p.getType() : textPk(((BasedataProp) p).getBaseEntityId()) ? "text" : "long";
                    return alias + ".f" + name;
                }
            }
            throw new IllegalArgumentException(path);
        }

        private String join(String path, String table, String column, String on) {
            return aliases.computeIfAbsent(path, k -> {
                String alias = "j" + aliases.size();
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias)
                        .append(" ON ").append(alias).append('.').append(column).append(" = ").append(on);
                return alias;
            });
        }
    }

    // ---- load, save, delete ----

    /** Loads the records with these ids, in the order given; ids with no record are skipped. */
    public static DynamicObject[] load(Collection<?> ids, MainEntityType type) {
        return load(ids, type, new HashMap<>(), 0);
    }

    private static DynamicObject[] load(Collection<?> ids, MainEntityType type, Map<String, DynamicObject> seen, int depth) {
        boolean textIds = textIds(type);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            if (id != null && !"".equals(id.toString())) {
                keys.add(textIds ? id.toString() : Long.valueOf(id.toString()));
            }
        }
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        String marks = marks(keys.size());
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : rows("SELECT * FROM " + table(type) + " WHERE fid IN (" + marks + ")", keys)) {
            DynamicObject obj = fill(new DynamicObject(type), row, seen, depth);
            seen.put(type.getName() + "#" + obj.getPkValue(), obj);
            byId.put(obj.getPkValue(), obj);
        }
        for (EntryProp entry : type.getEntries()) {
            for (Map<String, Object> row : rows("SELECT * FROM " + table(type, entry) + " WHERE fparentid IN (" + marks + ") ORDER BY fseq", keys)) {
                DynamicObject parent = byId.get(((Number) row.get("parentid")).longValue());
                parent.getDynamicObjectCollection(entry.getName()).add(fill(new DynamicObject(entry.getDynamicCollectionItemPropertyType()), row, seen, depth));
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : keys) {
            if (byId.containsKey(key)) {
                result.add(byId.get(key));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject fill(DynamicObject obj, Map<String, Object> row, Map<String, DynamicObject> seen, int depth) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp || !row.containsKey(p.getName().toLowerCase())) {
                continue;
            }
            Object v = row.get(p.getName().toLowerCase());
            if (p instanceof ItemClassProp) {
                // the referenced entity is named by the type field of the same row
                Object entity = row.get(((ItemClassProp) p).getTypePropName().toLowerCase());
                boolean known = entity != null && EntityMetadataCache.exists(entity.toString());
                v = v == null || ((Number) v).longValue() == 0L ? null
                        : known ? reference(entity.toString(), ((Number) v).longValue(), seen, depth) : ((Number) v).longValue();
            } else if (p instanceof BasedataProp) {
                v = v == null || ((Number) v).longValue() == 0L ? null : reference(((BasedataProp) p).getBaseEntityId(), ((Number) v).longValue(), seen, depth);
            }
            obj.set(p.getName(), value(p, v));
        }
        return obj;
    }

    private static DynamicObject reference(String entityId, long id, Map<String, DynamicObject> seen, int depth) {
        MainEntityType ref = EntityMetadataCache.getDataEntityType(entityId);
        DynamicObject cached = seen.get(ref.getName() + "#" + id);
        if (cached != null) {
            return cached;
        }
        DynamicObject[] found = depth < REFERENCE_DEPTH ? load(java.util.Collections.singletonList(id), ref, seen, depth + 1) : new DynamicObject[0];
        if (found.length > 0) {
            return found[0];
        }
        DynamicObject shell = new DynamicObject(ref);
        shell.set("id", id);
        return shell;
    }

    private static List<Map<String, Object>> rows(String sql, List<Object> params) {
        return DB.query(ROUTE, sql, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // column f<field> is read back under <field>
                    row.put(meta.getColumnLabel(i).toLowerCase().substring(1), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static DynamicObject save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        Object id = ensureId(obj);
        write(table(type), obj, null);
        for (EntryProp entry : type.getEntries()) {
            DB.execute(ROUTE, "DELETE FROM " + table(type, entry) + " WHERE fparentid = ?", new Object[]{id});
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                ensureId(row);
                row.set("seq", ++seq);
                write(table(type, entry), row, id);
            }
        }
        if (type.getUseOrgField() != null && obj.get(type.getUseOrgField()) != null) {
            Object org = obj.get(type.getUseOrgField());
            DB.execute(ROUTE, "MERGE INTO " + table(type) + "_U (fdataid, fuseorgid) KEY (fdataid, fuseorgid) VALUES (?, ?)",
                    new Object[]{id, org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org});
        }
        return obj;
    }

    private static Object ensureId(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || "".equals(id.toString()) || "0".equals(id.toString())) {
            id = DB.genLongId(obj.getDataEntityType().getName());
            obj.set("id", id);
        }
        return id;
    }

    private static void write(String table, DynamicObject obj, Object parentId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("fparentid");
            values.add(parentId);
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                continue;
            }
            Object v = obj.get(p.getName());
            columns.add("f" + p.getName());
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof LocaleString ? v.toString()
                    : "".equals(v) && !sqlType(p).startsWith("VARCHAR") ? null : v); // an empty text clears a number field
        }
        DB.execute(ROUTE, "MERGE INTO " + table + " (" + String.join(", ", columns) + ") KEY (fid) VALUES ("
                + marks(columns.size()) + ")", values.toArray());
    }

    public static int delete(MainEntityType type, Collection<?> ids) {
        if (ids.isEmpty()) {
            return 0;
        }
        String marks = marks(ids.size());
        for (EntryProp entry : type.getEntries()) {
            DB.execute(ROUTE, "DELETE FROM " + table(type, entry) + " WHERE fparentid IN (" + marks + ")", ids.toArray());
        }
        if (type.getUseOrgField() != null) {
            DB.execute(ROUTE, "DELETE FROM " + table(type) + "_U WHERE fdataid IN (" + marks + ")", ids.toArray());
        }
        return DB.update("DELETE FROM " + table(type) + " WHERE fid IN (" + marks + ")", ids.toArray());
    }

    /** Whether the records of the entity have text ids. */
    private static boolean textPk(String entityId) {
        return entityId != null && EntityMetadataCache.exists(entityId) && textIds(EntityMetadataCache.getDataEntityType(entityId));
    }

    private static boolean textIds(DynamicObjectType type) {
        return "text".equals(type.getProperty("id").getType());
    }

    /** n parameter marks for an SQL value list: "?, ?, ?". */
    public static String marks(int n) {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }
}
