/*
 * Stand-in for the host platform: totals the numeric columns of a list query over every row that meets its filters.
 */
package kd.bos.list.query.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.EntityStore;

public class SumQuery {

    public static List<SummaryResult> getSummaryResults(QueryBuilder queryBuilder) {
        DynamicObjectCollection rows = EntityStore.query(queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), null, -1);
        List<SummaryResult> results = new ArrayList<>();
        for (DynamicProperty p : rows.getDynamicObjectType().getProperties().values()) {
            if ("decimal".equals(p.getType())) {
                BigDecimal sum = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    BigDecimal value = row.getBigDecimal(p.getName());
                    sum = value == null ? sum : sum.add(value);
                }
                results.add(new SummaryResult(p.getName(), sum));
            }
        }
        return results;
    }
}
