package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BankAcctStatusEnum;

/**
 * Bank accounts (bd_accountbanks) as the cash module uses them. An account is managed by the
 * organisation that created it (createorg); the organisations that may use it are that one plus
 * the use-organisations assigned to it (table t_bd_accountbanks_U). Its currencies and the
 * settlement types it accepts are multi-select fields (currency, settlementtype); acctstatus
 * "closed" marks a closed account.
 */
public class AccountBankHelper {

    private static final String ENTITY = "bd_accountbanks";
    private static final String USE_TABLE = "t_bd_accountbanks_U";

    /** Custom parameters an opener passes when it shows a list for an account-manager transfer. */
    private static final String TRANSFER_ORG_IDS = "transferorgids";
    private static final String TRANSFER_ACCT_IDS = "transferacctids";

    public static DynamicObject getAccountBankById(Long accountBankId) {
        return BusinessDataServiceHelper.loadSingle(accountBankId, ENTITY);
    }

    /** Whether the organisation may use the account. */
    public static boolean canUseBankAccount(long orgId, long accountBankId) {
        Set<Long> orgs = useOrgs(Collections.singleton(accountBankId)).get(accountBankId);
        return orgs != null && orgs.contains(orgId);
    }

    /** Accounts the organisations may use, whatever their state. */
    public static QFilter getUseAuthAccountBankFilterByOrg(Collection<Long> orgIds) {
        return new QFilter("id", "in", usableAccountIds(orgIds));
    }

