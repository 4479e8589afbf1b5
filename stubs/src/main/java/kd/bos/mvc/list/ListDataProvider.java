/*
 * Stand-in for the host platform: fetches the rows of a list from the database: the list's query (entity, fields, filters, order) as the list set it before the fetch; subclasses override getData to prepare the filters or rework the rows.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private QueryBuilder queryBuilder;

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** The filters of the coming fetch; changes to this list change the fetch. */
    public List<QFilter> getQFilters() {
        return queryBuilder.getFilterList();
    }

    /** The rows from position start on, at most limit of them (all when limit is not positive). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = EntityStore.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBy(), limit > 0 ? start + limit : -1);
        if (start <= 0) {
            return rows;
        }
        return new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                rows.subList(Math.min(start, rows.size()), rows.size()));
    }

    /** The totals of the numeric columns over every row that meets the filters. */
    public List<SummaryResult> getSummaryResults() {
        return SumQuery.getSummaryResults(queryBuilder);
    }
}
