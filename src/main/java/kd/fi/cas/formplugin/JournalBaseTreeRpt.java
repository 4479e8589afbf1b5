package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.report.plugin.AbstractReportTreeDataPlugin;
import kd.fi.cas.helper.OrgHelper;

/**
 * Base of the account trees of the journal reports. The tree has a root ("0"); with show type
 * "org" (the default) each chosen org is a node under it holding the accounts of that org, with
 * show type "acct" the accounts sit directly under the root, each once. An account node stands for
 * one account in one currency (id "account id_currency id", under an org "org id_account
 * id_currency id"). The subclass sets the chosen orgs and accounts and the org dimension, lists
 * the accounts (getAcctPlainColl: id, acctname, acctnumber, orgid, currencyid, currencyname) and
 * says whether an account belongs to an org. The ids of the orgs the user may export and print
 * are handed to the host as the custom parameters "exportorgs" and "printorgs". The filter's
 * "iscontainclosed" keeps accounts closed on or after its "begindate".
 */
public abstract class JournalBaseTreeRpt extends AbstractReportTreeDataPlugin {
    public static final String SHOWTYPE_ORG = "org";
    public static final String SHOWTYPE_ACCT = "acct";

    /** The org field of the chosen dimension: "org" or "openorg". */
    protected String orgControlName = "org";
    /** How the tree groups the accounts: {@link #SHOWTYPE_ORG} or {@link #SHOWTYPE_ACCT}. */
    protected String showType = SHOWTYPE_ORG;
    /** The accounts chosen in the filter; null when none is chosen. */
    protected DynamicObjectCollection acctColl;
    /** The orgs chosen in the filter. */
    protected DynamicObjectCollection orgColl;
    /** The chosen orgs the user may export. */
    protected DynamicObjectCollection exportOrgColl;
    /** The chosen orgs the user may print. */
    protected DynamicObjectCollection printOrgColl;
    /** Whether closed accounts are listed too. */
    protected boolean isContainClosed;
    /** The first day of the report. */
    protected Date beginDate;
    /** Account id to the orgs that may use the account, for the "org" dimension. */
    protected Map<Long, Set<Long>> acctAuthOrgs;

    @Override
    public List<TreeNode> query(ReportQueryParam queryParam, String parentId) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        isContainClosed = filterInfo.getBoolean("iscontainclosed");
        beginDate = filterInfo.getDate("begindate");
        if (beginDate == null) {
            beginDate = new Date();
        }
        queryParam.getCustomParam().put("exportorgs", OrgHelper.getIdList(exportOrgColl));
        queryParam.getCustomParam().put("printorgs", OrgHelper.getIdList(printOrgColl));
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(new TreeNode("", "0", ResManager.loadKDString("全部", "JournalBaseTreeRpt_0", "fi-cas-formplugin")));
        if (orgColl == null || orgColl.isEmpty()) {
            return nodes;
        }
        DynamicObjectCollection accts = getAcctPlainColl();
        if (SHOWTYPE_ACCT.equals(showType)) {
            Set<String> added = new LinkedHashSet<>();
            for (DynamicObject acct : accts) {
                for (DynamicObject org : orgColl) {
                    String id = acctNodeId(acct);
                    if (isAuthOrg(acct, org.getLong("id")) && added.add(id)) {
                        nodes.add(new TreeNode("0", id, acctNodeText(acct)));
                    }
                }
            }
            return nodes;
        }
        for (DynamicObject org : orgColl) {
            long orgId = org.getLong("id");
            String orgNodeId = String.valueOf(orgId);
            nodes.add(new TreeNode("0", orgNodeId, org.getString("name")));
            for (DynamicObject acct : accts) {
                if (isAuthOrg(acct, orgId)) {
                    nodes.add(new TreeNode(orgNodeId, orgNodeId + "_" + acctNodeId(acct), acctNodeText(acct)));
                }
            }
        }
        return nodes;
    }

    private static String acctNodeId(DynamicObject acct) {
        return acct.getLong("id") + "_" + acct.getLong("currencyid");
    }

    private static String acctNodeText(DynamicObject acct) {
        String currency = acct.getString("currencyname");
        return acct.getString("acctnumber") + " " + acct.getString("acctname") + (currency == null || currency.isEmpty() ? "" : " " + currency);
    }

    /** The accounts of the tree, one row per account and currency. */
    public abstract DynamicObjectCollection getAcctPlainColl();

    /** Whether the account is listed under the org. */
    protected abstract boolean isAuthOrg(DynamicObject acct, long orgId);
}
