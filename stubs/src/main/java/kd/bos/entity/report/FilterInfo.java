/*
 * Stand-in for the host platform: the query filter of a report: one item per filter field of the
 * report form, taken from the form's values when the person runs the query. A multi-select
 * basedata field gives the selected records themselves.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void addFilterItem(String propName, Object value) {
        filterItems.add(new FilterItemInfo(propName, value));
    }

    /** The item of a filter field, or null when the filter has none. */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equalsIgnoreCase(propName)) {
                return item;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }

    public Date getDate(String propName) {
        return (Date) getValue(propName);
    }

    public boolean getBoolean(String propName) {
        Object value = getValue(propName);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /** The records selected in a multi-select basedata field; null when none is selected. */
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(propName);
        return rows == null || rows.isEmpty() ? null : rows;
    }
}
