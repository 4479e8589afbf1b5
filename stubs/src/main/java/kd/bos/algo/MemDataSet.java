/*
 * Stand-in for the host platform: the in-memory DataSet behind Algo and ORM queries.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read. */
    List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    /** The index of the named column; an unknown column is an error. */
    int index(String name) {
        int i = meta.getFieldIndex(name.trim());
        if (i < 0) {
            throw new IllegalArgumentException("The data set has no column " + name + " (columns: " + Arrays.toString(meta.getFieldNames()) + ")");
        }
        return i;
    }

    Row row(Object[] values) {
        return new Row() {
            public Object get(String field) {
                return values[index(field)];
            }

            @Override
            public String toString() {
                return Arrays.toString(values);
            }
        };
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return row(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(remaining()));
    }

    @Override
    public DataSet filter(String expression) {
        Expr condition = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] values : remaining()) {
            if (condition.test(name -> values[index(name)], new Object[0])) {
                kept.add(values);
            }
        }
        return new MemDataSet(meta, kept);
    }

    @Override
    public DataSet select(String... fields) {
        List<Field> columns = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String field : fields) {
            String f = field.trim();
            String alias = f;
            int as = f.toLowerCase().lastIndexOf(" as ");
            if (as > 0) {
                alias = f.substring(as + 4).trim();
                f = f.substring(0, as).trim();
            }
            exprs.add(Expr.parse(f));
            columns.add(new Field(alias, null));
        }
        return compute(columns, exprs);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<Field> columns = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (Field f : meta.getFields()) {
            columns.add(f);
            exprs.add(Expr.parse(f.getName()));
        }
        columns.add(new Field(alias, null));
        exprs.add(Expr.parse(expression));
        return compute(columns, exprs);
    }

    @Override
    public DataSet addNullField(String alias) {
        return addField("null", alias);
    }

    /** New rows of the expressions; a column without a type takes its source column's type, or its first value's. */
    private DataSet compute(List<Field> columns, List<Expr> exprs) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : remaining()) {
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = exprs.get(i).eval(name -> values[index(name)], new Object[0]);
            }
            out.add(row);
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = columns.get(i).getDataType();
            String source = exprs.get(i).fieldName();
            if (type == null) {
                type = source != null ? meta.getFields()[index(source)].getDataType() : DataType.of(out.isEmpty() ? null : out.get(0)[i]);
            }
            fields[i] = new Field(columns.get(i).getName(), type);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(remaining());
        for (int k = fields.length - 1; k >= 0; k--) {
            String[] words = fields[k].trim().split("\\s+");
            int i = index(words[0]);
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            sorted.sort((a, b) -> {
                Integer c = a[i] == null ? (b[i] == null ? 0 : -1) : b[i] == null ? 1 : Expr.compare(a[i], b[i]);
                return desc ? -c : c;
            });
        }
        return new MemDataSet(meta, sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet right = (MemDataSet) other;
        Field[] fields = meta.getFields();
        int[] map = new int[fields.length];
        boolean byName = true;
        for (int i = 0; i < map.length; i++) {
            map[i] = right.meta.getFieldIndex(fields[i].getName());
            byName &= map[i] >= 0;
        }
        if (!byName && right.meta.getFields().length != map.length) {
            throw new IllegalArgumentException("Cannot union " + Arrays.toString(meta.getFieldNames()) + " with " + Arrays.toString(right.meta.getFieldNames()));
        }
        List<Object[]> all = new ArrayList<>(remaining());
        for (Object[] values : right.remaining()) {
            Object[] row = new Object[map.length];
            for (int i = 0; i < map.length; i++) {
                row[i] = fields[i].getDataType().convert(values[byName ? map[i] : i]);
            }
            all.add(row);
        }
        return new MemDataSet(meta, all);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (MemDataSet) right);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
