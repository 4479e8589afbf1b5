/*
 * Stand-in for the host platform: a query condition on an entity property ("org.id",
 * "entry.e_amount"), or an expression over properties (QFilter.of, sqlExpress; see kd.bos.algo.Expr),
 * with conditions nested left to right by and/or. toSql turns it into a parameterised SQL condition
 * once the caller has turned each property into its column; toString gives it as an expression
 * that DataSet.filter reads. A filter travels as text through toSerializedString.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.EntityStore;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final boolean expression;
    private final Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // a live view (such as a map's key set) is taken as a list of its values
        this(property, cp.trim().toLowerCase(), value instanceof Collection && !(value instanceof Serializable)
                ? new ArrayList<>((Collection<?>) value) : value, false, null);
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private QFilter(String property, String cp, Object value, boolean expression, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = expression;
        this.params = params;
    }

    /** A condition written as an expression over properties, with ? for each parameter. */
    public static QFilter of(String expression, Object... params) {
        Expr.parse(expression);
        return new QFilter(expression.trim(), "", null, true, params == null ? new Object[0] : params.clone());
    }

    /** A comparison of two properties, e.g. sqlExpress("amount", ">", "lockamount"). */
    public static QFilter sqlExpress(String property, String cp, String otherProperty) {
        return of(property + " " + cp + " " + otherProperty);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null");
    }

    /** The property, or for an expression filter its text. */
    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, "OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The conditions joined to this one, in order; with recursive also those joined to them, each after its holder. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (recursive) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    /** A deep copy: changing the copy or its nested conditions leaves this filter as it is. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expression, params);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(copy, nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        try {
            return (QFilter) SerializationUtils.deSerializeFromBase64(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a serialized filter: " + text, e);
        }
    }

    /** The condition as SQL with ? for each value added to params. */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder(baseSql(column, params));
        for (QFilterNest nest : nests) {
            sql.insert(0, "(").append(' ').append(nest.getOp()).append(' ').append(nest.getFilter().toSql(column, params)).append(')');
        }
        return sql.toString();
    }

    private String baseSql(Function<String, String> column, List<Object> params) {
        if (expression) {
            return Expr.parse(property).toSql(column, this.params, params);
        }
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
                for (Object v : values) {
                    params.add(plain(v));
                }
                return col + ("in".equals(cp) ? " IN (" : " NOT IN (") + EntityStore.marks(values.size()) + ")";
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
                if (value instanceof String && ((String) value).trim().isEmpty() && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    // the platform keeps an empty text as a single space: a blank value stands for an empty field
                    return "COALESCE(TRIM(" + col + "), '') " + ("=".equals(cp) ? "=" : "<>") + " ''";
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
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** A value written into an expression: a number, NULL, TRUE/FALSE or 'text' (a date as 'yyyy-MM-dd HH:mm:ss'). */
    private static String literal(Object v) {
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return v.toString().toUpperCase();
        }
        String text = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + text.replace("'", "''") + "'";
    }

    private String baseText() {
        if (expression) {
            StringBuilder text = new StringBuilder();
            boolean quoted = false;
            int used = 0;
            for (char c : property.toCharArray()) {
                quoted ^= c == '\'';
                text.append(c == '?' && !quoted && used < params.length ? literal(params[used++]) : String.valueOf(c));
            }
            return text.toString();
        }
        switch (cp) {
            case "in":
            case "not in":
                List<String> items = new ArrayList<>();
                for (Object v : values(value)) {
                    items.add(literal(v));
                }
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                return property + ("in".equals(cp) ? " IN (" : " NOT IN (") + String.join(", ", items) + ")";
            case "is null":
            case "is not null":
                return property + " " + cp.toUpperCase();
            case "like":
            case "not like":
                return property + " " + cp.toUpperCase() + " " + literal(value);
            default:
                if (value == null) {
                    return property + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                return property + " " + ("!=".equals(cp) ? "<>" : cp) + " " + literal(value);
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(baseText());
        for (QFilterNest nest : nests) {
            text.insert(0, "(").append(' ').append(nest.getOp()).append(' ').append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** A condition joined to another by AND or OR. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final QFilter parent;
        private final String op;
        private final QFilter filter;

        QFilterNest(QFilter parent, String op, QFilter filter) {
            this.parent = parent;
            this.op = op;
            this.filter = filter;
        }

        /** The filter this condition is joined to. */
        public QFilter getParent() {
            return parent;
        }

        /** AND or OR. */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
