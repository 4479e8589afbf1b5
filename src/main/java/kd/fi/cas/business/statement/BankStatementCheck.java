/*
 * Creates reconciliation records for the organisation, account and currency combinations that have
 * none yet. Existing records of the given organisations are read once into a set of
 * "org-account-currency" keys. Each organisation's usable accounts are then loaded and checked
 * against that set. All new records are saved in one call at the end.
 */
package kd.fi.cas.business.statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * Keeps the bank reconciliation list ("cas_bankvccheck", one record per organisation, bank
 * account and currency) in step with the bank accounts the organisations use.
 */
public class BankStatementCheck {

    /**
     * No fields are kept, so the single shared instance carries nothing between calls.
     */
    private static final BankStatementCheck INSTANCE = new BankStatementCheck();

    public static BankStatementCheck getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a reconciliation record for every currency of every open, real bank account the
     * organisations use (only the given accounts, when accountIds is not null) that has none yet.
     */
    public void syncBankAccount2Statement(Set<Long> orgIds, Set<Long> accountIds) {
        // Without organisations there is nothing to query or add.
        if (orgIds == null || orgIds.isEmpty()) {
            return;
        }
        Set<String> existing = new HashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_bankvccheck", "org,accountbank,currency",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject row : rows) {
            existing.add(row.getLong("org") + "-" + row.getLong("accountbank") + "-" + row.getLong("currency"));
        }
        List<DynamicObject> added = new ArrayList<>();
        for (Long orgId : orgIds) {
            List<QFilter> filters = new ArrayList<>();
            // Only accounts this organisation is allowed to use, and are open and not virtual, are
            // considered.
            filters.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(Collections.singletonList(orgId)));
            filters.add(new QFilter("acctstatus", "!=", "closed"));
            filters.add(new QFilter("isvirtual", "=", false));
            if (accountIds != null) {
                filters.add(new QFilter("id", "in", accountIds));
            }
            DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountbanks", "id,currency", filters.toArray(new QFilter[0]));
            for (DynamicObject account : accounts) {
                for (DynamicObject currencyRow : account.getDynamicObjectCollection("currency")) {
                    // A currency row with no currency set gets no record.
                    DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                    if (currency == null) {
                        continue;
                    }
                    String key = orgId + "-" + account.getPkValue() + "-" + currency.getPkValue();
                    // Set.add returns false for a key that is already there. This covers records
                    // saved before and records queued earlier in this run. Example: with
                    // "1-10-100" present, account 10 with currencies 100 and 200 adds only
                    // "1-10-200".
                    if (existing.add(key)) {
                        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck");
                        check.set("org", orgId);
                        check.set("accountbank", account.getPkValue());
                        check.set("currency", currency.getPkValue());
                        added.add(check);
                    }
                }
            }
        }
        // Nothing is saved when every combination already has a record.
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}
