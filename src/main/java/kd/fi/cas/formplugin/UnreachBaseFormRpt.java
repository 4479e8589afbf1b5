package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Base of the unreached-items report forms. The bank account picker offers only the accounts of
 * the subclass's account filter; a new query is by accounting org ("queryorgtype" "org") up to
 * today (end date); a query needs orgs in the org field of the chosen dimension and an end date,
 * and then the subclass's check of the orgs' reconciliation start. sourceEntity names the report
 * entity whose permission applies.
 */
public abstract class UnreachBaseFormRpt extends AbstractReportFormPlugin {
    /** Permission item under which the report's orgs are offered. */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    /** The report entity whose permission decides the orgs a user may query. */
    protected String sourceEntity;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit acctCtrl = getControl("accountbank");
        acctCtrl.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            for (QFilter filter : getAcctFilter()) {
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        });
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        if (EmptyUtil.isEmpty(getModel().getValue("queryorgtype"))) {
            // a new query is by accounting org; set quietly, the subclass applies the dimension
            getModel().beginInit();
            getModel().setValue("queryorgtype", "org");
            getModel().endInit();
        }
        if (getModel().getValue("enddate") == null) {
            getModel().setValue("enddate", DateUtils.getDataFormat(new Date(), true));
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo.getDynamicObjectCollection(getOrgControlName()) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择查询的组织。", "UnreachBaseFormRpt_0", "fi-cas-formplugin"));
            return false;
        }
        if (filterInfo.getDate("enddate") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择截止日期。", "UnreachBaseFormRpt_1", "fi-cas-formplugin"));
            return false;
        }
        return verifyInitRecDecOrg(queryParam);
    }

    /** The filters of the bank accounts the account picker offers. */
    protected abstract QFilter[] getAcctFilter();

    /** Checks the queried orgs against their reconciliation start; true lets the query run. */
    protected Boolean verifyInitRecDecOrg(ReportQueryParam queryParam) {
        return Boolean.TRUE;
    }

    /** The org field of the chosen query dimension. */
    protected String getOrgControlName() {
        return "org";
    }

    /** The ids of the records chosen in a multi-select field. */
    protected List<Long> getIdList(DynamicObjectCollection coll) {
        return OrgHelper.getIdList(coll);
    }

    /**
     * Fills the accounting org field with the current org when the user may query the report
     * there, otherwise with the first org the user may query; nothing when there is none.
     */
    protected void defaultOrg() {
        String appId = getView().getFormShowParameter().getAppId();
        appId = AppMetadataCache.getAppInfo(EmptyUtil.isNotEmpty(appId) ? appId : "cas").getId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, sourceEntity, PERM_ITEM_QUERY);
        long orgId = RequestContext.get().getOrgId();
        if (!permOrgs.hasAllOrgPerm() && !permOrgs.getHasPermOrgs().contains(orgId)) {
            orgId = permOrgs.getHasPermOrgs().isEmpty() ? 0L : permOrgs.getHasPermOrgs().get(0);
        }
        if (orgId != 0L) {
            getModel().setValue("org", new Object[]{orgId});
        }
    }
}
