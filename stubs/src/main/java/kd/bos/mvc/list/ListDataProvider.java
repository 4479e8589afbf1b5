/*
 * Stand-in for the host platform: fetches the rows of a list from the database: the list's query (entity, fields, filters, order) as the list set it before the fetch; a basedata column of a row holds the referenced record; subclasses override getData to prepare the filters or rework the rows.
 */
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        DynamicObjectCollection rows = withReferences(EntityStore.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBy(), limit > 0 ? start + limit : -1));
        if (start <= 0) {
            return rows;
        }
        return new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                rows.subList(Math.min(start, rows.size()), rows.size()));
    }

    /** The rows with each basedata column of the listed entity holding its record (as list rows do), not only its id. */
    private DynamicObjectCollection withReferences(DynamicObjectCollection flat) {
        MainEntityType listed = EntityMetadataCache.getDataEntityType(queryBuilder.getEntityName());
        DynamicObjectType rowType = new DynamicObjectType(flat.getDynamicObjectType().getName());
        Map<String, Map<Object, DynamicObject>> records = new HashMap<>();
        for (DynamicProperty p : flat.getDynamicObjectType().getProperties()) {
            DynamicProperty own = listed.getProperty(p.getName());
            if (own instanceof BasedataProp && !(own instanceof ItemClassProp)) {
                Set<Object> ids = new LinkedHashSet<>();
                for (DynamicObject row : flat) {
                    ids.add(row.get(p.getName()));
                }
                records.put(p.getName(), BusinessDataServiceHelper.loadFromCache(ids.toArray(), ((BasedataProp) own).getBaseEntityId()));
                rowType.addProperty(own);
            } else {
                rowType.addProperty(p);
            }
        }
        if (records.isEmpty()) {
            return flat;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject row : flat) {
            DynamicObject copy = new DynamicObject(rowType);
            for (DynamicProperty p : flat.getDynamicObjectType().getProperties()) {
                Object value = row.get(p.getName());
                copy.set(p.getName(), records.containsKey(p.getName()) ? records.get(p.getName()).get(value) : value);
            }
            rows.add(copy);
        }
        return rows;
    }

    /** The totals of the numeric columns over every row that meets the filters. */
    public List<SummaryResult> getSummaryResults() {
        return SumQuery.getSummaryResults(queryBuilder);
    }
}
