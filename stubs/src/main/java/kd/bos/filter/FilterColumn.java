/*
 * Stand-in for the host platform: one column of a list's filter container: the property path it filters and the values it holds (its defaults until a person picks others); an empty value means no condition.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> values = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return values;
    }

    public void setDefaultValues(Object... defaultValues) {
        values.clear();
        values.addAll(Arrays.asList(defaultValues));
    }

    public void setDefaultValue(String defaultValue) {
        setDefaultValues(defaultValue);
    }

    /** The values that make a condition, without the empty ones. */
    public List<Object> getFilterValues() {
        List<Object> result = new ArrayList<>();
        for (Object value : values) {
            if (value != null && !"".equals(value.toString())) {
                result.add(value);
            }
        }
        return result;
    }
}
