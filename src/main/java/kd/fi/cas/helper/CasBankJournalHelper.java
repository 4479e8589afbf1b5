package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;

/**
 * Follow-up work on saved bank journals: the values a journal derives from its own data (the
 * accounting period of its book date) and the running balance (balanceamt) of every journal line
 * of an account and currency.
 */
public class CasBankJournalHelper {

    /**
     * Sets each saved journal's period to the period of its book date in the period type of its
     * organisation's cashier initialisation.
     */
    public static void updateBillValue(DynamicObject[] journals) {
        Map<String, List<Object[]>> updates = new LinkedHashMap<>();
        Map<Long, Long> periodTypes = new HashMap<>();
        for (DynamicObject journal : journals) {
            Object org = journal.containsProperty("org") ? pk(journal.get("org")) : null;
            if (!journal.containsProperty("bookdate") || org == null) {
                continue;
            }
            long orgId = Long.parseLong(String.valueOf(org));
            Long periodType = periodTypes.computeIfAbsent(orgId, CasBankJournalHelper::periodTypeOf);
            long period = ManualJournalHelper.getPeriodIdByDate(journal.getDate("bookdate"), periodType == 0L ? null : periodType);
            if (period == 0L) {
                continue;
            }
            if (journal.containsProperty("period")) {
                journal.set("period", period);
            }
            updates.computeIfAbsent(journal.getDynamicObjectType().getName(), k -> new ArrayList<>())
                    .add(new Object[]{period, journal.getPkValue()});
        }
        for (Map.Entry<String, List<Object[]>> e : updates.entrySet()) {
            String table = EntityStore.table(EntityMetadataCache.getDataEntityType(e.getKey()));
            DB.executeBatch(DBRouteConst.cas, "UPDATE " + table + " SET fperiod = ? WHERE fid = ?", e.getValue());
        }
    }

    /**
     * Recomputes the running balance of all valid journal lines of each account and currency the
     * journals touch, in book-date order: each line's balance is the previous one plus its debit
     * less its credit.
     */
    public static void updateBalance(DynamicObject[] journals) {
        Map<String, Object[]> accounts = new LinkedHashMap<>();
        String entity = null;
        for (DynamicObject journal : journals) {
            Object account = pk(journal.get("accountbank"));
            Object currency = pk(journal.get("currency"));
            if (account == null || currency == null) {
                continue;
            }
            entity = journal.getDynamicObjectType().getName();
            accounts.put(account + "-" + currency, new Object[]{account, currency});
        }
        if (entity == null) {
            return;
        }
        String table = EntityStore.table(EntityMetadataCache.getDataEntityType(entity));
        for (Object[] key : accounts.values()) {
            BigDecimal balance = BigDecimal.ZERO;
            List<Object[]> updates = new ArrayList<>();
            for (DynamicObject line : QueryServiceHelper.query(entity, "id,debitamount,creditamount", new QFilter[]{
                    new QFilter("accountbank", "=", key[0]), new QFilter("currency", "=", key[1]),
                    new QFilter("isvalid", "=", Boolean.TRUE)}, "bookdate asc,createtime asc,id asc")) {
                balance = balance.add(line.getBigDecimal("debitamount")).subtract(line.getBigDecimal("creditamount"));
                updates.add(new Object[]{balance, line.getLong("id")});
            }
            if (!updates.isEmpty()) {
                DB.executeBatch(DBRouteConst.cas, "UPDATE " + table + " SET fbalanceamt = ? WHERE fid = ?", updates);
            }
        }
    }

    /** The primary key held by a reference field, whether it holds the record or its id. */
    private static Object pk(Object value) {
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        return pk == null || "0".equals(String.valueOf(pk)) ? null : pk;
    }

    private static Long periodTypeOf(long orgId) {
        DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "periodtype",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return init == null ? 0L : init.getLong("periodtype");
    }
}
