/*
 * Adds account-picker scoping, a claim-status pie chart and operation checks to the claim notice
 * list (cas_claimcenterbill). setFilter serializes the list filters into the page cache.
 * afterBindData shows loading placeholders and schedules an asynchronous client callback, and
 * clientCallBack rebuilds those filters to count notices per claim status and refresh the pie and
 * the waiting-for-confirmation label. The selected main organizations are kept in the page cache
 * as a comma-joined id string, so the bank account picker can be limited to them. Operation hooks
 * check selections before operations such as unclaimacc and open follow-up forms, and
 * closedCallBack and confirmCallBack resume the flow once those forms or prompts close.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterColumnSetFilterEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * @Description: 认领通知单列表页面插件
 */
public class ClaimNoticeListPlugin extends AbstractListPlugin {
    /**
     * Filters for the pie chart, rebuilt from the page cache in clientCallBack; when the cache is
     * empty the field keeps whatever it held before.
     */
    private List<QFilter> drawPieFilters;

    /**
     * Page cache key used as a one-shot flag: click sets it, and the next setFilter adds the
     * unconfirmed-notice condition and removes it, so only that single refresh is narrowed.
     */
    private static final String QUERYNOCONFIRM = "queryNoConfirm";
    /**
     * Page cache key holding the list filters as a JSON list of serialized QFilter strings,
     * written by setFilter and read back by clientCallBack.
     */
    private static final String QFILTER_CACHE_KEY = "_claimnoticelist_qf";

    /**
     * Slice colours for the pie, given out in map iteration order and reused cyclically, so a
     * tenth status would get the first colour again.
     */
    private static final String[] colors = {"#40A9FF", "#45DAD1", "#73D13D", "#FFC53D", "#FFA940", "#F57582", "#9F69E2", "#6682F5", "#F273B5"};
    /**
     * 待确认认领的认领状态，注意确认认领结果后，该单据的认领状态不会变化
     */
    private static final Set<String> WAIT_CONFIRM_CLAIM_STATUS = Stream.of(
            ClaimStatusEnum.CLAIMED.getValue(),
            ClaimStatusEnum.APPEAL.getValue(),
            ClaimStatusEnum.CHANGE.getValue()
    ).collect(Collectors.toSet());

