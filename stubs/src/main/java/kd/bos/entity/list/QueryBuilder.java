/*
 * Stand-in for the host platform: the query behind a list: the entity, the selected fields, the filters (a live list) and the order.
 */
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private final String entityName;
    private final String selectFields;
    private final List<QFilter> filters = new ArrayList<>();
    private final String orderBy;

    public QueryBuilder(String entityName, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters.addAll(filters);
        this.orderBy = orderBy;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The selected property paths, comma separated. */
    public String getSelectFields() {
        return selectFields;
    }

    /** The filters of the query; changes to this list change the query. */
    public List<QFilter> getFilterList() {
        return filters;
    }

    public QFilter[] getFilters() {
        return filters.toArray(new QFilter[0]);
    }

    public void setFilters(QFilter[] filters) {
        List<QFilter> copy = Arrays.asList(filters);
        this.filters.clear();
        this.filters.addAll(copy);
    }

    public String getOrderBy() {
        return orderBy;
    }
}
