/*
 * Stand-in for the host platform: base data seen from an organisation, and exchange rates.
 * A base data entity with use-organisations ("useOrg" in its metadata) has the table
 * t_<entity>_U (fdataid, fuseorgid): an organisation sees the records assigned to it there; any
 * other base data is seen by all. Exchange rates are records of bd_exrate (exratetable, currency, tocurrency, excval,
 * indirect, effectdate, expirydate): the rate in force on a date is the one with the latest
 * effective date on or before it that has not expired.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private static final DBRoute ROUTE = new DBRoute("cas");

    /** The rate from one currency to another ("exchangeRate") and whether it is quoted indirectly ("quoteType"); empty when none is in force. */
    public static Map<String, Object> getExchangeRateMap(long srcCurrencyId, long destCurrencyId, long exRateTableId, Date date) {
        Map<String, Object> result = new HashMap<>();
        if (srcCurrencyId == destCurrencyId) {
            result.put("exchangeRate", BigDecimal.ONE);
            result.put("quoteType", Boolean.FALSE);
            return result;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,indirect", new QFilter[]{
                new QFilter("exratetable", "=", exRateTableId), new QFilter("currency", "=", srcCurrencyId),
                new QFilter("tocurrency", "=", destCurrencyId), new QFilter("effectdate", "<=", date),
                new QFilter("expirydate", "is null", null).or("expirydate", ">=", date)}, "effectdate desc", 1);
        if (!rates.isEmpty()) {
            result.put("exchangeRate", rates.get(0).getBigDecimal("excval"));
            result.put("quoteType", rates.get(0).getBoolean("indirect"));
        }
        return result;
    }

    /** The records of a base data entity that the organisation may use and that meet the filter. */
    public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityId, selectFields, new QFilter[]{filter, useOrgFilter(entityId, orgId)});
    }

    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entityId, Long orgId, QFilter filter, String selectFields) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : queryBaseData(entityId, orgId, filter, selectFields)) {
            result.put(row.get("id"), row);
        }
        return result;
    }

    private static QFilter useOrgFilter(String entityId, Long orgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        if (type.getUseOrgField() == null) {
            return null;
        }
        List<Long> ids = DB.query(ROUTE, "SELECT fdataid FROM " + EntityStore.table(type) + "_U WHERE fuseorgid = ?", new Object[]{orgId}, rs -> {
            List<Long> found = new ArrayList<>();
            while (rs.next()) {
                found.add(rs.getLong(1));
            }
            return found;
        });
        return new QFilter("id", "in", ids);
    }
}
