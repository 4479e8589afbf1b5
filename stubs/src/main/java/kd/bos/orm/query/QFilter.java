/*
 * Stand-in for the host platform: a query condition on an entity property ("org.id", "entry.e_amount"),
 * joined left to right with and/or. toSql turns it into a parameterised SQL condition once the
 * caller has turned each property into its column.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The condition as SQL with ? for each value added to params. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder(baseSql(column, params));
        for (Object[] nest : nests) {
            sql.insert(0, "(").append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(column, params)).append(')');
        }
        return sql.toString();
    }

    private String baseSql(Function<String, String> column, List<Object> params) {
        if ("1".equals(property)) {
            params.add(value);
            return "1 " + ("!=".equals(cp) || "<>".equals(cp) ? "<>" : "=") + " ?";
        }
        String col = column.apply(property);
        switch (cp) {
            case "in":
            case "not in":
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(plain(v));
                }
                return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + marks + ")";
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "like":
            case "not like":
                params.add(plain(value));
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(plain(value));
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            default:
                throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
