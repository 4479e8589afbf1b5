/*
 * Stand-in for the host platform: one row of print data: its values by field name ("billno",
 * "org.id", an entry name for the entry's rows).
 */
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    public void put(String name, Field<?> field) {
        fields.put(name, field);
    }

    /** The value of a field; null when the row has no such field. */
    public Field<?> getField(String name) {
        return fields.get(name);
    }

    public CollectionField getCollectionField(String name) {
        return (CollectionField) fields.get(name);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
