/*
 * Drives the list of cash-management initialization records (cas_cashmgtinit). The toolbar keys
 * tblset, tblinit, navbill and resetinitbalance each run guard checks against the rows selected in
 * the billlistap list, then open one of four targets: the setup dialog, the initialization bill,
 * the relation-tracking view or the reset form. Every guard helper reads the current selection
 * again and queries stored records by the selected primary keys, so its answer reflects saved
 * data, not list columns. The list's data provider, in doProcess, first deletes unfinished records
 * that have no org or a non-bank org. It then inserts a blank record for each authorized bank org
 * that lacks one. Child forms close back with refreshlist or opencashmgtinitform, which refresh
 * the list or open the bill.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class CashMgtInitSetList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tblset","tblinit","navbill"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> fastFilterCols = args.getFastFilterColumns();
        // The billno fast filter is dropped because setFilter always adds its own billno
        // condition, which a user-entered billno filter would only interfere with.
        fastFilterCols.removeIf(fCol -> ("billno").equals(fCol.getFieldName()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        //过滤掉账号生成的默认初始化数据
        List<QFilter> filters = e.getQFilters();
        // The logged-in user's id is compared against billno, so any record whose number equals
        // that id is hidden. The filters already on the event are kept, and this one is appended
        // as an extra condition.
        QFilter qfilter = new QFilter("billno", "!=", RequestContext.get().getUserId());
        filters.add(qfilter);
        e.setQFilters(filters);
        super.setFilter(e);
    }


    @Override
    public void itemClick(final ItemClickEvent e) {
        super.itemClick(e);
        final String key = e.getItemKey();
        // Lower-casing with Locale.ENGLISH makes the lowercase case labels match whatever case the
        // item key uses, independent of the default locale's case rules.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tblset": {
                // The tblset guards run in a fixed order: selection, then permission, then not
                // finished, then no downstream data. The first failing guard shows its message and
                // stops.
                if (!isSelectRows()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作。", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                else if (!checkFinishInitPerm()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有当前选中组织结束初始化的权限。", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }else if (isFinishInit()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织已经结束初始化，不能重新进行初始设置。", "CashMgtInitSetList_2", "fi-cas-formplugin", new Object[0]));
                    return;
                }else if(isInitSet() && isHasCasData()){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织已发生出纳后续业务，包括调拨申请单、付款单、收款单、代发单、外币兑换单、银行日记账和现金日记账。初始设置不可修改。", "CashMgtInitSetList_3", "fi-cas-formplugin", new Object[0]));
                    return;
                }else {
                    // Setup works on all selected rows at once; showSetForm sends every selected
                    // org to one dialog.
                    this.showSetForm();
                }
                break;
            }
            // Initialization needs exactly one row because showInitForm opens the bill for the
            // list's current row only. The empty case is rejected first, so isSelectSingleRow only
            // has to reject more than one.
            case "tblinit":
                if (!isSelectRows()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未选中行，不能操作。", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                    return;
                }else if(!isSelectSingleRow()){
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请选择单行操作。", "CashMgtInitSetList_4", "fi-cas-formplugin", new Object[0]));
                    return;
                }else if (!checkFinishInitPerm()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("没有当前选中组织结束初始化的权限。", "CashMgtInitSetList_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }else if(isInitSet()) {
                    showInitForm();
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作。", "CashMgtInitSetList_5", "fi-cas-formplugin", new Object[0]));
                }
                break;
            // Tracking allows several rows; their main org ids are collected by selectOrgIds.
            case "navbill":
                if(!isSelectRows()) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("未选中行，不能操作。", "CashMgtInitSetList_0", "fi-cas-formplugin", new Object[0]));
                }else if(!isInitSet()) {
                    this.getView().showTipNotification(ResManager.loadKDString("无关联数据。", "CashMgtInitSetList_6", "fi-cas-formplugin", new Object[0]));
                } else {
                    // 单据追踪
                    navigateRelationBills();
                }
                break;
                // With nothing selected this branch returns without a message, unlike the other
                // keys. The org must already be finished before its initial balance can be reset.
                case "resetinitbalance":

                    if(!isSelectRows()) {
                        return;
                    }else if(!isSelectOneRow()){
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择单条数据进行操作。", "CashMgtInitSetList_8", "fi-cas-formplugin", new Object[0]));
                        return;
                    }else if(!isFinishInit()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先对选中数据的组织进行初始化。", "CashMgtInitSetList_9", "fi-cas-formplugin", new Object[0]));
                        return;
                    }

                    BaseShowParameter showForm = new BaseShowParameter();
                    showForm.setFormId("cas_resetinitbalance");
                    BillList list = (BillList) this.getView().getControl("billlistap");
                    // With exactly one row selected, the current row info identifies that record;
                    // only its org is loaded.
                    ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
                    DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(), "cas_cashmgtinit",
                            "org");
                    DynamicObject org = info.getDynamicObject("org");
                    // Both parameters are set from the same org: one from its primary key value,
                    // one from its id field.
                    showForm.setCustomParam("org", org.getPkValue());
                    showForm.setCustomParam("orgId", org.getLong("id"));
                    // The reset form opens in a new main tab rather than as a dialog.
                    showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showForm);
                    break;
        }

    }

    /**
     * 是否选中行
     *
     * @return
     */
    private boolean isSelectRows() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // A null collection is treated the same as an empty one.
        if(selectedRows == null || selectedRows.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 是否只选中一行
     *
     * @return
     */
    private boolean isSelectOneRow() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // True only for a selection of exactly one row; null and zero both fail.
        if(selectedRows == null || selectedRows.size() != 1) {
            return false;
        }
        return true;
    }

    /**
     * 是否未选中两条及以上数据
     *
     * @return
     */
    private boolean isSelectSingleRow() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Null or empty selections pass this check, so callers must test isSelectRows before it.
        if(selectedRows != null && selectedRows.size() > 1) {
            return false;
        }
        return true;
    }

    /**
     * 是否结束初始化
     *
     * @return
     */
    private boolean isFinishInit() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if(selectedRows != null) {

            // The isfinishinit flag is read from storage for every selected key. The
            // try-with-resources block closes the DataSet even when the loop returns early on the
            // first finished record.
            List<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .collect(Collectors.toList());
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "cas_cashmgtinit", "id,isfinishinit",
                    new QFilter[]{new QFilter("id", "in", pkIds)}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    if(row.getBoolean("isfinishinit")) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * 是否设置过信息
     *
     * @return
     */
    private boolean isInitSet() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        // Keys are collected into a set, so duplicates become a single filter value. This method
        // expects getSelectedRows to be non-null.
        Set<Object> pkIds = list.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        QFilter qfilter = new QFilter("id", "in", pkIds);

        // Only the org and the four setup references are loaded. A record counts as set up only
        // when standardcurrency, periodtype, startperiod and exratetable are all non-null.
        DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "id,org,standardcurrency,periodtype,startperiod,exratetable",
                new QFilter[]{qfilter});
        for (DynamicObject info : infoArr) {
            if (info != null) {
                if (info.getDynamicObject("standardcurrency") != null
                        && info.getDynamicObject("periodtype") != null
                        && info.getDynamicObject("startperiod") != null
                        && info.getDynamicObject("exratetable") != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 是否存在初始化组织存在出纳资金相关数据
     *
     * @return
     */
    private boolean isHasCasData() {

        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRow = list.getSelectedRows();
        if (selectedRow != null) {
            // Each selected record's org is checked against seven document and journal types in
            // turn. The method stops at the first hit, so a single org with data makes the whole
            // selection true.
            Set<Object> pkIds = selectedRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            QFilter qfilter1 = new QFilter("id", "in", pkIds);
            DynamicObject[] infoArr = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,org",
                    new QFilter[]{qfilter1});

            for (DynamicObject info : infoArr) {
                if (info != null && info.getDynamicObject("org") != null) {
                    long orgid = info.getDynamicObject("org").getLong("id");

                    // One org filter is reused for every type except the transfer application,
                    // which is matched on applyorg instead of org.
                    QFilter qfilter = new QFilter("org", "=", orgid);
                    // 初始化组织存在付款单
                    boolean haspaybill = QueryServiceHelper.exists("cas_paybill", new QFilter[]{qfilter});
                    if(haspaybill) {
                        return true;
                    }
                    // 初始化组织存在收款单
                    boolean hasrecbill = QueryServiceHelper.exists("cas_recbill", new QFilter[]{qfilter});
                    if(hasrecbill) {
                        return true;
                    }
                    // 初始化组织存在代发单
                    boolean hasagentpaybill = QueryServiceHelper.exists("cas_agentpaybill", new QFilter[]{qfilter});
                    if(hasagentpaybill) {
                        return true;
                    }
                    // 初始化组织存在调拨申请单
                    boolean hasTransferPlay = QueryServiceHelper.exists("cas_transferapply", new QFilter[]{new QFilter("applyorg", "=", orgid)});
                    if(hasTransferPlay) {
                        return true;
                    }
                    // 初始化组织存在外币兑换单
                    boolean hasExchangeBill = QueryServiceHelper.exists("cas_exchangebill", new QFilter[]{qfilter});
                    if(hasExchangeBill) {
                        return true;
                    }
                    // 初始组织化存在银行日记账
                    boolean hasBankJournal = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{qfilter});
                    if(hasBankJournal) {
                        return true;
                    }
                    //初始化组织存在现金日记账
                    boolean hasCashJournal = QueryServiceHelper.exists("cas_cashjournal", new QFilter[]{qfilter});
                    if(hasCashJournal) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent e) {
        super.listRowDoubleClick(e);
        // The default open is cancelled in both branches. A double-click either shows the
        // setup-needed error or opens the initialization bill for the current row.
        if(!isInitSet()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先进行初始设置，之后再进行初始化操作。",
                    "CashMgtInitSetList_5",
                    "fi-cas-formplugin", new Object[0]));
            e.setCancel(true);
        }else {

            e.setCancel(true);
            // 立即标准初始设置
            this.showInitForm();
        }
    }

    private void showSetForm() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();

        // An empty selection opens nothing; this path is reached only after isSelectRows has
        // already passed.
        if(selectedRows.size() == 0) {
            return;
        }

        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            pks.add(row.getPrimaryKeyValue());
        }

        QFilter[] filters = new QFilter[]{new QFilter("id", "in", pks)};

        // org 、standardcurrency、periodtype、startperiod、exratetable
        String selectorStr = "id,org,standardcurrency,periodtype,startperiod,exratetable";
        DynamicObject[] infos = BusinessDataServiceHelper.load("cas_cashmgtinit", selectorStr, filters);

        // The dialog receives the org ids of all loaded records as one list, so a single setup
        // applies to every selected org.
        List<Long> orgPks = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            orgPks.add(info.getLong("org.id"));
        }

        //取最上面一条数据的币种和会计期间
        DynamicObject info = infos[0];
        Long id = info.getLong("id");

        // An unset reference becomes null, so a record that has not been set up opens the dialog
        // with that field empty.
        Long standardcurrency = info.getDynamicObject("standardcurrency") == null ? null
                : info.getDynamicObject("standardcurrency").getLong("id");
        Long periodtype = info.getDynamicObject("periodtype") == null ? null
                : info.getDynamicObject("periodtype").getLong("id");
        Long startperiod = info.getDynamicObject("startperiod") == null ? null
                : info.getDynamicObject("startperiod").getLong("id");
        Long exratetable = info.getDynamicObject("exratetable") == null ? null
                : info.getDynamicObject("exratetable").getLong("id");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_cashmgtinitset");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("org", orgPks);
        parameter.setCustomParam("standardcurrency", standardcurrency);
        parameter.setCustomParam("periodtype", periodtype);
        parameter.setCustomParam("startperiod", startperiod);
        parameter.setCustomParam("exratetable", exratetable);
        // The dialog is modal and closes back with refreshlist, so the list reloads after the
        // setup is saved.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // For opencashmgtinitform, a non-null returned map opens the initialization bill for its
        // org, and orgid stays null if the map holds no org. A null return only refreshes the
        // list.
        if ("opencashmgtinitform".equalsIgnoreCase(e.getActionId())) {
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap != null) {
                DynamicObject org = (DynamicObject) resultMap.get("org");
                Long orgid = null;
                if (org != null) {
                    orgid = org.getLong("id");
                }
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_cashmgtinit");
                parameter.setCustomParam("orgid", orgid);
                // The bill reuses the list form's own show type and opens in the tabap target,
                // matching how showInitForm opens it.
                ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.getOpenStyle().setShowType(showType);
                parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
                this.getView().showForm(parameter);
            } else {
                this.getView().invokeOperation("refresh");
            }
        } else if ("refreshlist".equalsIgnoreCase(e.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        final String operateKey = formOperate.getOperateKey();
        // After any single or batch finish or reverse-initialization operation, the list is
        // refreshed so the finished state shown matches what is stored.
        if ("antiinitbatch".equals(operateKey) || "finishinitbatch".equals(operateKey) ||
                "antiinit".equals(operateKey) || "finishinit".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showInitForm() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow initInfo = list.getCurrentSelectedRowInfo();
        // With no current row nothing opens. Only org.id is loaded to pass as the orgid parameter.
        if (initInfo != null) {
            DynamicObject info = BusinessDataServiceHelper.loadSingle(initInfo.getPrimaryKeyValue(), "cas_cashmgtinit",
                    "org.id");
            long orgid = info.getLong("org.id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("cas_cashmgtinit");
            parameter.setCustomParam("orgid", orgid);
            ShowType showType = this.getView().getFormShowParameter().getFormConfig().getShowType();
            parameter.getOpenStyle().setTargetKey("tabap");
            parameter.getOpenStyle().setShowType(showType);
            parameter.setCloseCallBack(new CloseCallBack(this, "refreshlist"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }

    }

    /**
     * 校验“现金管理初始化”结束初始化权限，是否有当前组织结束初始化的权限
     *
     * @return false-当前组织没有结束初始化的权限
     */
    private boolean checkFinishInitPerm() {
        // Every selected row's main org is checked with this form's app id, stopping at the first
        // org without permission. An empty selection leaves isOk true.
        boolean isOk = true;
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection initInfos = list.getSelectedRows();
        for (ListSelectedRow initInfo : initInfos) {
            if (initInfo != null) {
                // 后台校验是否有该组织结束初始化权限
                long orgid = initInfo.getMainOrgId();
                String appId = this.getView().getFormShowParameter().getAppId();
                isOk = PermissionHelper.checkCurrentUserPermission(appId, orgid, "cas_cashmgtinit", "4730fc9f000005ae");
                if (!isOk) {
                    break;
                }
            }
        }
        return isOk;
    }

    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Swapping in this provider makes the cleanup and insertion in doProcess part of every
        // list data load.
        args.setListDataProvider(new CashMgtInitSetDataProvider());
    }

    static class CashMgtInitSetDataProvider extends BeforeQueryListDataProvider {
        @Override
        public void doProcess() {
            CashMgtInitSetList.deleteNotBankOrg();
            // The orgs are the bank orgs the current user is authorized for on cas_cashmgtinit
            // under the given permission item id.
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), "cas_cashmgtinit", "47150e89000000ac");
            // Insertion is skipped when no authorized org is returned or when needInsert reports
            // it should not insert.
            if(orgIds != null && orgIds.size() > 0 && CashMgtInitSetList.needInsert()){
                Set<Long> existOrgIds = new HashSet(10);
                QFilter qFilter = new QFilter("org", "in", orgIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryAuthOrgCashMgtInit", "cas_cashmgtinit", "id,org.id", new QFilter[]{qFilter},null)){
                    while(ds.hasNext()) {
                        Row row = ds.next();
                        existOrgIds.add(row.getLong("org.id"));
                    }
                }
                if(existOrgIds.size() == 0){
                    CashMgtInitSetList.initSave(orgIds);
                } else {
                    //需要插入的组织
                    orgIds.removeIf(existOrgIds::contains);
                    CashMgtInitSetList.initSave(orgIds);
                }
            }
        }
    }

    /**
     * 如果是ERP租户，不需要自动插入数据
     */
    private static boolean needInsert(){
        // Automatic insertion is turned off when isErpTenant reports the login tenant as such.
        return !BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant());
    }

    private static void deleteNotBankOrg(){
        // Only unfinished records are considered, so a finished record is never deleted here.
        QFilter filter = new QFilter("isfinishinit","=","0");
        Set<Long> dels = new HashSet(10);
        List<Long> initOrgIds = new ArrayList(10);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryCashMgtInit", "cas_cashmgtinit", "id,org.id", new QFilter[]{filter},null)){
            while(ds.hasNext()) {
                Row row = ds.next();
                // Rows whose org id EmptyUtil reports as empty are collected by record id. All
                // other rows contribute their org id for the bank-org check.
                if(EmptyUtil.isEmpty(row.getLong("org.id"))){
                    dels.add(row.getLong("id"));
                }else{
                    initOrgIds.add(row.getLong("org.id"));
                }
            }
        }
        if(initOrgIds.size() > 0){
            // The org list is reduced to those whose fisbankroll is "0"; the records of exactly
            // these orgs are deleted.
            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{
                    new QFilter("id", "in", initOrgIds),new QFilter("fisbankroll", "=", "0")});
            if(orgs != null && orgs.size() > 0){
                List<Long> orgids = new ArrayList(orgs.size());
                for(Object org : orgs.keySet()){
                    // Map keys come back as Object, so each is turned into a Long through its
                    // string form.
                    orgids.add(Long.parseLong(String.valueOf(org)));
                }
                QFilter delFilter = new QFilter("org", "in", orgids);
                // The dels ids are added as an OR branch only inside this block, that is, only
                // when at least one non-bank org was found.
                if(dels.size() > 0){
                    delFilter.or(new QFilter("id","in",dels));
                }
                DeleteServiceHelper.delete("cas_cashmgtinit", new QFilter[]{delFilter});
                dels.clear();
            }
        }
        if(dels.size() > 0){
            DeleteServiceHelper.delete("cas_cashmgtinit", new QFilter[]{new QFilter("id","in",dels)});
        }
    }

    private static void initSave(List<Long> orgIds) {
        // A null or empty list saves nothing.
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_cashmgtinit");
        List<DynamicObject> unInitSetObjectList = new ArrayList<>(orgIds.size());
        for (int i = 0; i < orgIds.size(); i++) {
            long orgid = orgIds.get(i);
            // Each new record gets only its org, the creator, the creation time, isfinishinit "0"
            // and billstatus "A". Its four setup fields stay empty, so isInitSet is false for it
            // until the setup dialog fills them.
            DynamicObject initInfo = new DynamicObject(entityType);
            initInfo.set("org", orgid);
            initInfo.set("creator", Long.valueOf(RequestContext.get().getUserId()));
            initInfo.set("createtime", new Date());
            initInfo.set("isfinishinit", "0");
            initInfo.set("billstatus", "A");

            unInitSetObjectList.add(initInfo);
        }
        if (unInitSetObjectList != null && unInitSetObjectList.size() > 0) {
            // All new records are saved together in one call.
            SaveServiceHelper.save(unInitSetObjectList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 单据追踪
     */
    private void navigateRelationBills() {

        List<Tuple<String, List<Long>>> tuples = new ArrayList<>(2);
        // Only reset-initial-balance records linked to the selected orgs are gathered for
        // tracking. The tuple list is passed to showTrackParameter even when nothing was found.
        List<Long> orgIds = selectOrgIds();
        //cas_resetinitbalance
        List<Long> billIds = new ArrayList<>(orgIds.size());
        QFilter[] filter = new QFilter[]{
                new QFilter("org", "in", orgIds)
        };

        // Only the ids of cas_resetinitbalance records whose org is one of the selected orgs are
        // read.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(),
                "cas_resetinitbalance",
                "id",
                filter, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                billIds.add(row.getLong("id"));
            }
        }
        if (billIds.size() > 0) {
            tuples.add(new Tuple<>("cas_resetinitbalance", billIds));
        }

        CasBotpHelper.showTrackParameter(tuples, this.getView());
    }

    /**
     * 获取选中行的组织ID
     *
     * @return
     */
    private List<Long> selectOrgIds() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        List<Long> orgIds = new ArrayList<>(16);
        for (ListSelectedRow selectedRow : selectedRows) {
            // Org ids come from each list row's main org id. Two rows with the same org add that
            // id twice.
            Long orgId = selectedRow.getMainOrgId();
            orgIds.add(orgId);
        }
        return orgIds;
    }

}