    /**
     * Limits the filter container's bank account picker to non-virtual accounts usable by the
     * organizations cached in selectedOrgIdList. When none are cached it falls back to every
     * organization the user is permitted for on the claim notice entity. A user with
     * all-organization permission gets no extra filter here, and a user with no permitted
     * organization gets the always-false condition 1 != 1, so the picker shows nothing.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        String refEntityId = args.getRefEntityId();
        if (fieldName.startsWith("accountbank") && "bd_accountbanks".equals(refEntityId)) {
            String selectedOrgIdList = this.getPageCache().get("selectedOrgIdList");
            if (EmptyUtil.isNotEmpty(selectedOrgIdList)) {
                // The cached value is a comma-joined id list such as "100,200", which parses to
                // [100, 200]; a non-numeric part would throw NumberFormatException.
                String[] splits = selectedOrgIdList.split(",");
                List<Long> selectedOrgIdLongList = Arrays.stream(splits).map(o -> Long.parseLong(o.trim())).collect(Collectors.toList());
                QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(selectedOrgIdLongList);
                idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
                // Replaces the event's filters with the combined organization and non-virtual
                // condition instead of adding to them.
                args.setQfilters(Arrays.asList(idsFilter.toArray()));
            } else {

                String appid = this.getView().getFormShowParameter().getAppId();
                // The permission lookup uses the current user, the app of this view, the claim
                // notice entity and a fixed permission item.
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        appid, "cas_claimcenterbill", "47150e89000000ac");
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    return;
                }
                List<Long> orgIdList = hasPermOrgResult.getHasPermOrgs();
                if (orgIdList != null && orgIdList.size() > 0) {
                    QFilter idsFilter = AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList);
                    idsFilter.and(VisibleVirtualAcctHelper.notVirtualAcctQf());
                    args.setQfilters(Arrays.asList(idsFilter.toArray()));
                } else {
                    // Appends rather than replaces, so existing filters stay while the result is
                    // guaranteed to be empty.
                    args.getQfilters().add(new QFilter("1", "!=", 1));
                }
            }
        }

    }

    /**
     * Applies the same account scoping to the list's filter column on the bank account number, but
     * takes the organizations from the current common filter value for org.id instead of the
     * cache. The non-virtual condition is added first, so it still applies when the user has
     * all-organization permission and the method returns early.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        if (args.getFieldName().equals("accountbank.bankaccountnumber")) {
            FilterColumnSetFilterEvent fcSetFilterEvent = (FilterColumnSetFilterEvent) args;
            List<Object> orgIds = fcSetFilterEvent.getCommonFilterValue("org.id");

            QFilter idFilter = VisibleVirtualAcctHelper.notVirtualAcctQf();
            args.addCustomQFilter(idFilter);

            // An empty string in the first slot means no organization was chosen, so the
            // permission-based branch is used.
            if (orgIds != null && orgIds.size() > 0 && !"".equals(orgIds.get(0))) {
                List<Long> orgIdList = orgIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toList());
                args.addCustomQFilter(AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList));
            } else {
                String appid = this.getView().getFormShowParameter().getAppId();
                HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        appid, "cas_claimcenterbill", "47150e89000000ac");
                if (hasPermOrgResult.hasAllOrgPerm()) {
                    return;
                }
                List<Long> orgIdList = hasPermOrgResult.getHasPermOrgs();
                if (orgIdList != null && orgIdList.size() > 0) {
                    args.addCustomQFilter(AccountBankHelper.getUseAuthAccountBankFilterByOrg(orgIdList));
                } else {
                    args.addCustomQFilter(new QFilter("1", "!=", 1));
                }
            }
        }
    }

    /**
     * Makes both labels clickable; either one leads to the same unconfirmed-notice query in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("labelapa112", "confirmlable");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // The flag must be set before the refresh, because the refresh triggers setFilter, which
        // is where the flag is consumed.
        if (StringUtils.equals("labelapa112", key) || StringUtils.equals("confirmlable", key)){
            this.getPageCache().put(QUERYNOCONFIRM,"yes");
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * Every list query excludes notices whose merge status is MARFED. Once the final filter list
     * is known, it is serialized into the page cache so the asynchronous pie chart counts the same
     * rows the list shows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(new QFilter("mergestatus", "!=", MergeStatusEnum.MARFED.getValue()));
        //判断是否是查询未确认
        if (EmptyUtil.isNotEmpty(this.getPageCache().get(QUERYNOCONFIRM))){
            //查询条件：部分认领且确认金额不为0，或者状态为已认领、申诉中、变更中
            QFilter partConfirmFilter = new QFilter("claimstatus", "=", ClaimStatusEnum.PART.getValue()).and(new QFilter("confirmamount", "!=", 0));
            // These are the same conditions sumWaitConfirm counts for the label, so clicking the
            // label lists the kind of notices behind its number.
            QFilter filter = new QFilter("claimstatus", "in", new String[]{ClaimStatusEnum.CLAIMED.getValue(),
                    ClaimStatusEnum.APPEAL.getValue(),ClaimStatusEnum.CHANGE.getValue()}).or(partConfirmFilter);
            qFilters.add(filter);
            // Removing the flag here stops later refreshes, paging or searches from staying
            // narrowed.
            this.getPageCache().remove(QUERYNOCONFIRM);
        }
		// The page cache holds strings, so each filter is stored in serialized form, and
		// clientCallBack rebuilds it with fromSerializedString.
		List<String> qfStrList = new ArrayList<>(qFilters.size());
        qFilters.forEach((qFilter) -> {
            qfStrList.add(qFilter.toSerializedString());
        });
        this.getPageCache().put(QFILTER_CACHE_KEY, SerializationUtils.toJsonString(qfStrList));

    }

    /**
     * Swaps a panel with its loading placeholder. The control named "image" plus the module name
     * gets the loading gif and isVisible, and the module itself gets the opposite visibility; for
     * example setLoadingImage("flexpanelap1", true) shows imageflexpanelap1 and hides
     * flexpanelap1.
     */
    private void setLoadingImage(String moduleName, Boolean isVisible) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("vi", isVisible);
        metadata.put("imageKey", "/images/pc/other/xtfw_loading_32_32.gif");
        this.getView().updateControlMetadata("image" + moduleName, metadata);

