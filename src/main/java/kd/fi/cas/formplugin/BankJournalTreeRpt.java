/*
 * Builds the bank account tree for a bank journal report. query reads the report filter and
 * records whether orgs are matched by use authority ("org") or by opening org ("openorg"). It also
 * works out which of the selected orgs the current user may export and print, then hands off to
 * the inherited query. getAcctPlainColl and isAuthOrg both read the fields query sets.
 * getAcctPlainColl also fills acctAuthOrgs, which isAuthOrg reads, so query must run first, then
 * getAcctPlainColl, before isAuthOrg gives meaningful answers.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BankJournalTreeRpt extends JournalBaseTreeRpt {
    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String parentId) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        String queryorgtype = filterInfo.getString("queryorgtype");
        // Any value other than "org", including null, falls back to "openorg", so orgControlName
        // always holds one of exactly two values that the later methods branch on.
        if ("org".equals(queryorgtype)) {
            orgControlName = "org";
        } else {
            orgControlName = "openorg";
        }
        String filterShowType = filterInfo.getString("showType");
        // A missing showType leaves the inherited value unchanged instead of clearing it.
        if (filterShowType != null) {
            showType = filterShowType;
        }
        acctColl = filterInfo.getDynamicObjectCollection("accountbank");
        orgColl = filterInfo.getDynamicObjectCollection(orgControlName);
        String appId = filterInfo.getString("appid");
        // orgs the user may export
        HasPermDimObjResult exportPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "4FSLVAB29ITT");
        // With full permission the export set is the very same collection object as orgColl.
        // Otherwise a new collection keeps only permitted orgs in their selected order. Example:
        // selected orgs 1, 2, 3 with permitted ids [2, 3] give export orgs 2, 3.
        if (exportPermDimObjs.hasAllDimObjPerm()) {
            exportOrgColl = orgColl;
        } else {
            DynamicObjectCollection authOrgColl = new DynamicObjectCollection();
            List<Long> authOrgIds = exportPermDimObjs.getHasPermDimObjs();
            Iterator<DynamicObject> it = orgColl.iterator();
            while (it.hasNext()) {
                DynamicObject org = it.next();
                if (authOrgIds.contains(org.getLong("id"))) {
                    authOrgColl.add(org);
                }
            }
            exportOrgColl = authOrgColl;
        }
        // orgs the user may print
        HasPermDimObjResult printPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankjournalformrpt", "4FSLZMX5JTT1");
        // Same filtering as for export, but against the print permission item; the two sets are
        // computed independently, so an org can be printable without being exportable.
        if (printPermDimObjs.hasAllDimObjPerm()) {
            printOrgColl = orgColl;
        } else {
            DynamicObjectCollection printAuthOrgColl = new DynamicObjectCollection();
            List<Long> printAuthOrgIds = printPermDimObjs.getHasPermDimObjs();
            Iterator<DynamicObject> printIt = orgColl.iterator();
            while (printIt.hasNext()) {
                DynamicObject printOrg = printIt.next();
                if (printAuthOrgIds.contains(printOrg.getLong("id"))) {
                    printAuthOrgColl.add(printOrg);
                }
            }
            printOrgColl = printAuthOrgColl;
        }
        // Delegates only after all fields above are set, because the overridden methods read them.
        return super.query(queryParam, parentId);
    }

    @Override
    public DynamicObjectCollection getAcctPlainColl() {
        List<QFilter> filters = new ArrayList<>();
        // Explicitly chosen accounts take precedence over any org filter. Without them, "org" mode
        // matches accounts whose use authority covers the selected orgs, and "openorg" mode
        // matches accounts by opening org.
        if (acctColl != null) {
            filters.add(new QFilter("id", "in", OrgHelper.getIdList(acctColl)));
        } else if ("org".equals(orgControlName)) {
            List<QFilter> listQ = new ArrayList<>(1);
            listQ.add(AccountBankHelper.getUseAuthAccountBankFilterByOrg(OrgHelper.getIdList(orgColl)));
            filters.addAll(listQ);
        } else if ("openorg".equals(orgControlName)) {
            filters.add(new QFilter("openorg", "in", OrgHelper.getIdList(orgColl)));
        }
        // When closed accounts are excluded, every closed account is dropped. When they are
        // included, an account is kept if it has no close date or was closed on or after
        // beginDate.
        if (!isContainClosed) {
            filters.add(new QFilter("acctstatus", "!=", "closed"));
        } else {
            QFilter qFilter = QFilter.of("(closedate = null or closedate >= ?)", new Object[]{DateUtils.getDataFormat(beginDate, true)});
            filters.add(qFilter);
        }
        // The helper's filter on the account id for the selected orgs is applied in every mode,
        // including when accounts were chosen explicitly.
        filters.add(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(OrgHelper.getIdList(orgColl), "id"));
        String selectFields = "id,name as acctname,number as acctnumber,openorg.id as orgid,openorg.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bd_accountbanks", selectFields, filters.toArray(new QFilter[0]));
        // Only in "org" mode, builds the map from account id to authorized orgs that isAuthOrg
        // consults. An empty result leaves acctAuthOrgs at whatever value it already held.
        if ("org".equals(orgControlName) && queryResult != null && queryResult.size() > 0) {
            Long[] accountBankIds = queryResult.stream().filter(acct -> {
                return EmptyUtil.isNoEmpty(Long.valueOf(acct.getLong("id")));
            }).map(acct -> {
                return Long.valueOf(acct.getLong("id"));
            }).toArray(Long[]::new);
            if (EmptyUtil.isNoEmpty(accountBankIds)) {
                acctAuthOrgs = AccountBankHelper.getUseAuthorityOrgByAccIds(accountBankIds);
            }
        }
        return queryResult;
    }

    @Override
    protected boolean isAuthOrg(DynamicObject acct, long orgId) {
        // In "org" mode an account sits under an org only when that org is in its authorized set;
        // a missing map or a missing entry gives false. In "openorg" mode the account's opening
        // org id, selected as "orgid", must equal orgId.
        if ("org".equals(orgControlName)) {
            long acctId = acct.getLong("id");
            if (acctAuthOrgs == null) {
                return false;
            }
            Set<Long> userAuthorityOrgs = acctAuthOrgs.get(Long.valueOf(acctId));
            if (userAuthorityOrgs != null && userAuthorityOrgs.contains(Long.valueOf(orgId))) {
                return true;
            }
            return false;
        }
        return acct.getLong("orgid") == orgId;
    }
}
