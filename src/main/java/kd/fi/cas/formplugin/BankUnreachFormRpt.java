/*
 * Backs the bank unreached-items report form, where the user picks a query dimension in
 * "queryorgtype" and then either accounting orgs ("org") or opening orgs ("openorg"). The
 * dimension decides which org field is visible, which one is cleared, which default is filled, how
 * the bank-account filter is built and which org field is checked before a query runs. The
 * constructor sets the inherited sourceEntity. That value is then passed both to the opening-org
 * F7 list and to the lookup that picks the default opening org. A change of opening org clears the
 * account and currency fields that depend on it.
 */
package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.helper.UnReachHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

/**
 * 银行未达项统计报表
 */
public class BankUnreachFormRpt extends UnreachBaseFormRpt {
    /**
     * sourceEntity is inherited state; initF7 and defaultOpenOrg pass it as the entity argument to
     * F7FilterUtil and OrgHelper.getAuthAcctOrgIds, so it must be set before either runs.
     */
    public BankUnreachFormRpt() {
        sourceEntity = "cas_bankunreach";
    }

    /**
     * 账户过滤条件
     */
    @Override
    protected QFilter[] getAcctFilter() {
        // Under the "org" dimension the filter starts from accounts the selected orgs may use and
        // excludes virtual accounts. Under any other dimension it keeps accounts whose opening org
        // is selected, with an exclusion built from the org ids and the "id" field. Both cases
        // return a one-element array.
        QFilter acctFilter;
        String queryOrgType = (String) getModel().getValue("queryorgtype");
        if ("org".equals(queryOrgType)) {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("org");
            List<Long> orgIdList = getIdList(orgColl);
            acctFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList);
            acctFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
        } else {
            DynamicObjectCollection orgColl = (DynamicObjectCollection) getModel().getValue("openorg");
            List<Long> orgIdList = getIdList(orgColl);
            acctFilter = new QFilter("openorg", "in", orgIdList);
            acctFilter.and(VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(orgIdList, "id"));
        }
        return new QFilter[]{acctFilter};
    }

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached here, once per form registration, so every later opening-org
        // lookup goes through initF7.
        super.registerListener(e);
        this.initF7();
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
        // Passing true fills a default org for the current dimension when the query parameters are
        // first set up.
        queryOrgTypeChange((String) getModel().getValue("queryorgtype"), true);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String queryOrgType =(String)getModel().getValue("queryorgtype");
        // Passing false only resets visibility and clears the hidden field, so org values already
        // bound are not replaced by defaults.
        queryOrgTypeChange(queryOrgType,false);
    }

    /**
     * 校验查询范围内的组织是否已启用银企对账
     *
     * @param queryParam
     */
    @Override
    protected Boolean verifyInitRecDecOrg(ReportQueryParam queryParam) {
        // The dimension and orgs are read from the query parameter's filter, not from the model.
        // The result is false only when no org passes UnReachHelper.getOrgIds for the end date.
        // Example: with 3 selected orgs and 0 passing, an error is shown and false is returned;
        // with 1 passing, a tip is shown and true is returned; with 3 passing, no message is shown
        // and true is returned.
        FilterInfo filterInfo = queryParam.getFilter();
        String queryOrgType = filterInfo.getString("queryorgtype");
        if ("openorg".equals(queryOrgType)) {
            DynamicObjectCollection openOrgs = filterInfo.getDynamicObjectCollection("openorg");
            Date endDate = filterInfo.getDate("enddate");
            // 过滤出可查询的开户组织
            List<Long> filterOrgIds = UnReachHelper.getOrgIds(openOrgs, endDate);
            if (filterOrgIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前查询范围内的组织均未启用银企对账功能或截止日期早于对账启用期间，不支持查询未达账项。", "BankUnreachFormRpt_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }
            List<Long> orgIds = OrgHelper.getIdList(openOrgs);
            // A count mismatch means some selected orgs were dropped. The query still goes ahead,
            // since the list data query applies the same getOrgIds filtering.
            if (orgIds.size() != filterOrgIds.size()) {// 过滤后组织数量不一致
                this.getView().showTipNotification(ResManager.loadKDString("查询范围内部分组织未启用银企对账功能或截止日期小于对账启用期间，系统已自动过滤。当前查询结果仅为有效数据。", "BankUnreachFormRpt_2", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        } else {
            // This branch covers "org" and any other value, including null.
            DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("org");
            Date endDate = filterInfo.getDate("enddate");
            // 过滤出可查询的组织
            List<Long> filterOrgIds = UnReachHelper.getOrgIds(orgs, endDate);
            if (filterOrgIds.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前查询范围内的组织均未启用银企对账功能或截止日期早于对账启用期间，不支持查询未达账项。", "BankUnreachFormRpt_1", "fi-cas-formplugin", new Object[0]));
                return false;
            }
            List<Long> orgIds = OrgHelper.getIdList(orgs);
            if (orgIds.size() != filterOrgIds.size()) {// 过滤后组织数量不一致
                this.getView().showTipNotification(ResManager.loadKDString("查询范围内部分组织未启用银企对账功能或截止日期小于对账启用期间，系统已自动过滤。当前查询结果仅为有效数据。", "BankUnreachFormRpt_2", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is examined.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // When the same object is reported as both old and new value, no reset is done.
        if (newValue == oldValue) {
            return;
        }
        if ("queryorgtype".equals(name)) {
            queryOrgTypeChange((String) newValue,true);
        } else if ("openorg".equals(name)) {
            // Account and currency selections belong to the old opening org, so they are cleared.
            openOrgChange();
        }
    }

    /**
     * 开户组织F7过滤
     */
    private void initF7() {
        // If the control already carries a QFilter, that filter is applied to the list as is.
        // Otherwise F7FilterUtil builds the list parameter for the form's app, falling back to
        // "cas". Either way org isolation is switched off on the list.
        BasedataEdit openOrgCtrl = (BasedataEdit) getControl("openorg");
        openOrgCtrl.addBeforeF7SelectListener(event ->{
            QFilter uFilter = openOrgCtrl.getQFilter();
            ListShowParameter showParameter;
            if(uFilter==null){
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                showParameter = F7FilterUtil.accountingOrgF7QFilter(event, appId,sourceEntity,"47150e89000000ac",null);
            }else{
                showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(uFilter);
            }
            showParameter.setIsolationOrg(false);
        });
    }

    /**
     * 查询维度改变处理函数
     */
    private void queryOrgTypeChange(String queryOrgType, Boolean needDefaultOrg) {
        // Only "org" selects the accounting-org field; every other value, null included, is
        // treated as the opening-org dimension. The hidden field is cleared so only the visible
        // dimension's selection reaches the query.
        if ("org".equals(queryOrgType)) {
            getView().setVisible(true,"org");
            getView().setVisible(false,"openorg");
            getModel().setValue("openorg", null);
            if (needDefaultOrg) {
                defaultOrg();
            }
        } else {
            getView().setVisible(false,"org");
            getView().setVisible(true,"openorg");
            getModel().setValue("org", null);
            if (needDefaultOrg) {
                defaultOpenOrg();
            }
        }
    }

    /**
     * 开户组织改变事件
     */
    protected void openOrgChange() {
        getModel().setValue("accountbank", null);
        getModel().setValue("currency", null);
    }

    /***
     * 根据查询维度返回组织字段
     */
    @Override
    protected String getOrgControlName() {
        // Follows the same rule as queryOrgTypeChange: "org" unless the dimension is exactly
        // "openorg".
        String orgControlName = "org";
        if ("openorg".equals((String) getModel().getValue("queryorgtype"))) {
            orgControlName = "openorg";
        }
        return orgControlName;
    }

    private void defaultOpenOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // The current org is preferred when it is among the returned ids; otherwise the first id
        // in the set's iteration order is used. Example: for {101, 205} with current org 205 the
        // result is 205; with current org 300 it is whichever id iterates first. An empty set
        // leaves the field untouched. The id is wrapped in an array because openorg holds a
        // collection.
        Set<Long> openOrgList = OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, sourceEntity, "47150e89000000ac");
        if (openOrgList.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            long openOrgId = (long) openOrgList.toArray()[0];
            if(openOrgList.contains(currentOrgId)){
                openOrgId = currentOrgId;
            }
            Object[] arrObj = {openOrgId};
            getModel().setValue("openorg", arrObj);
        }
    }

}