        // A fresh map keeps the panel from also receiving the image key.
        metadata = new HashMap<>();
        metadata.put("vi", !isVisible);
        this.getView().updateControlMetadata(moduleName, metadata);
    }

    /**
     * Draws the claim-status pie and sets the waiting-for-confirmation count label. It does
     * nothing for an empty filter list, a missing pie or label control, or when both are hidden,
     * so no query runs for a chart nobody sees.
     */
    private void drawPieChart(List<QFilter> qFilters) {
        if (qFilters.isEmpty()) {
            return;
        }
        PieChart pieChart = this.getControl("piechartap");
        Label confirmlable = this.getControl("confirmlable");
        if (pieChart == null || confirmlable == null || (pieChart.isInvisible()&&confirmlable.isInvisible())) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        //饼状图的过滤条件都要配上按组织过滤的过滤条件
        QFilter mainOrgQF = billList.getMainOrgQFilter();
        List<QFilter> myQFilters = new ArrayList<>(qFilters.size()+2);
        // The list keeps its main organization filter apart from the other filters, so it is
        // prepended here; without it the pie would count notices from organizations not selected
        // in the list.
        if (mainOrgQF != null) {
            myQFilters.add(mainOrgQF);
        }
        myQFilters.addAll(qFilters);

        List<ItemValue> items = new ArrayList<>(10);
        int i = 0;
        //统计各认领状态的单据数量
        Map<String, Integer> claimStatusCountMap = this.countClaimStatus(myQFilters);
        for (Map.Entry<String, Integer> entry : claimStatusCountMap.entrySet()) {
            // Each map entry becomes one slice labelled with the status name and coloured by its
            // position, e.g. the second entry gets the second colour.
            items.add(new ItemValue(ClaimStatusEnum.getName(entry.getKey()), entry.getValue(), colors[i%colors.length]));
            i++;
        }

        // Clearing first stops slices from the previous refresh staying on the chart.
        pieChart.clearData();
        if (items.size() > 0) {
            pieChart.setShowTooltip(true);
            pieChart.setShowLegend(true);
            PieSeries series = pieChart.createPieSeries("piechartap");
            pieChart.setLegendPropValue("left","75%");
            pieChart.setLegendPropValue("top","15%");
            series.setData(items.toArray(new ItemValue[0]));
            series.setRadius("0%", "60%");
            series.setCenter("40%", "50%");
            //%1$ 可以按照索引(占位符位置)重复使用，占位符格式：%[argument_index$][flags][width][.precision]conversion
            //%1$s 引用 ResManager.loadKDString("笔", ...) 这个语言资源
            pieChart.addTooltip("formatter", String.format("{b0}: {c0}%1$s {d0}%%",ResManager.loadKDString("笔", "ClaimNoticeListPlugin_21",
                    "fi-cas-formplugin", new Object[0])));
            pieChart.setLegendPropValue("orient", "vertical");
            pieChart.setLegendPropValue("x", "right");

            //这里是在统计待确认的认领通知单数量
            myQFilters.add(new QFilter("claimstatus", "=", ClaimStatusEnum.PART.getValue())
                    .and(new QFilter("confirmamount", "!=", 0)));
            //统计各部分确认的认领通知单数量
            Map<String, Integer> partConfirmCountMap = this.countClaimStatus(myQFilters);
            // myQFilters was extended in place just above, so partConfirmCountMap only holds
            // partially claimed notices with a non-zero confirmed amount, and the first count had
            // to run before that add. For example, counts of CLAIMED 4, APPEAL 1 and WAIT 7, plus
            // 2 qualifying partial notices, give a label of 4 + 1 + 2 = 7.
            int sumClaim = this.sumWaitConfirm(claimStatusCountMap, partConfirmCountMap);
            confirmlable.setText(String.valueOf(sumClaim));
        } else {
            // With no rows the series still gets one zero-valued "no data" slice, and the label
            // shows 0.
            PieSeries series = pieChart.createPieSeries("piechartap");
            items.add(new ItemValue(ResManager.loadKDString("无数据", "ClaimNoticeListPlugin_25",
                    "fi-cas-formplugin", new Object[0]), BigDecimal.ZERO));
            series.setData(items.toArray(new ItemValue[0]));
            confirmlable.setText("0");
        }
        pieChart.refresh();
    }

    /**
     * 按认领状态统计数量
     * @param myQFilters
     * @return
     */
    protected Map<String, Integer> countClaimStatus(List<QFilter> myQFilters) {
        // Runs one grouped query over cas_claimcenterbill and returns a map from status value to
        // row count. Statuses with no rows are absent, and an empty result gives an empty map.
        // Try-with-resources closes both DataSets even if iteration throws.
        Map<String, Integer> claimStatusCountMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryPie",
                "cas_claimcenterbill", "claimstatus", myQFilters.toArray(new QFilter[0]), null);
             DataSet gds = ds.groupBy(new String[]{"claimstatus"}).count().finish()) {
            gds.forEach(r -> {
                Integer integer = claimStatusCountMap.put(r.getString("claimstatus"), r.getInteger("count"));
            });
        }
        return claimStatusCountMap;
    }

    /**
     * 计算待确认的认领通知单数量
     * @return
     */
    protected int sumWaitConfirm(Map<String, Integer> claimStatusCountMap, Map<String, Integer> partConfirmCountMap) {
        // Adds the claimed, appeal and change counts from the first map to the PART count from the
        // second; other keys are ignored, and null or empty maps contribute zero. The second map
        // must come from a query already limited to partially claimed notices with a non-zero
        // confirmed amount, because a plain PART count would include notices with nothing to
        // confirm.
        int sumClaim = 0;
        // 有几种不同状态的单据就会有几个键，如果饼图中没有一条数据将会不存在任何键
        if (claimStatusCountMap != null && !claimStatusCountMap.isEmpty()) {
            sumClaim += claimStatusCountMap.entrySet().stream()
                    .filter(entry -> WAIT_CONFIRM_CLAIM_STATUS.contains(entry.getKey())).mapToInt(Map.Entry::getValue).sum();
        }
        if (partConfirmCountMap != null && !partConfirmCountMap.isEmpty()) {
            sumClaim += partConfirmCountMap.entrySet().stream()
                    .filter(entry -> ClaimStatusEnum.PART.getValue().equals(entry.getKey()))
                    .mapToInt(Map.Entry::getValue).sum();
        }
        return sumClaim;
    }

    /**
     * Runs after the list binds data. It hides tabap, refreshes the cached organization ids from
     * the list's main organization filter, and turns on the loading placeholders before asking the
     * client for the callback that draws the chart.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, "tabap");
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            QFilter mainOrgFilter = billList.getMainOrgQFilter();
            if (mainOrgFilter != null) {
                Object value = mainOrgFilter.getValue();
                // Only a list-valued filter updates the cache, and empty ids are dropped, so [100,
                // "", 200] is stored as "100,200"; a non-list value leaves the previous cache
                // unchanged.
                if (value instanceof List) {
                    this.getPageCache().put("selectedOrgIdList", ((List<?>) value).stream().filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.joining(",")));
                }
            } else {
                // With no main organization filter the cache is cleared, which sends the account
                // picker to the permission-based fallback.
                this.getPageCache().put("selectedOrgIdList", "");
            }

            setLoadingImage("flexpanelap1", true);
            setLoadingImage("flexpanelap3", true);
            // The chart is drawn later in clientCallBack rather than here, so the list can render
            // before the counting queries run.
            this.setAsyncActionRefresh("flexpanelap4");
        }
    }

    /**
     * Asks the client to call back asynchronously, with a duration of 100, under the given name;
     * clientCallBack acts only on the name flexpanelap4.
     */
    void setAsyncActionRefresh(String moduleName) {
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>();
        param.put("name", moduleName);
        param.put("duration", 100);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * Handles the delayed callback. It restores the filters setFilter cached, draws the chart with
     * them, and only then hides both loading placeholders, so the placeholders stay up until the
     * chart and label hold fresh values.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("flexpanelap4".equals(name)) {
            String qfCache = this.getPageCache().get(QFILTER_CACHE_KEY);
            if (EmptyUtil.isNoEmpty(qfCache)) {
                List<String> qfStrList = SerializationUtils.fromJsonStringToList(qfCache, String.class);
                if (EmptyUtil.isNoEmpty(qfStrList)) {
                    drawPieFilters = qfStrList.stream().map(qfStr -> QFilter.fromSerializedString(qfStr)).collect(Collectors.toList());
                }
            }
            drawPieChart(drawPieFilters);
            setLoadingImage("flexpanelap3", false);
            setLoadingImage("flexpanelap1", false);
        }
    }

    /**
     * 单击“过滤容器”上的“查询”按钮时触发。
     *
     * @param args FilterContainerSearchClickArgs
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Keeps the selectedOrgIdList cache in step with the organization chosen on the filter
        // container. The whole Value list is read only when the FieldName list contains org.id;
        // without org.id the cache is left alone, and an empty first value clears it.
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        List<Object> selectedOrgIdList = new ArrayList<>();
        if (currentCommonFilter != null && currentCommonFilter.get("FieldName").contains("org.id")) {
            selectedOrgIdList = currentCommonFilter.get("Value");
            if (selectedOrgIdList != null && selectedOrgIdList.size() > 0 && !"".equals(selectedOrgIdList.get(0))) {
                this.getPageCache().put("selectedOrgIdList", String.join(",", selectedOrgIdList.stream().filter(EmptyUtil::isNoEmpty).map(Object::toString).collect(Collectors.toList())));
            } else {
                this.getPageCache().put("selectedOrgIdList", "");
            }
        }

    }


    /**
     * 单击按钮时触发
     *
     * @param evt ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles toolbar items. transpond and cancelnotice stop here when nothing is selected.
        // claimset opens the receipt/payment rule list only if at least one bank organization
        // authorized for cas_recpayrule also passes the rule's permission check for the current
        // user.
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        //操作没有选中任何记录
        if (("transpond".equals(operateKey) || "cancelnotice".equals(operateKey)) && EmptyUtil.isEmpty(selectids)) {
            return;
        }
        switch (operateKey) {
            case "claimset":
                //1. 当前用户是否有控制页面功能权限
                long userId = Long.parseLong(RequestContext.get().getUserId());

                //2. 当前用户是否有对应的组织(组织是动态的使用[生单/通知规则]所选组织对应的)
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, "cas_recpayrule", "47156aff000000ac");
                // The loop stops at the first organization that grants the permission; an empty
                // organization list leaves flag false, so the error is shown.
                Boolean flag = false;
                for (Long orgId : orgIds) {
                    boolean hasViewPerm = PermissionHelper.checkCurrentUserPermission(orgId,
                            "cas_recpayrule", "0QEEW5JO7058");
                    if (hasViewPerm) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有业务对象“认领中心”的“认领设置”操作的功能权限，可能是没有赋予当前“组织”的“生单/通知规则”权限项，请联系管理员。",
                                    "ClaimNoticeListPlugin_7",
                                    "fi-cas-formplugin",
                                    new Object[0]));
                    return;
                }
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_recpayrule");
                showPara.setCustomParam("flag", "claimNoticeBill");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showPara);
                break;
        }
    }

    /**
     * Opens any form modally with a close callback whose action id is the given button key, so
     * closedCallBack receives its result under that key.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * 打开用户列表
     */
    private void userCardAdd() {
        // Opens the user picker modally with multiple selection. Closing it with a selection
        // reaches closedCallBack under usercard_add, which forwards the selected notices to those
        // users.
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);
        para.setShowUsed(true);
        para.setShowTitle(false);
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this, "usercard_add"));
        this.getView().showForm(para);
    }

    /**
     * 打开认领加费用form页面
     */
    private void addFee(Object claimId) {
        // Opens cas_claimaddfee modally with the notice id as claimId; when that form returns
        // data, closedCallBack shows success and refreshes.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_claimaddfee");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("claimId", claimId);
        para.setCustomParams(customParams);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setShowTitle(true);
        para.setStatus(OperationStatus.ADDNEW);
        para.setCloseCallBack(new CloseCallBack(this, "claimaddfee"));
        this.getView().showForm(para);
    }

    /**
     * 页面关闭回调方法
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the action id of the closed form; each branch matches a close callback
        // registered elsewhere in this class.
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (actionId.equals("usercard_add") && e.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            Map<Object, String> userIdNames = new HashMap<>();
            if (!EmptyUtil.isEmpty(returnData)) {
                // Maps user primary key to name; if the same user appears twice, the later name is
                // kept instead of throwing on the duplicate key.
                userIdNames = returnData.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getName, (e1, e2) -> e2));
            }
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // Reads the current list selection, so the notices forwarded are the ones selected
            // when the picker closed.
            Object[] selectids = selectedRows.getPrimaryKeyValues();
            CommonOperationHandler.transpond(userIdNames, selectids);
        } else if (StringUtils.equals(actionId, "cas_unclaimtoaccount")) {
            // Data returned by cas_recbizinfo is passed as JSON in the operation variable
            // returnDataByOpHand to unclaimpost on the selected notices; empty return data runs
            // nothing.
            Map returnData = (HashMap) e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                OperateOption operateOption = OperateOption.create();
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                //传递参数给操作
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("unclaimpost",
                        "cas_claimcenterbill", selectedPks, operateOption);
                // Failures open the multi-result dialog. The list refreshes in both cases, so
                // partly processed notices show their new state.
                if (!operationResult.isSuccess()) {
                    this.showOperationResultMulti(operationResult, ResManager.loadKDString("未认领入账", "ClaimNoticeListPlugin_19", "fi-cas-formplugin", new Object[0]));
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClaimNoticeListPlugin_2", "fi-cas-formplugin", new Object[0]));
                }
                getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(actionId, "claimaddfee") && e.getReturnData() != null) {
            //认领加费用成功，刷新
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ClaimNoticeListPlugin_2", "fi-cas-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
        }

    }

    /**
     * Checks list operations before they run. cancelaccount, cancelclaim and addfee are cancelled
     * unless exactly one row is selected. unclaimacc goes through a chain of checks and then opens
     * the receipt business info form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        int rowLen = listSelectedData.getPrimaryKeyValues().length;
        switch (operateKey) {
            // 【取消 收款认领】、【撤销 收款认领记录】按钮，不支持批量操作
            case "cancelaccount":
            case "cancelclaim":
                if (rowLen != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请重新选择数据，不支持批量操作。", "ReceivingBillList_5",
                            "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "addfee":
                if (rowLen != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ClaimNoticeListPlugin_5",
                            "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case "unclaimacc":
                // For unclaimacc, the permission item comes from the operation metadata, and the
                // user needs at least one bank organization authorized with it.
                List<Object> selectedRows = listSelectedData.stream().
                        map(data -> data.getPrimaryKeyValue()).collect(Collectors.toList());
                String operKeyName = ResManager.loadKDString("未认领入账", "ClaimNoticeListPlugin_19", "fi-cas-formplugin", new Object[0]);
                Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cas_claimcenterbill", "unclaimacc");
                Object permission = operateMetaMap.get("permission");
                List<Long> orgIdList = OrgHelper.getAuthorizedBankOrgId(Long.parseLong(RequestContext.get().getUserId()),
                        "cas_claimcenterbill", permission + "");
                if(orgIdList.size() == 0){
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的权限！", "ClaimNoticeListPlugin_20",
                            "fi-cas-formplugin", new Object[0]), operKeyName));
                    return;
                }
                if (EmptyUtil.isEmpty(selectedRows)) {
                    return;
                }

                // Loads the full notices so payment amount, claim status, merge status and the
                // isunclaim flag can be checked.
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_claimcenterbill");
                DynamicObject[] claimNotices = BusinessDataServiceHelper.load(selectedRows.toArray(), type);
                ArrayList<String> billnoList = new ArrayList<>();
                ArrayList<String> mergeList = new ArrayList<>();
                int size = 0;
                for (DynamicObject claimNotice : claimNotices) {
                    // 付款金额不为0的认领通知单不支持【未认领入账】操作
                    BigDecimal payAmount = claimNotice.getBigDecimal("payamount");
                    // The first notice with a non-zero payment amount ends the check with a tip
                    // naming its bill number.
                    if(payAmount.compareTo(BigDecimal.ZERO) != 0){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("认领通知单编号 %s 付款业务不支持未认领入账，请通过认领后确认认领结果入账。", "ClaimNoticeListPlugin_22", "fi-cas-formplugin", new Object[0]),
                                claimNotice.getString("billno")));
                        return;
                    }
                    // size counts notices already entered as unclaimed. Waiting or partially
                    // claimed notices are counted whatever their merge status. Other notices are
                    // listed as wrong status and counted only if unmerged, but the status list
                    // stops the check before size is used.
                    Boolean myFlag = false;
                    String claimStatus = claimNotice.getString("claimstatus");
                    if (ClaimStatusEnum.WAIT.getValue().equals(claimStatus) || ClaimStatusEnum.PART.getValue().equals(claimStatus)) {
                        myFlag = true;
                        if (claimNotice.getBoolean("isunclaim")) {
                            size++;
                        }
                    } else {
                        billnoList.add(claimNotice.getString("billno"));
                    }
                    // 【未合并】的认领通知单才能进行【未认领入账】操作
                    if(!StringUtils.equals(MergeStatusEnum.UNMARGE.getValue(), claimNotice.getString("mergestatus"))){
                        mergeList.add(claimNotice.getString("billno"));
                        // continue skips the second counting branch for merged notices.
                        continue;
                    }
                    if(!myFlag && claimNotice.getBoolean("isunclaim")){
                        size++;
                    }
                }

                // Wrong status is reported before merge status, and each message joins all
                // offending bill numbers with commas, such as "A001,A002".
                if (!billnoList.isEmpty()) {
                    String msg = billnoList.stream().reduce((a, b) -> a + ',' + b).orElse("");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("收款认领通知单编号 %s 不是待认领和部分认领状态，只有“待认领、部分认领”状态的单据才能进行未认领入账操作。",
                            "ClaimNoticeListPlugin_24", "fi-cas-formplugin", new Object[0]), msg));
                    return;
                }
                if(!mergeList.isEmpty()){
                    String msg = mergeList.stream().reduce((a, b) -> a + ',' + b).orElse("");
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("收款认领通知单编号 %s 不是未合并状态，只有“未合并”状态的单据才能进行未认领入账操作。",
                            "ClaimNoticeListPlugin_23", "fi-cas-formplugin", new Object[0]), msg));
                    return;
                }

                // Example: three selected notices that are all waiting and already flagged
                // isunclaim give size 3, so the user is told they were all processed already; 2 of
                // 3 flagged passes.
                if (claimNotices.length == size) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据都是已经未认领入账的,请勿重复操作。", "ClaimNoticeListPlugin_18",
                            "fi-cas-formplugin", new Object[0]));
                    return;
                }

                List<Long> orgList = Arrays.stream(claimNotices).map(o -> o.getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
                // Reads claimpartconfirm once for all distinct organizations in the selection,
                // keyed by organization id as a string, which is how the filter below looks it up.
                Map<String, Object> claimPartConfirmParamMap = SystemParameterHelper.getSystemParamsByOrgIds(orgList, "claimpartconfirm");

                OperateOption option = operate.getOption();
                // The prompt is skipped when confirmCallBack re-invoked the operation with
                // confirmVerify set to 1, or when the user earlier chose to continue without
                // further reminders, which stores 1 in the page cache.
                boolean verifyFlag = StringUtils.equals(option.getVariableValue("confirmVerify", "0"), "1") || StringUtils.equals(this.getPageCache().get("confirmVerify"), "1");
                if (!verifyFlag) {

                    // Notices that trigger the prompt are receipt notices whose organization
                    // enables claimpartconfirm and whose confirmed amount is greater than zero.
                    List<Object> confirmClaimNoticeIds = Arrays.stream(claimNotices)
                            .filter(claimNotice -> StringUtils.equals(claimNotice.getString("businesstype"), BusinessTypeEnum.REC.getValue()))
                            .filter(claimNotice -> SystemParameterHelper.getBoolean(claimPartConfirmParamMap.get(claimNotice.getDynamicObject("org").getLong("id") + "")))
                            .filter(claimNotice -> EmptyUtil.isNoEmpty(claimNotice.getBigDecimal("confirmamount")) && BigDecimal.ZERO.compareTo(claimNotice.getBigDecimal("confirmamount")) < 0)
                            .map(DataEntityBase::getPkValue).collect(Collectors.toList());

                    if (EmptyUtil.isNoEmpty(confirmClaimNoticeIds)) {
                        String msg = ResManager.loadKDString("认领通知单存在可确认金额，未认领入账后会同步确认已审核未确认的认领处理单，请确认是否继续。",
                                "ClaimNoticeListPlugin_30", "fi-cas-formplugin", new Object[0]);
                        // The map keys pick which buttons get the continue,
                        // continue-without-reminder and cancel labels. The current run is
                        // cancelled, so the operation only proceeds if confirmCallBack invokes
                        // unclaimacc again.
                        Map<Integer, String> btnNameMaps = new HashMap<>(8);
                        btnNameMaps.put(6, ResManager.loadKDString("继续", "ClaimNoticeListPlugin_27", "fi-cas-formplugin", new Object[0]));
                        btnNameMaps.put(7, ResManager.loadKDString("不再提醒并继续", "ClaimNoticeListPlugin_28", "fi-cas-formplugin", new Object[0]));
                        btnNameMaps.put(8, ResManager.loadKDString("取消", "ClaimNoticeListPlugin_29", "fi-cas-formplugin", new Object[0]));
                        this.getView().showConfirm(msg, new ArrayList<>(), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                                new ConfirmCallBackListener("unclaimacc", this), btnNameMaps);
                        args.setCancel(true);
                        return;
                    }
                }

                DynamicObjectCollection transDetails = QueryServiceHelper.query("cas_claimcenterbill",
                        "org", new QFilter[]{new QFilter("id", "in", selectedRows)});
                // recorg is passed only when all selected notices belong to one organization; a
                // selection spanning two organizations passes null.
                List<Long> companyIds = transDetails.stream().map(t -> t.getLong("org")).distinct().collect(Collectors.toList());
                Long companyId = null;
                if (companyIds.size() == 1) {
                    companyId = companyIds.get(0);
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setCustomParam("recorg", companyId);
                //cas_recbizinfo参数选择区分收款单接口
                fsp.setCustomParam("receredway", "claim");
                // The call parameter and the close callback both use cas_unclaimtoaccount, so
                // closedCallBack can run unclaimpost with the data this form returns.
                fsp.setCustomParam("call", "cas_unclaimtoaccount");
                fsp.setFormId("cas_recbizinfo");
                CloseCallBack callBack = new CloseCallBack(this, "cas_unclaimtoaccount");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
                break;
            default:
                break;
        }


    }

    /**
     * Opens a notice in a new main tab with the confirmclaim custom parameter set.
     */
    public void showBillForm(String formId, Object pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(pkId);
        billShowParameter.setFormId(formId);
        billShowParameter.setCustomParam("confirmclaim", "confirmclaim");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Follows up successful operations. It refreshes after claim, cancel and unclaim operations,
     * opens the user picker after transpond, opens the add-fee form after addfee, and handles
     * confirmclaim and the tracking operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        switch (operateKey) {
            case "claimaccount":
            case "cancelunclaim":
            case "cancelaccount":
            case "cancelclaim":
            case "cancelnotice":
                // 取消 操作成功后，重新加载数据
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "transpond":
                //打开userListForm
                if (result.isSuccess()) {
                    userCardAdd();
                }
                break;
            case "addfee":
                if (result.isSuccess()) {
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // beforeDoOperation limits addfee to one selected row, so the first success id
                    // is the only one.
                    addFee(successPkIds.get(0));
                }
                break;
            case "confirmclaim":
                if (result.isSuccess()) {
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // More than one confirmed notice is handed to claimaccount. A single notice is
                    // reloaded to decide between opening it and explaining why it cannot be
                    // confirmed.
                    if (successPkIds.size() != 1) {
                        getView().invokeOperation("claimaccount");
                    } else {
                        DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle(successPkIds.get(0), "cas_claimcenterbill");
                        String claimstatus = noticeBill.getString("claimstatus");
                        // Waiting and SURE notices get a tip instead of the bill. The two tip
                        // texts differ only in naming claim notices in general or receipt claim
                        // notices, chosen by claimpartconfirm for the notice's organization
                        // together with the receipt business type.
                        if (!ClaimStatusEnum.WAIT.getValue().equals(claimstatus) && !ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                            showBillForm("cas_claimcenterbill", successPkIds.get(0));
                        } else {
                            boolean claimPartConfirm = SystemParameterHelper.getParameterBoolean(noticeBill.getDynamicObject("org").getLong("id"), "claimpartconfirm");
                            if (claimPartConfirm && StringUtils.equals(noticeBill.getString("businesstype"), BusinessTypeEnum.REC.getValue())) {
                                this.getView().showTipNotification(ResManager.loadKDString("只有认领通知单认领状态为“部分认领”、“已认领”、“申诉中”或“变更中”的才可确认认领结果。",
                                        "ClaimNoticeListPlugin_32", "fi-cas-formplugin", new Object[0]));
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("只有收款认领通知单认领状态为“部分认领”、“已认领”、“申诉中”或“变更中”的才可确认认领结果。",
                                        "ClaimNoticeListPlugin_13", "fi-cas-formplugin", new Object[0]));
                            }
                        }
                    }
                }
                break;
            // A successful mytrackdownrec hands over to the standard trackdown operation.
            case "mytrackdownrec":
                if (result.isSuccess()) {
                    getView().invokeOperation("trackdown");
                }
                break;
            case "mytrackdown":
                if (!result.isSuccess()) {
                    break;
                }
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ClaimNoticeListPlugin_5",
                            "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Object primaryKeyValue = successPkIds.get(0);
                DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
                // Claim bills link to a notice through claimno equal to the notice's bill number.
                // No match shows a tip, one match opens that bill, and several open the claim bill
                // list filtered to them.
                QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
                DynamicObjectCollection ids = QueryServiceHelper.query("cas_claimbill", "id", new QFilter[]{qFilter});
                if (EmptyUtil.isEmpty(ids)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联的认领单。",
                            "ClaimNoticeListPlugin_8", "fi-cas-formplugin", new Object[0]));
                } else {
                    if (ids.size() == 1) {
                        //转到认领单界面
                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(ids.get(0).getLong("id"));
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    } else {
                        //转到认领管理列表界面
                        ListShowParameter showParameter = new ListShowParameter();
                        showParameter.setBillFormId("cas_claimbill");
                        //跟查后，还有按钮权限
                        showParameter.setCustomParam("hasright", "yes");
                        showParameter.setCustomParam("claimno", claimNoticeBill.getString("billno"));
                        List<QFilter> qFilters = new ArrayList<>();
                        qFilters.add(qFilter);
                        showParameter.getListFilterParameter().setQFilters(qFilters);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(showParameter);
                    }
                }
                break;
        }
    }

    /**
     * Shows bos_operationresult modally for an operation that did not fully succeed. The full
     * result is serialized into the page cache under operationresult with complex properties
     * included. The title counts totals: 5 bills with 3 successes read 5, 3 and 2 failed.
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>();
        // Bill numbers are passed only when something succeeded and the result carries bill
        // numbers.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty() && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        //成功列表

        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);

        int successCount = operationResult.getSuccessPkIds().size();
        String title = String.format(ResManager.loadKDString("共%1$s张单据，其中成功%2$s张，失败%3$s张。",
                "RecWorkbenchPlugin_25", "fi-cas-formplugin", new Object[0]),
                operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount);
        parameters.setCustomParam("title", title);

        StringBuilder buf = new StringBuilder();

        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();

        // Shows at most the first five error messages, each followed by a line break; hasMore
        // tells the dialog when more than five exist.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }

        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);

    }

    /**
     * Builds an error-level entry carrying one primary key and the given message.
     */
    public OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }

    /**
     * Resumes unclaimacc after the prompt shown in beforeDoOperation. Yes and No both invoke it
     * again with confirmVerify set to 1, so the prompt is skipped for that run. No also stores the
     * flag in the page cache, so later runs on this page skip it too, and any other answer does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult res = event.getResult();
        IFormView view = this.getView();
        switch (callBackId) {
            case "unclaimacc":
                if (MessageBoxResult.Yes.equals(res) || MessageBoxResult.No.equals(res)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("confirmVerify", "1");
                    if (MessageBoxResult.No.equals(res)) {
                        // 不再提醒继续
                        this.getPageCache().put("confirmVerify", "1");
                    }
                    view.invokeOperation("unclaimacc", option);
                }
                break;
            default:
                break;
        }
    }
}
