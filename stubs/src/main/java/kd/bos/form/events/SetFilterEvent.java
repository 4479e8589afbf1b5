/*
 * Stand-in for the host platform: a list (or a filter column) is about to query its rows; plug-ins read and add filters (the filter container's conditions come filled in), custom filters and the order.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter specialDataPermQFilter;
    private String orderBy;

    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
    }

    /** The property path of the filter column that queries, or null for a list. */
    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter specialDataPermQFilter) {
        this.specialDataPermQFilter = specialDataPermQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
