/*
 * Stand-in for the host platform: makes in-memory DataSets.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /** A DataSet of the given rows, each value converted to its column's type. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        Field[] fields = meta.getFields();
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] values = rows.next();
            if (values.length != fields.length) {
                throw new IllegalArgumentException(key + ": a row has " + values.length + " values for " + fields.length + " columns");
            }
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = fields[i].getDataType().convert(values[i]);
            }
            list.add(row);
        }
        return new MemDataSet(meta, list);
    }
}
