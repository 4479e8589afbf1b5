/*
 * Drives the list page of agent-payment bills (entity cas_agentpaybill): it blanks encrypted
 * amounts as rows are packaged, clears default filters when the list is opened for business
 * tracking, and checks toolbar actions such as pay, cancel pay, void, refund, failed-payment
 * retry, submit and payee-info change before and after they run. Most flows take two steps. A
 * check opens a confirm box or a modal form tagged with a callback key. Later, confirmCallBack or
 * closedCallBack reads that key and invokes the real operation, often with an OperateOption
 * carrying the user's answer. Every action works on the current selection of the billlistap list
 * control, and the page cache carries the toolbar item key into beforeShowBill.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.business.opservice.impl.AgentPayPayImpl;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.enums.SysParamCs1050Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.formplugin.helper.WarningMsgHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPluginHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.PluginSignHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能：代付单单据列表Plugin
 */
public class AgentPayBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {
    /**
     * Used only to log the entry ids that the entry-chooser form returns to changeChg.
     */
    private static final Log logger = LogFactory.getLog(AgentPayBillList.class);

    /**
     * 退票回调
     */
    private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";

    /**
     * Serves both as the confirm-box callback id and as the option variable name.
     * beforeDoOperation lets the invalid operation through only when its option already carries
     * this variable.
     */
    private static final String KEY_CANCELLATION = "cancellation";
    /**
     * 异币种付款回调
     **/
    private final static String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";

    /**
     * 确定变更方式后的操作
     **/
    private final static String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    /**
     * 选择代发单收款信息变更的分录
     **/
    private final static String KEY_CHOOSEENTRY_CALLBACK = "KEY_CHOOSEENTRY_CALLBACK";
    /**
     * 列表确定付款日期
     */
    private final static String KEY_CONFIRM_DATE_CALLBACK_LIST = "KEY_CONFIRM_DATE_CALLBACK_LIST";

