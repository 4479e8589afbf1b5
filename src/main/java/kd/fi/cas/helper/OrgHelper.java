package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Organisations as the cash module sees them: the fund (bank) organisations a user may work in,
 * an organisation's base currency, and ids gathered from organisation collections.
 */
public class OrgHelper {

    /** The fund organisations on which the user holds the permission item of the entity in the cash app. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String entityId, String permItemId) {
        return getAuthorizedBankOrgId(userId, AppMetadataCache.getAppInfo("cas").getId(), entityId, permItemId);
    }

    /** The fund organisations on which the user holds the permission item of the entity in the app. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityId, String permItemId) {
        return new ArrayList<>(getAuthBankOrgIds(userId, appId, entityId, permItemId));
    }

    /** As {@link #getAuthorizedBankOrgId(long, String, String, String)}, as a set. */
    public static Set<Long> getAuthBankOrgIds(long userId, String appId, String entityId, String permItemId) {
        QFilter bankOrgs = new QFilter("fisbankroll", "=", Boolean.TRUE);
        return permittedOrgs(userId, appId, entityId, permItemId, bankOrgs);
    }

    /** The permitted organisations that open bank accounts. */
    public static Set<Long> getAuthAcctOrgIds(long userId, String appId, String entityId, String permItemId) {
        Set<Long> openOrgs = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountbanks", "openorg", new QFilter[0])) {
            openOrgs.add(row.getLong("openorg"));
        }
        return permittedOrgs(userId, appId, entityId, permItemId, new QFilter("id", "in", openOrgs));
    }

    /** The base currency the organisation keeps its cash books in (from its cashier initialisation); null when not initialised. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (init == null || init.getLong("standardcurrency") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(init.getLong("standardcurrency"), "bd_currency");
    }

    /** The ids of the records in a collection: the picked records of a multi-select field, or rows carrying an id. */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        if (rows == null) {
            return ids;
        }
        for (DynamicObject row : rows) {
            if (row.containsProperty("fbasedataid")) {
                DynamicObject record = row.getDynamicObject("fbasedataid");
                if (record != null) {
                    ids.add(Long.valueOf(String.valueOf(record.getPkValue())));
                }
            } else {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    private static Set<Long> permittedOrgs(long userId, String appId, String entityId, String permItemId, QFilter orgFilter) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        QFilter filter = orgFilter;
        if (!perm.hasAllOrgPerm()) {
            filter = filter.and(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter}, "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }
}
