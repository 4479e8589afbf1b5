/*
 * Stand-in for the host platform: values for a batch of new entry rows, column by column (addField) or row by row (addRow, values in the order of the fields).
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; its values, if given, go to the rows in order. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of a column in a row, or null when the row has none. */
    public Object getValue(int field, int row) {
        List<Object> values = rows.get(row);
        return field < values.size() ? values.get(field) : null;
    }
}
