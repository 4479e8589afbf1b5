package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cash accounts (cas_accountcash): each belongs to one organisation (org), is kept in one or more
 * currencies (multi-select currency) and may be marked as the organisation's default account for
 * receiving (isdefaultrec) or for paying (isdefaultpay).
 */
public class AccountCashHelper {

    private static final String ENTITY = "cas_accountcash";

    /** The ids of all currencies the cash accounts are kept in. */
    public static Set<Long> getCurrencys(List<Long> accountCashIds) {
        Set<Long> currencies = new LinkedHashSet<>();
        for (Long id : accountCashIds) {
            currencies.addAll(AccountBankHelper.multiIds(ENTITY, id, "currency"));
        }
        return currencies;
    }

    /**
     * The organisation's default cash account for the role ("payee": receiving, otherwise paying);
     * when none is marked and the organisation has exactly one open cash account, that one.
     */
    public static DynamicObject getDefaultAccountcash(Long orgId, String role) {
        if (orgId == null) {
            return null;
        }
        QFilter open = new QFilter("org", "=", orgId).and(AccountBankHelper.getUsableFilter());
        String flag = "payee".equals(role) ? "isdefaultrec" : "isdefaultpay";
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY,
                new QFilter[]{open, new QFilter(flag, "=", Boolean.TRUE)}, "id", 1);
        if (ids.isEmpty()) {
            ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{open}, "id", 2);
            if (ids.size() != 1) {
                return null;
            }
        }
        return BusinessDataServiceHelper.loadSingle(ids.get(0), ENTITY);
    }
}