    /** Accounts the organisations may use and that are not closed. */
    public static QFilter getAccountBankFilterByOrg(Set<Long> orgIds) {
        return getUseAuthAccountBankFilterByOrg(orgIds).and(getUsableFilter());
    }

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return getAccountBankFilterByOrg(Collections.singleton(orgId));
    }

    /** The filters of the accounts the organisation may pick: its usable accounts that are not closed. */
    public static QFilter[] getUsableAccountFilter(Long orgId) {
        return new QFilter[]{getUseAuthAccountBankFilterByOrg(Collections.singleton(orgId)), getUsableFilter()};
    }

    /** Accounts that are not closed. */
    public static QFilter getUsableFilter() {
        return new QFilter("acctstatus", "is null", null).or("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
    }

    public static boolean isClosed(long accountBankId) {
        DynamicObject acct = QueryServiceHelper.queryOne(ENTITY, "acctstatus", new QFilter[]{new QFilter("id", "=", accountBankId)});
        return acct != null && BankAcctStatusEnum.CLOSED.getValue().equals(acct.getString("acctstatus"));
    }

    /** The ids of the currencies the account is kept in. */
    public static Set<Long> getCurrencyPks(long accountBankId) {
        return multiIds(ENTITY, accountBankId, "currency");
    }

    /** Whether the account (of the given account entity) is kept in the currency; false for no currency. */
    public static boolean isAcctBankContainCurrency(String accountEntity, Object accountPk, DynamicObject currency) {
        if (currency == null || accountPk == null) {
            return false;
        }
        return multiIds(accountEntity, accountPk, "currency").contains(Long.valueOf(String.valueOf(currency.getPkValue())));
    }

    /** Whether the account accepts the settlement type; an account naming no settlement types accepts all. */
    public static boolean inSettleType(DynamicObject accountBank, DynamicObject settleType) {
        if (accountBank == null || settleType == null) {
            return true;
        }
        Set<Long> types = multiIds(ENTITY, accountBank.getPkValue(), "settlementtype");
        return types.isEmpty() || types.contains(Long.valueOf(String.valueOf(settleType.getPkValue())));
    }

    /** The organisation's default receiving account (isdefaultrec) among those it may use and that are open. */
    public static DynamicObject getDefaultRecAccount(Long orgId) {
        QFilter filter = getAccountBankFilterByOrg(orgId).and(new QFilter("isdefaultrec", "=", Boolean.TRUE));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{filter}, "id", 1);
        return ids.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(ids.get(0), ENTITY);
    }

    /** Whether the organisation manages the account (created it). */
    public static boolean isAuthorityAccount(DynamicObject accountBank, DynamicObject org) {
        if (accountBank == null || org == null) {
            return false;
        }
        DynamicObject acct = QueryServiceHelper.queryOne(ENTITY, "createorg",
                new QFilter[]{new QFilter("id", "=", accountBank.getPkValue())});
        return acct != null && acct.getLong("createorg") == Long.parseLong(String.valueOf(org.getPkValue()));
    }

    /** The organisations that may use the account. */
    public static List<Long> getUseCompanies(Long accountBankId) {
        Set<Long> orgs = useOrgs(Collections.singleton(accountBankId)).get(accountBankId);
        return orgs == null ? new ArrayList<>() : new ArrayList<>(orgs);
    }

    /** Per account, the organisations that may use it. */
    public static Map<Long, Set<Long>> getUseAuthorityOrgByAccIds(Long[] accountBankIds) {
        List<Long> ids = new ArrayList<>();
        Collections.addAll(ids, accountBankIds);
        return useOrgs(ids);
    }

    /** Per account, the organisations that may use it. */
    public static Map<Long, Set<Long>> getUserAuthorityOrgsByAccIds(Set<Long> accountBankIds) {
        return useOrgs(accountBankIds);
    }

    /**
     * The accounts whose bank journals have been kept by more than one organisation, as happens
     * when the account's management moved from one organisation to another; their journals are
     * counted per organisation.
     */
    public static HashSet<Long> getTransferAccountIds(Set<Long> accountBankIds) {
        HashSet<Long> transfer = new HashSet<>();
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return transfer;
        }
        Map<Long, Set<Long>> orgsByAcct = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "accountbank,org",
                new QFilter[]{new QFilter("accountbank", "in", accountBankIds)})) {
            orgsByAcct.computeIfAbsent(row.getLong("accountbank"), k -> new HashSet<>()).add(row.getLong("org"));
        }
        for (Map.Entry<Long, Set<Long>> e : orgsByAcct.entrySet()) {
            if (e.getValue().size() > 1) {
                transfer.add(e.getKey());
            }
        }
        return transfer;
    }

    /**
     * Per account, the date from which its bank-enterprise service of the given type (e.g. query)
     * is expected to run (entry beservice of the account: servicetype, predictdate).
     */
    public static Map<Long, Date> getAcctBankWithPredictDate(Set<Long> accountBankIds, String serviceType) {
        Map<Long, Date> dates = new HashMap<>();
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return dates;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,beservice.predictdate as predictdate", new QFilter[]{
                new QFilter("id", "in", accountBankIds), new QFilter("beservice.servicetype", "=", serviceType)})) {
            Date date = row.getDate("predictdate");
            Date known = dates.get(row.getLong("id"));
            if (date != null && (known == null || date.before(known))) {
                dates.put(row.getLong("id"), date);
            }
        }
        return dates;
    }

    /**
     * When the list is opened for an account-manager transfer (custom parameter transferorgids),
     * the organisation filter starts on those organisations.
     */
    public static void initOrgForAccountManagerTransfer(ListShowParameter parameter, List<FilterColumn> columns, IPageCache pageCache) {
        List<Object> orgIds = idsParam(parameter, TRANSFER_ORG_IDS);
        if (orgIds.isEmpty()) {
            return;
        }
        setDefaults(columns, "org.id", orgIds);
        pageCache.put(TRANSFER_ORG_IDS, JSON.toJSONString(orgIds));
    }

    /**
     * When the list is opened for an account-manager transfer (custom parameter transferacctids),
     * the account filter starts on those accounts.
     */
    public static void initForAccountManagerTransfer(ListShowParameter parameter, List<FilterColumn> columns, IPageCache pageCache) {
        List<Object> acctIds = idsParam(parameter, TRANSFER_ACCT_IDS);
        if (acctIds.isEmpty()) {
            return;
        }
        setDefaults(columns, "accountbank.id", acctIds);
        pageCache.put(TRANSFER_ACCT_IDS, JSON.toJSONString(acctIds));
    }

    private static List<Object> idsParam(ListShowParameter parameter, String key) {
        List<Object> ids = new ArrayList<>();
        Object value = parameter == null ? null : parameter.getCustomParam(key);
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                ids.add(String.valueOf(id));
            }
        } else if (value != null && !value.toString().trim().isEmpty()) {
            for (String id : value.toString().split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static void setDefaults(List<FilterColumn> columns, String fieldName, List<Object> values) {
        for (FilterColumn column : columns) {
            if (fieldName.equals(column.getFieldName())) {
                column.setDefaultValues(values.toArray());
            }
        }
    }

    /** The ids of the records held by a multi-select field of one record. */
    static Set<Long> multiIds(String entity, Object pk, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (record == null) {
            return ids;
        }
        ids.addAll(OrgHelper.getIdList(record.getDynamicObjectCollection(field)));
        return ids;
    }

    /** Per account, its creating organisation plus the use-organisations assigned to it. */
    private static Map<Long, Set<Long>> useOrgs(Collection<Long> accountBankIds) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (accountBankIds == null || accountBankIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,createorg",
                new QFilter[]{new QFilter("id", "in", accountBankIds)})) {
            result.computeIfAbsent(row.getLong("id"), k -> new LinkedHashSet<>()).add(row.getLong("createorg"));
        }
        List<Long> ids = new ArrayList<>(accountBankIds);
        DB.query(DBRouteConst.cas, "SELECT fdataid, fuseorgid FROM " + USE_TABLE + " WHERE fdataid IN (" + EntityStore.marks(ids.size()) + ")",
                ids.toArray(), rs -> {
                    while (rs.next()) {
                        result.computeIfAbsent(rs.getLong(1), k -> new LinkedHashSet<>()).add(rs.getLong(2));
                    }
                    return null;
                });
        return result;
    }

    /** The accounts the organisations created or were assigned as use-organisations. */
    private static Set<Long> usableAccountIds(Collection<Long> orgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("createorg", "in", orgIds)})) {
            ids.add(row.getLong("id"));
        }
        List<Long> orgs = new ArrayList<>(orgIds);
        DB.query(DBRouteConst.cas, "SELECT fdataid FROM " + USE_TABLE + " WHERE fuseorgid IN (" + EntityStore.marks(orgs.size()) + ")",
                orgs.toArray(), rs -> {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return null;
                });
        return ids;
    }
}
