/*
 * Stand-in for the host platform: a DataSet being grouped by columns, with the aggregates asked for;
 * finish gives one row per group (in order of first appearance): the group columns, then each
 * aggregate ("count", or the summed column under its own name).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final MemDataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>();

    GroupbyDataSet(MemDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    /** Adds the sum of the column (nulls skipped). */
    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** Adds the number of rows of the group, as column "count". */
    public GroupbyDataSet count() {
        sums.add(null);
        return this;
    }

    public DataSet finish() {
        Field[] all = source.getRowMeta().getFields();
        Field[] fields = new Field[keys.length + sums.size()];
        int[] keyIndex = new int[keys.length];
        for (int k = 0; k < keys.length; k++) {
            keyIndex[k] = source.index(keys[k]);
            fields[k] = all[keyIndex[k]];
        }
        int[] sumIndex = new int[sums.size()];
        for (int s = 0; s < sums.size(); s++) {
            String f = sums.get(s);
            sumIndex[s] = f == null ? -1 : source.index(f);
            DataType t = f == null ? DataType.IntegerType : all[sumIndex[s]].getDataType();
            fields[keys.length + s] = new Field(f == null ? "count" : all[sumIndex[s]].getName(),
                    t == DataType.IntegerType || t == DataType.LongType ? t : DataType.BigDecimalType);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] values : source.remaining()) {
            List<Object> key = new ArrayList<>();
            for (int i : keyIndex) {
                key.add(values[i]);
            }
            Object[] row = groups.computeIfAbsent(key, k -> {
                Object[] r = Arrays.copyOf(k.toArray(), fields.length);
                for (int s = 0; s < sumIndex.length; s++) {
                    r[keys.length + s] = fields[keys.length + s].getDataType().convert(0);
                }
                return r;
            });
            for (int s = 0; s < sumIndex.length; s++) {
                Object add = sumIndex[s] < 0 ? 1 : values[sumIndex[s]];
                if (add != null) {
                    BigDecimal total = ((BigDecimal) DataType.BigDecimalType.convert(row[keys.length + s])).add((BigDecimal) DataType.BigDecimalType.convert(add));
                    row[keys.length + s] = fields[keys.length + s].getDataType().convert(total);
                }
            }
        }
        return new MemDataSet(new RowMeta(fields), new ArrayList<>(groups.values()));
    }
}
