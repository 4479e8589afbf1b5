/*
 * Stand-in for the host platform: a filter column of a list's filter container is about to query the records it offers; it also tells the values the other common filter columns hold.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterColumnSetFilterEvent extends SetFilterEvent {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> commonFilterValues;

    public FilterColumnSetFilterEvent(Object source, String fieldName, Map<String, List<Object>> commonFilterValues) {
        super(source, fieldName, new ArrayList<QFilter>());
        this.commonFilterValues = commonFilterValues;
    }

    /** The values the common filter column of this property path holds, or null when there is none. */
    public List<Object> getCommonFilterValue(String fieldName) {
        return commonFilterValues.get(fieldName);
    }
}