    /**
     * Runs per list cell after the base class fills the row. When the row's entity declares
     * isencryption and the flag is true, the refund, matched and unmatched entry amounts are set
     * to null so those columns show blank. Each field is checked with containsProperty first,
     * because a row only holds the properties the list loaded.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        //解析列数据并作脱敏处理
        if (e.getSource() instanceof ColumnDesc) {
            DynamicObject rowData = e.getRowData();
            DataEntityPropertyCollection properties = (DataEntityPropertyCollection) rowData.getDataEntityType().getProperties();
            //存在加密标识时隐藏金额
            if (properties.containsKey("isencryption")) {
                Boolean encryption = rowData.getBoolean("isencryption");
                if (rowData.containsProperty("entry.e_refundamt") && encryption) {
                    rowData.set("entry.e_refundamt", null);
                }
                if (rowData.containsProperty("entry.entrymatchamount") && encryption) {
                    rowData.set("entry.entrymatchamount", null);
                }
                if (rowData.containsProperty("entry.entryunmatchamount") && encryption) {
                    rowData.set("entry.entryunmatchamount", null);
                }
            }
        }
    }


    /**
     * When CasPluginHelper.isTrack reports a tracking view, the organisation, bill-status and
     * business-date common filters lose their defaults. The tracked bills are then not narrowed by
     * the usual default scope.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //如果是业务跟踪查询界面，直接改掉过滤条件
        if (CasPluginHelper.isTrack(getView().getFormShowParameter())) {
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                } else if ("billstatus".equals(filterColumn.getFieldName())) {
                    // Bill status takes a multi-value default, so it is cleared with a one-element
                    // array holding an empty string rather than with setDefaultValue.
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }

    /**
     * 工具拦新增
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both fee and salary trigger the same new operation. The clicked key is stored in the
        // page cache first, because beforeShowBill reads it back as the billtype custom parameter
        // of the new bill form.
        if ("fee".equals(itemKey)
                || "salary".equals(itemKey)) {
            getPageCache().put("itemclickkey", itemKey);
            getView().invokeOperation("new");
        } else if ("tblbeforesubmit".equalsIgnoreCase(itemKey)) {
            beforeSubmit();
        } else if ("tblcanclepay".equalsIgnoreCase(itemKey)) {// 列表上支持多单取消付款
            cancelPay();
        }
    }

    /**
     * 取消付款
     */
    private void cancelPay() {
        // Loads the selected bills and counts those whose isvoucher flag is set. With none,
        // cancelpay runs at once. Otherwise a yes/no confirm tagged CONFIRM_CANCELPAY_CALLBACK
        // defers the operation to confirmCallBack.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PaymentBillList_0",
                    "fi-cas-formplugin", new Object[0]));
        } else {
            // 判断是否已生成凭证
            List<Long> paymentBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                // The cast assumes the list's primary keys are Long values.
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billno,isvoucher,billstatus", new QFilter[]{payPidFilter});
            List<DynamicObject> bills = new LinkedList<>();
            for (DynamicObject payobj : payobjs) {
                bills.add(payobj);
            }
            StringBuffer sb = new StringBuffer();
            int flag = 0;
            for (DynamicObject obj : bills) {
                if (obj.getBoolean("isvoucher")) {
                    flag++;
                    String billno = obj.getString("billno");
                    sb.append(String.format(ResManager
                            .loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17",
                                    "fi-cas-formplugin", new Object[0]), billno));
                }
            }
            // With exactly one vouchered bill, its message becomes the confirm text: the buffer's
            // final character is cut off and the question is appended to the same line. With two
            // or more, for example three, the count 3 goes into the title and the per-bill lines
            // go into the detail area.
            if (flag == 1) {
                this.getView().showConfirm(
                        new StringBuilder(sb.substring(0, sb.length() - 1)).append("，").append(
                                ResManager.loadKDString("是否继续取消付款？", "PaymentBillList_18",
                                        "fi-cas-formplugin", new Object[0])).toString(),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else if (flag > 0) {
                this.getView().showConfirm(String.format(
                        ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19",
                                "fi-cas-formplugin", new Object[0]),
                        Integer.valueOf(flag)), sb.toString(), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            } else {
                this.getView().invokeOperation("cancelpay");
            }
        }
    }

    /**
     * An empty selection only shows a tip. Otherwise beforesubmit is invoked; beforeDoOperation
     * marks it with showwarnmsg and afterDoOperation decides whether submit follows.
     */
    private void beforeSubmit() {
        BillList billList = (BillList) getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "AgentPayBillList_1", "fi-cas-formplugin", new Object[0]));
        } else {
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * Vets an operation before it runs and may cancel it through args. Refund, void and retry are
     * limited to a single bill. Void needs a prior confirmation, retry leaves a cache marker, and
     * submit first prunes empty entries from the selected bills. Tracking up skips bills sourced
     * from salary-payment bills.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The refund flow later opens a reason form for selectedRows.get(0) only, which is why
        // more than one selected bill cancels the operation here.
        if ("chargeback".equals(key)) {// 退票
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。",
                        "AgentPayBillList_5", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }

        } else if ("invalid".equals(key)) {// 作废
            // tryGetVariableValue returns true only when the option carries the cancellation
            // variable, and in this class only confirmCallBack sets it, after a Yes. A first click
            // therefore always cancels the operation. It then either rejects a multi-row selection
            // or opens the OK/Cancel confirm, whose answer re-invokes invalid with the variable
            // set.
            boolean result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject<String>());
            if (!result) {
                BillList list = (BillList) this.getView().getControl("billlistap");
                Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
                args.cancel = true;
                if (selectedRowPks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。",
                            "AgentPayBillList_6", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("作废选中记录后，将无法恢复。是否继续？",
                        "AgentPayBillList_7", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CANCELLATION, this));
                return;
            }

        } else if ("repay".equals(key)) {//失败重付
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。",
                        "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
                return;
            }
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedRowPks[0], "cas_agentpaybill");
            if ("er_dailyreimbursebill".equals(agentBill.getString("sourcebilltype"))) {
                DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
                if (CasHelper.isNotEmpty(entry) && entry.size() > 0) {
                    DynamicObject object = entry.get(0);
                    String repayId = String.format("cas_agentpaybill_repay_%s", object.getString("sourcebillid"));
                    IAppCache appCache = AppCache.get("fi.cas.app.cache");
                    appCache.put(repayId, "true");
                }
            }
        } else if ("matchdetail".equals(key)) {//根据明细行批量手工匹配
            // ManualMatchHelper.verifySameOrg receives args so it can cancel the operation itself
            // when the selected bills fail its organisation check.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ManualMatchHelper.verifySameOrg(list.getSelectedRows(), "cas_agentpaybill", getView(), args);
        }
        // Independent of the chain above. Setting showwarnmsg to true on the beforesubmit option
        // goes with afterDoOperation, which separates warning-level results from other failures
        // for that operation.
        if ("beforesubmit".equals(key)) {
            op.getOption().setVariableValue("showwarnmsg", "true");
        } else if ("submit".equals(key)) {
            //工作流提交删除分录中忽略的分录并提交
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks != null && selectedRowPks.length > 0) {
                DynamicObject[] agentBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
                List<DynamicObject> updateBills = new ArrayList<>(agentBills.length);
                for (DynamicObject agentBill : agentBills) {
                    boolean isRemove = false;
                    if (agentBill.getBoolean("isencryption")) {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = iterator.next();
                            if (CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {
                                // Removal goes through the iterator so the loop can keep walking
                                // the same entry collection.
                                iterator.remove();
                                isRemove = true;
                            }
                        }
                    } else {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = iterator.next();
                            if (CasHelper.isEmpty(object.get("e_amount")) && CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {
                                iterator.remove();
                                isRemove = true;
                            }
                        }
                    }
                    // Only bills that actually lost entries are collected, so untouched bills are
                    // not saved again.
                    if (isRemove) {
                        updateBills.add(agentBill);
                    }
                }
                if (updateBills.size() > 0) {
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[]{}));
                }
            }
        } else if (StringUtils.equals(key, "trackup")) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectedIds = list.getSelectedRows().getPrimaryKeyValues();
            DynamicObjectCollection agentBillList = QueryServiceHelper.query("cas_agentpaybill", "id,sourcebilltype,isrepay",
                    new QFilter[]{new QFilter("id", "in", Arrays.stream(selectedIds).collect(Collectors.toSet()))});
            Set<Long> hsasSourceAgentBillIdSet = agentBillList.stream()
                    .filter(agentBill -> !agentBill.getBoolean("isrepay") && StringUtils.equals(agentBill.getString("sourcebilltype"), "hsas_agencypaybill"))
                    .map(agentBill -> agentBill.getLong("id")).collect(Collectors.toSet());
            // Keys are compared through their string form parsed to long, so the match holds
            // whatever numeric type the list row holds.
            list.getSelectedRows().removeIf(selectRow -> hsasSourceAgentBillIdSet.contains(Long.parseLong(selectRow.getPrimaryKeyValue().toString())));
            if (list.getSelectedRows().getPrimaryKeyValues().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("源单为薪资代发单，不允许联查。",
                        "CAS-E-553380", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 打开 选择分录按钮
     *
     * @param billFormId,单据标识
     */
    private void openChooseEntryModel(String billFormId) {
        // Opens the 700 by 400 modal entry chooser for the first selected bill, passing the bill
        // form id and the bill id. Its result returns under KEY_CHOOSEENTRY_CALLBACK to changeChg,
        // which then opens the change-mode selection for the chosen entries.
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long chooseBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("billFormId", billFormId);
        showParameter.setCustomParam("chooseBillId", chooseBillId);
        showParameter.setFormId("cas_chooseagententry");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHOOSEENTRY_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开收款信息变更单
     *
     * @param sourceAction
     */
    private void payInfoChg(String sourceType, String sourceAction, String openView, String changeCause, List<Object> selectEntryRows) {
        // Opens the change bill named by openView in a new main tab in add-new status. It passes
        // the first selected bill's id, the source entity, the action, the cause and the chosen
        // entry ids. No close callback is set, so nothing returns to this list.
        BillShowParameter showParameter = new BillShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("changeCause", changeCause);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setFormId(openView);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 选择变更方式
     *
     * @param sourceType
     * @param sourceAction
     * @param openView
     * @param selectEntryRows
     * @param selectEntrySourceId
     */
    private void openChangeChg(String sourceType, String sourceAction, String openView, Set<Object> selectEntryRows, Set<Object> selectEntrySourceId) {
        // Opens the 700 by 400 modal change-mode selection for the first selected bill. changeChg
        // reads btnGroup, changeCause, selectEntryRows, sourceAction and openView from its return
        // data under KEY_CHANGECHG_CALLBACK.
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setCustomParam("selectEntrySourceId", selectEntrySourceId);
        showParameter.setCustomParam("openView", openView);
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        this.getView().showForm(showParameter);

    }

    /**
     * 判断是否单分录
     *
     * @return
     */
    private boolean isOnlyOneEntryNums(String billType) {
        // Loads the first selected bill and returns true only when its entry collection has
        // exactly one row. A bill with no entries or several entries returns false, which sends
        // recpushchg to the entry chooser.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedIds[0], MetadataServiceHelper.getDataEntityType(billType));
        DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
        if (entry.size() != 1) {
            return false;
        }
        return true;
    }
    /**
     * Runs before pay and commitbe clicks reach their operations. Cancelling evt stops the
     * standard operation, while leaving it uncancelled lets the operation run as usual.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();

        if ("pay".equals(opKey)) {
            // True when any selected bill's organisation has the pay-date choice in cs1050. The
            // click is then cancelled and the pay-date modal opens with isList set. Its close
            // callback resumes through payConfirm with a paydateByHand option.
            boolean show = showForm(selectRows);
            getPageCache().remove("paydateByHand");
            if (show) {
                checkBatchDiffPay(selectRows);
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentpaybill_paydate");
                para.setCloseCallBack(new CloseCallBack(this, KEY_CONFIRM_DATE_CALLBACK_LIST));
                para.getOpenStyle().setShowType(ShowType.Modal);
                para.setCustomParam("isList", true);
                getView().showForm(para);
                evt.setCancel(true);
                return;
            }
            // On this path payConfirm gets a null option. It either opens the different-currency
            // dialog and cancels the click, or invokes nothing, so the pay operation bound to the
            // button runs normally.
            pay(evt, selectRows);
        }

        // Only with a non-empty selection. If AgentPayBillHelper.isNonBeiChannel reports true for
        // the selected keys, the click is cancelled. Otherwise PluginSignHelper.signOperate takes
        // over, and its signing result is handled by signCallback.
        if ("commitbe".equals(opKey) && (selectRows.size() > 0)) {
            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            if (AgentPayBillHelper.isNonBeiChannel(selectedRowPks, getView())) {
                evt.setCancel(true);
                return;
            }
            PluginSignHelper.signOperate(evt,
                    this, selectedRowPks,
                    getView(),
                    "cas_agentpaybill", true);
        }
    }

    /**
     * Throws KDBizException on an empty selection, which aborts the click with the message. It
     * loads the selected bills, collects their distinct organisation ids and fetches each one's
     * cs1050 value. Each value is a comma-separated list; null or empty values are skipped, and
     * the loop stops at the first list containing the PAYDATE value. With no organisation
     * configured, the result is false.
     */
    private boolean showForm(ListSelectedRowCollection selectRows) {
        if (selectRows.size() <= 0) {
            throw new KDBizException(ResManager
                    .loadKDString("请选择要执行的数据。", "AgentPayBillList_1",
                            "fi-cas-formplugin", new Object[0]));
        }
        String billFormId = ((ListView) getView()).getEntityTypeId();
        Object[] selectedIds = selectRows.getPrimaryKeyValues();
        Map<Object, DynamicObject> agentBills = BusinessDataServiceHelper.loadFromCache(selectedIds,
                MetadataServiceHelper.getDataEntityType(billFormId));
        // Assumes every selected bill has an organisation; the set keeps each organisation once,
        // so the parameter lookup is not repeated for bills that share one.
        Set<Long> orgIds = agentBills.values().stream().map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        // 系统参数显示确认加急付款日期,弹出选择付款日期面板
        Map<String, Object> systemCS1050 = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1050");
        boolean showConfirm = false;
        for (Object value : systemCS1050.values()) {
            if (value == null) {
                continue;
            }
            String strValue = (String) value;
            if (StringUtils.isEmpty(strValue)) {
                continue;
            }
            String[] values = strValue.split(",");
            List<String> payDateValueList = new ArrayList<>(Arrays.asList(values));
            if (payDateValueList.contains(SysParamCs1050Enum.PAYDATE.getValue())) {
                showConfirm = true;
                break;
            }
        }
        return showConfirm;
    }

    private void checkBatchDiffPay(ListSelectedRowCollection selectRows) {
        // 若选中多张代付单，查询选中的数据是否存在异币种需要确认付款的单据，若是，则不能批量确认付款
        Set<Object> selectRowsPks = new HashSet<>();
        selectRows.forEach(listSelectedRow -> {
            selectRowsPks.add(listSelectedRow.getPrimaryKeyValue());
        });
        Object[] pkArray = selectRowsPks.toArray(new Object[0]);
        QFilter pkFilter = new QFilter("id", "in", pkArray);
        QFilter isDiffFilter = new QFilter("isdiffcur", "=", Boolean.TRUE);
        DynamicObjectCollection agentPayBillCol = QueryServiceHelper.query("cas_agentpaybill", "org",
                new QFilter[]{pkFilter, isDiffFilter});
        if (agentPayBillCol != null && agentPayBillCol.size() > 0) {
            for (DynamicObject agentPayBill : agentPayBillCol) {
                // The query asked only for org, which comes back as the organisation id rather
                // than an object.
                long orgId = (Long) agentPayBill.get("org");
                // 系统参数异币种延迟确认付款勾选"异币种需要确认付款"
                Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size() > 1) {
                    throw new KDBizException(ResManager
                            .loadKDString("存在异币种需要确认付款的单据，不能批量确认付款。", "AgentPayBillList_16",
                                    "fi-cas-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Rejects an empty selection by throwing, then blocks batch payment. Among the selected bills
     * only those with isdiffcur true are queried. If any of them belongs to an organisation whose
     * cs1046 holds the DIFF value while more than one distinct bill is selected, an exception
     * aborts the click. Example: three rows with one such bill fail, while the same bill alone
     * passes on to payConfirm.
     */
    private void pay(BeforeItemClickEvent evt, ListSelectedRowCollection selectRows) {
        if (selectRows.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "AgentPayBillList_1",
                    "fi-cas-formplugin", new Object[0]));
        } else {
            checkBatchDiffPay(selectRows);
            Object pk = selectRows.get(0).getPrimaryKeyValue();
            payConfirm(evt, pk, null);
        }

    }

    /**
     * 点击确定付款按钮时 根据异币种确认付款标志处理付款<br />
     * 如果是异币种，且系统参数存在异币种需要确认付款，则弹出面板
     *
     * @param evt
     * @param option
     */
    private void payConfirm(BeforeItemClickEvent evt, Object pk, OperateOption option) {
        // Loads the bill and reads its organisation's cs1046 choices. A different-currency bill
        // under DIFF gets the modal showing its currency, pay amount, dpamt, agreed rate and
        // quotation. closedCallBack then invokes pay with the values the user confirmed. Any other
        // bill goes straight to pay when an option is given; with a null option nothing is invoked
        // here.
        DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pk, "cas_agentpaybill");
        boolean isDiffPay = agentPayBill.getBoolean("isdiffcur");
        long orgId = (Long) agentPayBill.getDynamicObject("org").getPkValue();
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())) {
            // 先校验是否能付款
            AgentPayPayImpl payOp = new AgentPayPayImpl();
            payOp.validate(agentPayBill);
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_agentpaybill_diffpay");
            para.setCloseCallBack(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK));
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParam("dpcurrency", agentPayBill.getDynamicObject("dpcurrency").getPkValue());
            para.setCustomParam("payamount", agentPayBill.getBigDecimal("payamount"));
            para.setCustomParam("payamt", agentPayBill.getBigDecimal("dpamt"));
            para.setCustomParam("agreedrate", agentPayBill.getBigDecimal("agreedrate"));
            para.setCustomParam("agreedquotation", agentPayBill.getString("agreedquotation"));
            getView().showForm(para);
            // evt is null when called from the pay-date callback, where no click is left to
            // cancel.
            if (evt != null) {
                evt.setCancel(true);
            }
        } else {
            if (option != null) {
                getView().invokeOperation("pay", option);
            }
        }
    }

    /**
     * 收款信息变更
     *
     * @param e
     */
    private void changeChg(ClosedCallBackEvent e) {
        // Called for every closed form by closedCallBack, so it acts only on the two change-flow
        // callback ids and ignores the rest.
        String actionId = e.getActionId();
        String billFormId = ((ListView) this.getView()).getEntityTypeId();
        if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null != data) {
                String btnGroup = (String) data.get("btnGroup");
                String changeCause = (String) data.get("changeCause");
                Object selectEntryRowStr = data.get("selectEntryRows");
                List<Object> selectEntryRows = null;
                // The chosen entry ids come back as a JSON array and are re-parsed into a plain
                // list. Any other shape leaves the list null for payInfoChg.
                if (!EmptyUtil.isEmpty(selectEntryRowStr) && selectEntryRowStr instanceof JSONArray) {
                    selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
                }
                String sourceAction = (String) data.get("sourceAction");
                String openView = (String) data.get("openView");
                // Group A opens the change bill for the user to edit. Groups B and C are saved
                // directly by PayInfoChgHelper.saveChangeChg with the whole return map. Any other
                // group does nothing.
                switch (btnGroup) {
                    case "A":
                        payInfoChg(billFormId, sourceAction, openView, changeCause, selectEntryRows);
                        break;
                    case "B":
                    case "C":
                        PayInfoChgHelper.saveChangeChg(getView(), btnGroup, data);
                        break;
                }
            }
        } else if (KEY_CHOOSEENTRY_CALLBACK.equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null != data) {
                // Only a non-empty set of chosen entries moves the flow on to the change-mode
                // selection with the receipt action. An empty set ends the flow silently.
                Set<Object> selectEntryRows = (Set<Object>) data.get("selectEntryRows");
                Set<Object> selectEntrySourceId = (Set<Object>) data.get("selectEntrySourceId");
                if (!CollectionUtils.isEmpty(selectEntryRows)) {
                    logger.info("====代发单收款信息变更接收回来的分录id为:{}", selectEntryRows);
                    openChangeChg(billFormId, "recAction", "cas_paychgbill_recchg", selectEntryRows, selectEntrySourceId);
                }
            }
        }
    }

    /**
     * Dispatches answers by callback id. A Yes to the void confirm re-invokes invalid with the
     * cancellation variable set, so beforeDoOperation lets it pass. A Yes to the cancel-pay
     * confirm runs cancelpay. A manual-match Yes calls confirmBizBillMatchDetail with the same
     * field list used in afterDoOperation. Warning answers go to WarningMsgHelper together with
     * the page cache that showWarningMsg filled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, KEY_CANCELLATION)) {
            if (MessageBoxResult.Yes.equals(res)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(KEY_CANCELLATION, "yes");
                this.getView().invokeOperation("invalid", operateOption);
            }
        } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                this.getView().invokeOperation("cancelpay");
            }
        } else if ("CONFIRM_MANUALMATCH".equals(id)) {
            if (MessageBoxResult.Yes.equals(res)) {
                // 手工匹配处理
               ManualMatchHelper.confirmBizBillMatchDetail(getView(), "org,payeracctbank,dpcurrency");
            }
        } else if (StringUtils.equals(id, "CONFIRM_WARING_MSG")) {
            WarningMsgHelper.showWarningMsgConfirmCallBack(this.getPageCache(), this.getView(), "cas_agentpaybill", res);
        }
    }

    /**
     * Reacts to finished operations. It picks a success message, chains beforesubmit into submit,
     * and opens follow-up forms for refunds and payee changes. It confirms urgent and
     * cancel-urgent results and refreshes the list after status-changing operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        String billFormId = ((ListView) getView()).getEntityTypeId();
        String successMessage = ResManager.loadKDString("操作成功。", "AgentPayBillList_9",
                "fi-cas-formplugin", new Object[0]);
        boolean showSuccess = true;
        switch (key) {
            // On success the change-bill track-down is shown and the method returns early,
            // skipping the notice and refresh steps below.
            case "trackdownchgbill": //下查变更单
                if (result != null && result.isSuccess()) {
                    CasPluginHelper.trackdownChgBill(this.getView());
                    return;
                }
                break;
            // Only payagain keeps showSuccess true; pay and cancelpay set their texts but turn
            // showSuccess off, and every other key falls to default and shows nothing here.
            case "pay":
                successMessage = ResManager
                        .loadKDString("付款成功。", "AgentPayBillList_10", "fi-cas-formplugin", new Object[0]);
                showSuccess = false;
                break;
            case "cancelpay":
                successMessage = ResManager
                        .loadKDString("取消付款成功。", "AgentPayBillList_11", "fi-cas-formplugin", new Object[0]);
                showSuccess = false;
                break;
            case "payagain":
                successMessage = ResManager.loadKDString("失败重付成功。", "AgentPayBillList_13",
                        "fi-cas-formplugin", new Object[0]);
                break;
            default:
                showSuccess = false;
        }

        if (result != null) {
            boolean isSuccess = result.isSuccess();
            if (isSuccess && showSuccess) {
                this.getView().showSuccessNotification(successMessage);
            }
        }

        if (result != null) {
            // A fully successful beforesubmit hides its own message and invokes submit. On failure
            // only OperateErrorInfo entries are examined. If any is warning-level, the message is
            // hidden and WarningMsgHelper stores the warnings and prompts, with the answer
            // returning as CONFIRM_WARING_MSG. Without warnings, submit still runs when some bills
            // succeeded. Example: three bills, one error, two successes gives submit; zero
            // successes leaves the normal error message.
            if ("beforesubmit".equals(key)) {
                if (result.isSuccess()) {
                    result.setShowMessage(false);
                    this.getView().invokeOperation("submit");
                } else {
                    List<IOperateInfo> allErrorOrValidateInfoList = result.getAllErrorOrValidateInfo();
                    if(EmptyUtil.isNoEmpty(allErrorOrValidateInfoList)){
                        //是否包含警告
                        List<OperateErrorInfo> errorInfos = allErrorOrValidateInfoList.stream().filter(i -> i instanceof OperateErrorInfo).map(i -> (OperateErrorInfo)i).collect(Collectors.toList());
                        boolean containsWarning = errorInfos.stream().anyMatch(i -> i.getLevel() == ErrorLevel.Warning);
                        if (containsWarning) {
                            result.setShowMessage(false);
                            //将警告信息保存到pagecache，并弹出提示窗口
                            WarningMsgHelper.showWarningMsg(errorInfos, result.getBillNos(), this.getPageCache(), this.getView(), this);
                        }else{
                            //除警告信息，其他可以提交
                            List<Object> successPkIdList = result.getSuccessPkIds();
                            if(EmptyUtil.isNoEmpty(successPkIdList)){
                                result.setShowMessage(false);
                                this.getView().invokeOperation("submit");
                            }
                        }
                    }
                }
            }

        }

        // Opens the refund reason form for the first selected bill under KEY_CALLBACK_CHARGEBACK;
        // closedCallBack turns its answer into the chargebackwrite operation.
        if (result != null && result.isSuccess() && "chargeback".equals(key)) { // 退票
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (null != selectedRows && selectedRows.size() > 0) {
                CasPluginHelper.chargeBack(this, this.getView(), selectedRows.get(0).getPrimaryKeyValue(), KEY_CALLBACK_CHARGEBACK);
            }

        } else if (result != null && result.isSuccess() && "chargebackwrite".equals(key)) { // 退票填写原因
            ((IEntityOperate) args.getSource()).setCancelRefresh(false);
        } else if (result != null && result.isSuccess() && "paypushchg".equals(key)) {
            // A payment-side change always opens the change-mode selection directly, with no entry
            // ids.
            openChangeChg(billFormId, "payAction", "cas_paychgbill_paychg", null, null);
            // 收款信息变更(推式生成)
        } else if (result != null && result.isSuccess() && "recpushchg".equals(key)) {
            // 判断分录数目
            boolean oneEntry = this.isOnlyOneEntryNums(billFormId);
            // A single-entry bill skips the chooser because there is only one row to change.
            if (oneEntry) {
                openChangeChg(billFormId, "recAction", "cas_paychgbill_recchg", null, null);
            } else {
                // 选择分录
                openChooseEntryModel(billFormId);
            }
        } else if ("urgentpay".equals(key) && result.isSuccess()) {
            // The notice and refresh appear only when at least one bill succeeded.
            List<Object> successPkIds = result.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("加急成功。",
                        "PaymentBillList_38", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if ("cancelurgentpay".equals(key) && result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("取消加急成功。",
                        "PaymentBillList_39", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if ("matchdetail".equals(key)) {
            // Runs whatever the operation result is. The selected rows, the list entity and this
            // plugin are handed to ManualMatchHelper.bizBillMatchDetail with the organisation,
            // payer bank and currency field list.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            ManualMatchHelper.bizBillMatchDetail(this.getView(),args,selectedRows,this,list.getEntityId(),"org,payeracctbank,dpcurrency");
        }
        // These operations change bill status, so a successful run refreshes the list to show the
        // new values.
        if (Arrays.asList("pay", "cancelpay", "syncbankbillstatus",
                "marknoneedmatch", "cancelmark", "gendelegagent", "cancelentrustpay","cancelmatch").contains(key)) {
            if (result!=null && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * Change-flow callbacks go to changeChg first. A beforesubmit form returning the string ok
     * triggers submit. A refund form's billid and reason become options of chargebackwrite on this
     * entity.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        changeChg(e);
        if ("beforesubmit".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submit");
            }
        } else {
            if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_CHARGEBACK)) {
                // 退票处理
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (null != data) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("billid", String.valueOf(data.get("billid")));
                    option.setVariableValue("reason", String.valueOf(data.get("reason")));
                    option.setVariableValue("entityname", "cas_agentpaybill");
                    this.getView().invokeOperation("chargebackwrite", option);
                }
                return;
            } else if (StringUtils.equals(e.getActionId(), KEY_DIFFPAY_CALLBACK)) {// 异币种付款
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (data != null) {
                    OperateOption option = OperateOption.create();
                    // The dialog's confirmed rate, amount, fee and quotation are passed as strings
                    // in the pay option.
                    option.setVariableValue("agreedrate", data.get("agreedrate").toString());
                    option.setVariableValue("dpamt", data.get("dpamt").toString());
                    option.setVariableValue("fee", data.get("fee").toString());
                    option.setVariableValue("agreedquotation",
                            data.get("agreedquotation").toString());
                    String payDateByHand = getPageCache().get("paydateByHand");
                    if (payDateByHand != null) {
                        option.setVariableValue("paydateByHand", payDateByHand);
                    }
                    getView().invokeOperation("pay", option);
                }
            } else if (KEY_CONFIRM_DATE_CALLBACK_LIST.equals(e.getActionId())) {
                Map<String, Object> data = (Map<String, Object>) e.getReturnData();
                if (data != null) {
                    OperateOption option = OperateOption.create();
                    Date payDate = (Date) data.get("paydate");
                    // The chosen pay date is written as a string with millisecond precision under
                    // paydateByHand. payConfirm then decides for the first selected bill whether
                    // pay runs now with this option or the different-currency dialog opens.
                    String payDateByHand = DateUtils.formatString(payDate, "yyyy-MM-dd HH:mm:ss.SSS");
                    option.setVariableValue("paydateByHand", payDateByHand);
                    getPageCache().put("paydateByHand", payDateByHand);
                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection selectRows = billList.getSelectedRows();
                    Object pk = selectRows.get(0).getPrimaryKeyValue();
                    payConfirm(null, pk, option);

                }
            }
        }

    }

    /**
     * For a new bill, the toolbar key stored by itemClick becomes the billtype custom parameter
     * and the parameter is shown; the key is null when new was started some other way. For other
     * statuses it gathers the entity name and, unless adding, the primary key, and marks the bill
     * parameter with showConer.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        BillShowParameter parameter = e.getParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        BillOperationStatus billStatus = parameter.getBillStatus();
        if (BillOperationStatus.ADDNEW == billStatus) {
            String itemKey = this.getPageCache().get("itemclickkey");
            this.getPageCache().remove("itemclickkey");
            parameter.getShowParameter().setCustomParam("billtype", itemKey);
            this.getView().showForm(parameter);
        } else {
            Map<String, Object> customParam = new HashMap<String, Object>();
            customParam.put("EntityName", parameter.getFormId());
            if (!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
                customParam.put("PkId", parameter.getPkId());
                parameter.setCustomParam("showConer", true);
            }
            formShowParameter.setCustomParams(customParam);
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Replaces any ordering with newest business date first, then organisation id and id, both
        // descending, so rows with the same date keep a stable order.
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

    @Override
    public void signCallback(SignCallbackEvent evt) {
        // Finishes the signing started by commitbe in beforeItemClick, using the same true flag
        // passed to signOperate.
        PluginSignHelper.signCallBack(evt, this.getView(), true);
    }
}
