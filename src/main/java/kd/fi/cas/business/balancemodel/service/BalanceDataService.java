/*
 * Computes balances by summing records rather than reading stored totals. For each request it
 * picks the journal or the statement entity and queries valid records. The query is bounded by the
 * request's accounts and currencies, optionally its organisations, and for an end-date query the
 * end date. The signed movements are summed per organisation, account and currency, giving one
 * ResponseBalances per key. The single shared instance holds no state.
 */
package kd.fi.cas.business.balancemodel.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;

/**
 * Balances of bank accounts per organisation and currency, computed from the records: the journal
 * balance is the valid bank journals' debit minus credit ("cas_bankjournal", by book date), the
 * statement balance the valid bank statements' credit minus debit ("cas_bankstatement", by
 * business date). Opening balances are records like any other, dated before the first movement.
 */
public class BalanceDataService {

    private static final BalanceDataService INSTANCE = new BalanceDataService();

    public static BalanceDataService getInstance() {
        return INSTANCE;
    }

    /** One balance per organisation, account and currency holding records of each request. */
    public List<ResponseBalances> getBalances(List<RequestBalanceParameter> params, BalanceQueryType queryType) {
        List<ResponseBalances> result = new ArrayList<>();
        for (RequestBalanceParameter param : params) {
            // BalanceType.of returns null for an unknown or null type, and null is not STATE, so
            // such requests read the journal.
            boolean journal = BalanceType.of(param.getType()) != BalanceType.STATE;
            String entity = journal ? "cas_bankjournal" : "cas_bankstatement";
            String dateField = journal ? "bookdate" : "bizdate";
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("isvalid", "=", true));
            filters.add(new QFilter("accountbank", "in", param.getAccountIds()));
            filters.add(new QFilter("currency", "in", param.getCurrencyIds()));
            if (param.getOrgIds() != null && !param.getOrgIds().isEmpty()) {
                filters.add(new QFilter("org", "in", param.getOrgIds()));
            }
            // Without ENDDATE or without an end date, records of every date are summed.
            if (queryType == BalanceQueryType.ENDDATE && param.getEndDate() != null) {
                filters.add(new QFilter(dateField, "<=", param.getEndDate()));
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(entity,
                    "org as orgid,accountbank as acctid,currency as curid,debitamount,creditamount",
                    filters.toArray(new QFilter[0]));
            Map<String, BigDecimal> sums = new LinkedHashMap<>();
            Map<String, Long[]> keys = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                Long[] ids = {row.getLong("orgid"), row.getLong("acctid"), row.getLong("curid")};
                // Org 1, account 20 and currency 3 give the key "1-20-3". The LinkedHashMap keeps
                // keys in the order first seen.
                String key = ids[0] + "-" + ids[1] + "-" + ids[2];
                BigDecimal debit = nvl(row.getBigDecimal("debitamount"));
                BigDecimal credit = nvl(row.getBigDecimal("creditamount"));
                // A journal row with debit 100 and credit 30 moves the balance by +70. The same
                // row on a statement moves it by -70. Null amounts count as zero.
                BigDecimal movement = journal ? debit.subtract(credit) : credit.subtract(debit);
                sums.merge(key, movement, BigDecimal::add);
                // Keeps the ids of each key so the output loop can recover the account and
                // currency without parsing the key string.
                keys.putIfAbsent(key, ids);
            }
            for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
                Long[] ids = keys.get(sum.getKey());
                // The organisation id is not carried into the response. Two organisations with the
                // same account and currency therefore give two entries that share those ids.
                result.add(new ResponseBalances(ids[1], ids[2], new ResponseBalances.Balance(sum.getValue())));
            }
        }
        // Entries follow the request order; an empty request list gives an empty result.
        return result;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
