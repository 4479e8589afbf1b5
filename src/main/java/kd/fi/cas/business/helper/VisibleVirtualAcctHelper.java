package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Keeps virtual bank accounts (flag "isvirtual" of "bd_accountbanks") and inner accounts (accounts
 * at a bank that is a settlement centre, financial organisation type "1") out of account pickers,
 * lists and reports that deal with real bank accounts only.
 */
public class VisibleVirtualAcctHelper {

    private static final String ACCOUNT_ENTITY = "bd_accountbanks";

    /** A filter on bank accounts that leaves out virtual accounts. */
    public static QFilter notVirtualAcctQf() {
        return new QFilter("isvirtual", "=", false);
    }

    /** Whether the bank account is virtual. */
    public static boolean checkVirtualAcct(DynamicObject account) {
        if (account == null) {
            return false;
        }
        if (account.containsProperty("isvirtual")) {
            return account.getBoolean("isvirtual");
        }
        return QueryServiceHelper.exists(ACCOUNT_ENTITY, new QFilter[]{new QFilter("id", "=", account.getPkValue()),
                new QFilter("isvirtual", "=", true)});
    }

    /**
     * A filter on the account field of a bill (or "id" for the accounts themselves) that leaves
     * out the virtual and inner accounts opened by the given organisations (by all, when none is
     * given).
     */
    public static QFilter notVirtualAcctAndInnerAccountToBillQf(Collection<Long> orgIds, String acctField) {
        QFilter hidden = new QFilter("isvirtual", "=", true).or(new QFilter("bank.finorgtype.type", "=", "1"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(hidden);
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("openorg", "in", orgIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ACCOUNT_ENTITY, "id", filters.toArray(new QFilter[0]));
        List<Object> hiddenIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            hiddenIds.add(row.get("id"));
        }
        if (hiddenIds.isEmpty()) {
            return new QFilter(acctField, "!=", 0L);
        }
        return new QFilter(acctField, "not in", hiddenIds);
    }

    /**
     * The same filter for a list, for the organisations chosen in its filter (page-cache key
     * "selectedOrgIdList", a JSON list of ids).
     */
    public static QFilter notVirtualAcctAndInnerAccountToBillQf(SetFilterEvent e, IFormView view, String acctField) {
        List<Long> orgIds = new ArrayList<>();
        String cached = view.getPageCache().get("selectedOrgIdList");
        if (cached != null && cached.trim().startsWith("[")) {
            List<?> values = SerializationUtils.fromJsonString(cached, List.class);
            for (Object value : values) {
                if (value != null && !value.toString().trim().isEmpty()) {
                    orgIds.add(Long.valueOf(value.toString().trim()));
                }
            }
        }
        return notVirtualAcctAndInnerAccountToBillQf(orgIds, acctField);
    }
}
