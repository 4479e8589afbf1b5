/*
 * Stand-in for the host platform: the condition and value expressions of DataSet.filter/select/
 * addField and of QFilter.of/sqlExpress. Grammar: OR, AND, NOT, parentheses; comparisons
 * = == != <> < <= > >=; IN (...), LIKE, IS [NOT] NULL ("= null" means IS NULL); operands are field
 * names (dotted allowed), 'text', numbers, NULL, TRUE, FALSE and ? for a parameter. An expression
 * is evaluated on a row (comparisons with NULL are unknown, as in SQL) or turned into SQL.
 */
package kd.bos.algo;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.LocaleString;

public final class Expr {
    private final String kind;
    private final String op;
    private final Object value;
    private final List<Expr> args;

    private Expr(String kind, String op, Object value, Expr... args) {
        this.kind = kind;
        this.op = op;
        this.value = value;
        this.args = new ArrayList<>(Arrays.asList(args));
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.tokens.get(p.pos) + "' in expression: " + text);
        }
        return e;
    }

    /** The field name when the expression is a single field, else null. */
    public String fieldName() {
        return "field".equals(kind) ? (String) value : null;
    }

    /** Whether the condition holds on the values given by field name. */
    public boolean test(Function<String, Object> fields, Object[] params) {
        return Boolean.TRUE.equals(eval(fields, params));
    }

    public Object eval(Function<String, Object> fields, Object[] params) {
        switch (kind) {
            case "field":
                return fields.apply((String) value);
            case "const":
                return value;
            case "param":
                return params[(Integer) value];
            case "and":
            case "or": {
                Boolean a = truth(args.get(0).eval(fields, params));
                Boolean b = truth(args.get(1).eval(fields, params));
                boolean and = "and".equals(kind);
                if (a != null && a != and || b != null && b != and) {
                    return !and;
                }
                return a == null || b == null ? null : and;
            }
            case "not": {
                Boolean a = truth(args.get(0).eval(fields, params));
                return a == null ? null : !a;
            }
            case "null":
                return (args.get(0).eval(fields, params) == null) != "not".equals(op);
            case "cmp": {
                Integer c = compare(args.get(0).eval(fields, params), args.get(1).eval(fields, params));
                if (c == null) {
                    return null;
                }
                switch (op) {
                    case "=":
                        return c == 0;
                    case "<>":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
            }
            case "in": {
                Object a = args.get(0).eval(fields, params);
                if (a == null) {
                    return null;
                }
                for (Object item : items(fields, params)) {
                    Integer c = compare(a, item);
                    if (c != null && c == 0) {
                        return !"not".equals(op);
                    }
                }
                return "not".equals(op);
            }
            default: {
                Object a = args.get(0).eval(fields, params);
                Object pattern = args.get(1).eval(fields, params);
                if (a == null || pattern == null) {
                    return null;
                }
                String regex = Pattern.quote(plain(pattern).toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(plain(a).toString()).matches() != "not".equals(op);
            }
        }
    }

    private List<Object> items(Function<String, Object> fields, Object[] params) {
        List<Object> items = new ArrayList<>();
        for (Expr item : args.subList(1, args.size())) {
            addValues(items, item.eval(fields, params));
        }
        return items;
    }

    private static void addValues(List<Object> to, Object v) {
        if (v instanceof Collection) {
            to.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                to.add(Array.get(v, i));
            }
        } else {
            to.add(v);
        }
    }

    /** The expression as SQL: fields through column, text and parameters as ? with their values added to out. */
    public String toSql(Function<String, String> column, Object[] params, List<Object> out) {
        switch (kind) {
            case "field":
                return column.apply((String) value);
            case "const":
                if (value instanceof String) {
                    out.add(value);
                    return "?";
                }
                return value == null ? "NULL" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString().toUpperCase();
            case "param":
                out.add(plain(params[(Integer) value]));
                return "?";
            case "and":
            case "or":
                return "(" + args.get(0).toSql(column, params, out) + " " + kind.toUpperCase() + " " + args.get(1).toSql(column, params, out) + ")";
            case "not":
                return "NOT (" + args.get(0).toSql(column, params, out) + ")";
            case "null":
                return args.get(0).toSql(column, params, out) + ("not".equals(op) ? " IS NOT NULL" : " IS NULL");
            case "cmp":
                return args.get(0).toSql(column, params, out) + " " + op + " " + args.get(1).toSql(column, params, out);
            case "in": {
                String left = args.get(0).toSql(column, params, out);
                List<Object> values = new ArrayList<>();
                StringBuilder marks = new StringBuilder();
                for (Expr item : args.subList(1, args.size())) {
                    if ("field".equals(item.kind)) {
                        marks.append(marks.length() == 0 ? "" : ", ").append(item.toSql(column, params, out));
                    } else {
                        values.clear();
                        addValues(values, "param".equals(item.kind) ? params[(Integer) item.value] : item.value);
                        for (Object v : values) {
                            out.add(plain(v));
                            marks.append(marks.length() == 0 ? "?" : ", ?");
                        }
                    }
                }
                if (marks.length() == 0) {
                    return "not".equals(op) ? "1 = 1" : "1 = 0";
                }
                return left + ("not".equals(op) ? " NOT IN (" : " IN (") + marks + ")";
            }
            default:
                return args.get(0).toSql(column, params, out) + ("not".equals(op) ? " NOT LIKE " : " LIKE ") + args.get(1).toSql(column, params, out);
        }
    }

    private static Object plain(Object v) {
        if (v instanceof DataEntityBase) {
            return ((DataEntityBase) v).getPkValue();
        }
        if (v instanceof LocaleString || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static Boolean truth(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return compare(v, BigDecimal.ZERO) != 0;
    }

    /** Compares two values as numbers, dates, booleans or texts; null when either is null. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return Long.compare(x.getTime(), y.getTime());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0d;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern).parse(v.toString());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    private static final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private int params;

        Parser(String text) {
            this.text = text;
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                    continue;
                }
                if (c == '\'') {
                    StringBuilder s = new StringBuilder("'");
                    for (i++; ; i++) {
                        if (i >= text.length()) {
                            throw new IllegalArgumentException("Unclosed text in expression: " + text);
                        }
                        if (text.charAt(i) == '\'') {
                            if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                                i++;
                            } else {
                                break;
                            }
                        }
                        s.append(text.charAt(i));
                    }
                    i++;
                    tokens.add(s.toString());
                    continue;
                }
                boolean sign = c == '-' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))
                        && (tokens.isEmpty() || !isOperand(tokens.get(tokens.size() - 1)));
                if (Character.isDigit(c) || sign) {
                    for (i++; i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'); i++) {
                        // digits of the number
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    for (i++; i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'); i++) {
                        // characters of the name
                    }
                } else if (i + 1 < text.length() && Arrays.asList("<=", ">=", "<>", "!=", "==").contains(text.substring(i, i + 2))) {
                    i += 2;
                } else if ("=<>(),?".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + text);
                }
                tokens.add(text.substring(start, i));
            }
        }

        private static boolean isOperand(String token) {
            char c = token.charAt(0);
            return c == '\'' || c == ')' || c == '?' || Character.isLetterOrDigit(c) || c == '_';
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!accept(word)) {
                throw new IllegalArgumentException("Expected " + word + " at '" + peek() + "' in expression: " + text);
            }
        }

        Expr or() {
            Expr e = and();
            while (accept("or")) {
                e = new Expr("or", null, null, e, and());
            }
            return e;
        }

        Expr and() {
            Expr e = not();
            while (accept("and")) {
                e = new Expr("and", null, null, e, not());
            }
            return e;
        }

        Expr not() {
            if (accept("not")) {
                return new Expr("not", null, null, not());
            }
            return comparison();
        }

        Expr comparison() {
            Expr left = primary();
            String t = peek();
            if (Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t)) {
                pos++;
                String op = "==".equals(t) ? "=" : "!=".equals(t) ? "<>" : t;
                Expr right = primary();
                if ("const".equals(right.kind) && right.value == null && ("=".equals(op) || "<>".equals(op))) {
                    return new Expr("null", "=".equals(op) ? "" : "not", null, left);
                }
                return new Expr("cmp", op, null, left, right);
            }
            if (accept("is")) {
                String neg = accept("not") ? "not" : "";
                expect("null");
                return new Expr("null", neg, null, left);
            }
            String neg = "";
            if (peek().equalsIgnoreCase("not") && pos + 1 < tokens.size()
                    && (tokens.get(pos + 1).equalsIgnoreCase("in") || tokens.get(pos + 1).equalsIgnoreCase("like"))) {
                pos++;
                neg = "not";
            }
            if (accept("in")) {
                expect("(");
                List<Expr> items = new ArrayList<>();
                items.add(left);
                if (!peek().equals(")")) {
                    do {
                        items.add(primary());
                    } while (accept(","));
                }
                expect(")");
                return new Expr("in", neg, null, items.toArray(new Expr[0]));
            }
            if (accept("like")) {
                return new Expr("like", neg, null, left, primary());
            }
            return left;
        }

        Expr primary() {
            String t = peek();
            if (t.isEmpty()) {
                throw new IllegalArgumentException("Unexpected end of expression: " + text);
            }
            pos++;
            char c = t.charAt(0);
            if ("(".equals(t)) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (c == '\'') {
                return new Expr("const", null, t.substring(1));
            }
            if (Character.isDigit(c) || c == '-') {
                BigDecimal n = new BigDecimal(t);
                if (t.indexOf('.') < 0 && n.unscaledValue().bitLength() < 32) {
                    return new Expr("const", null, n.intValue());
                }
                return new Expr("const", null, t.indexOf('.') < 0 && n.unscaledValue().bitLength() < 64 ? (Object) n.longValue() : n);
            }
            if ("?".equals(t)) {
                return new Expr("param", null, params++);
            }
            if (t.equalsIgnoreCase("null")) {
                return new Expr("const", null, null);
            }
            if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
                return new Expr("const", null, Boolean.valueOf(t.toLowerCase()));
            }
            if (Character.isLetter(c) || c == '_') {
                return new Expr("field", null, t);
            }
            throw new IllegalArgumentException("Unexpected '" + t + "' in expression: " + text);
        }
    }
}
