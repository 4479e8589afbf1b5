/*
 * Stand-in for the host platform: a join of two DataSets being set up: the key columns (on), the
 * columns taken from each side (select), then finish. A left row without a match keeps nulls in
 * the right columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(MemDataSet left, MemDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        String[] lf = leftFields != null ? leftFields : left.getRowMeta().getFieldNames();
        String[] rf = rightFields != null ? rightFields : right.getRowMeta().getFieldNames();
        Field[] fields = new Field[lf.length + rf.length];
        int[] index = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            MemDataSet side = i < lf.length ? left : right;
            index[i] = side.index(i < lf.length ? lf[i] : rf[i - lf.length]);
            fields[i] = side.getRowMeta().getFields()[index[i]];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.remaining()) {
            boolean matched = false;
            for (Object[] r : right.remaining()) {
                if (matches(l, r)) {
                    out.add(row(l, r, lf.length, index));
                    matched = true;
                }
            }
            if (!matched) {
                out.add(row(l, null, lf.length, index));
            }
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] key : keys) {
            Integer c = Expr.compare(l[left.index(key[0])], r[right.index(key[1])]);
            if (c == null || c != 0) {
                return false;
            }
        }
        return true;
    }

    private static Object[] row(Object[] l, Object[] r, int leftCount, int[] index) {
        Object[] row = new Object[index.length];
        for (int i = 0; i < index.length; i++) {
            row[i] = i < leftCount ? l[index[i]] : r == null ? null : r[index[i]];
        }
        return row;
    }
}
