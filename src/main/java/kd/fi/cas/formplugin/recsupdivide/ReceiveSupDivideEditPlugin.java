/*
 * Splits part of a receipt bill's "entry" row off under a contract, or off to another settlement
 * organization, and undoes either split. afterDoOperation checks the current row once an operation
 * has succeeded. It then either opens a modal child form (cas_supplecontract or cas_orgsdivide) or
 * asks the user to confirm. closedCallBack and confirmCallBack rewrite the row amounts in the
 * model. Rows that belong together share a batch key in e_contractbatch or e_orgsdividebatch,
 * normally shaped "<key>_<entry id>", and a divided parent row carries a "src" prefix on its
 * batch. Every path ends in invokeSaveOp, which saves with an option naming the operation and the
 * selected entry id, then refreshes the view.
 */
package kd.fi.cas.formplugin.recsupdivide;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.enums.DivideStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 收款单补充挂合同、清分挂合同编辑页插件
 */
public class ReceiveSupDivideEditPlugin extends BillEditPlugin implements ClickListener {
    /**
     * Callback id that routes the cancel-contract confirmation back into confirmCallBack; the same
     * constant must be used when the confirm box is shown and when the result is matched.
     */
    private static final String IS_CANCElCONTRACT_CALLBACK = "is_cancelcontract_callback";

    /**
     * Callback id for the cancel-divide confirmation, matched in confirmCallBack the same way as
     * the cancel-contract id.
     */
    private static final String IS_CANCELDIVIDE_CALLBACK = "is_canceldivide_callback";

    /**
     * Puts the page into one of two modes from the custom parameter "supcontractOrOrgsdivide".
     * "supplecontract" sets issupplecontract and shows the contract buttons, and "orgsdivide" sets
     * isorgsdivide and shows the divide buttons. Any other non-empty value is only stored in the
     * page cache. An empty value leaves both flags and the button visibility untouched.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object supcontractOrOrgsdivide = billShowParameter.getCustomParam("supcontractOrOrgsdivide");
        if (!CasHelper.isEmpty(supcontractOrOrgsdivide)) {
            if ("supplecontract".equals(supcontractOrOrgsdivide)) {
                this.getModel().setValue("issupplecontract", true);
                this.setBottonVisiable(true);
            }
            if ("orgsdivide".equals(supcontractOrOrgsdivide)) {
                this.getModel().setValue("isorgsdivide", true);
                this.setBottonVisiable(false);
            }
            // The mode is cached as a string under "opType" even when it matched neither known
            // value, so readers of the cache must handle other values.
            getPageCache().put("opType", String.valueOf(supcontractOrOrgsdivide));
        }
    }

    /**
     * 控制按钮显示
     */
    private void setBottonVisiable(boolean issupplecontract) {
        // The flag drives two button pairs in opposite directions, so exactly one pair (contract
        // or divide) is visible after each call.
        this.getView().setVisible(issupplecontract, new String[]{"supplecontract"});
        this.getView().setVisible(issupplecontract, new String[]{"cancelcontract"});
        this.getView().setVisible(!issupplecontract, new String[]{"orgsdivide"});
        this.getView().setVisible(!issupplecontract, new String[]{"canceldivide"});
    }

    /**
     * Runs after every operation on the form but acts only on a successful result. It gathers the
     * current row's amounts into formPOJO for the child forms, then switches on the operate key.
     * Every rule check below happens here, after the platform has already reported the operation
     * as successful.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        if (arg.getOperationResult() != null && arg.getOperationResult().isSuccess()) {
            // formPOJO becomes the "formPOJO" custom parameter of the child form. It is filled
            // before the switch so both child forms get the currency and the row amounts; the
            // cancel branches never use it.
            Map<String, Object> formPOJO = new HashMap<>(16);
            IDataModel model = this.getModel();
            DynamicObject recBill = this.getModel().getDataEntity();
            formPOJO.put("currency", recBill.getDynamicObject("currency").getLong("id"));

            // The row worked on is the model's current row index, not the grid selection;
            // isOnlyChooseOneRow only checks how many rows are selected.
            int entryCount = model.getEntryCurrentRowIndex("entry");
            DynamicObject rowInfo = model.getEntryRowEntity("entry", entryCount);
            DynamicObject openorg = (DynamicObject) model.getValue("openorg");
            DynamicObject e_settleorg = rowInfo.getDynamicObject("e_settleorg");
            String e_dividestatus = rowInfo.getString("e_dividestatus");
            formPOJO.put("e_receivableamt", rowInfo.getBigDecimal("e_receivableamt"));
            formPOJO.put("e_actamt", rowInfo.getBigDecimal("e_actamt"));
            formPOJO.put("e_unlockamt", rowInfo.getBigDecimal("e_unlockamt"));
            formPOJO.put("e_fee", rowInfo.getBigDecimal("e_fee"));
            formPOJO.put("e_discountamt", rowInfo.getBigDecimal("e_discountamt"));
            DynamicObject e_fundflowitem = rowInfo.getDynamicObject("e_fundflowitem");
            // The fund flow item is passed as its primary key and only when set, so the child form
            // sees no "e_fundflowitem" key for an empty item.
            if (CasHelper.isNotEmpty(e_fundflowitem)) {
                formPOJO.put("e_fundflowitem", e_fundflowitem.getPkValue());
            }
            formPOJO.put("e_remark", rowInfo.get("e_remark"));
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");

            switch (arg.getOperateKey()) {
                case "supplecontract": {// 补充合同号
                    // Zero or one selected row passes; with two or more an error is already shown
                    // and nothing else happens.
                    if (!this.isOnlyChooseOneRow()) {
                        return;
                    }
                    // 分录行未结算金额>0且未锁定金额>0，合同号、核心单据号、核心单据行号都为空
                    if (!this
                            .isPassSupContractValid()) {
                        // The current row failed the eligibility test in isPassSupContractValid,
                        // so no child form opens.
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("分录行未结算金额>0且未锁定金额>0，且合同号、核心单据号、核心单据行号都为空,才能操作补充合同号。",
                                        "ReceiveSupDivideEditPlugin_9", "fi-cas-formplugin"));// （清分的）父级分录
                        return;
                    }
                    // A non-empty divide batch without the "src" prefix marks a child row produced
                    // by a split. Such a row may take a contract only if its settlement org still
                    // equals the bill's openorg. Example: batch "k_101" with settle org B while
                    // openorg is A is rejected. Batch "srck_101", the parent, goes on to the form.
                    String e_orgsdividebatch = rowInfo.getString("e_orgsdividebatch");
                    if (entrys.size() > 0 && CasHelper.isNotEmpty(e_orgsdividebatch)
                            && !e_orgsdividebatch.startsWith("src") && !isEqualTwoOrgs(e_settleorg, openorg)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("清分操作生成的分录,无法再进行挂合同操作。",
                                        "ReceiveSupDivideEditPlugin_11", "fi-cas-formplugin"));// （清分的）父级分录
                        return;
                    } else {
                        // The row's current contract batch is sent as "uuid"; the child form hands
                        // it back in the close callback, where it gets its entry id suffix.
                        formPOJO.put("org", recBill.getDynamicObject("org").getLong("id"));
                        formPOJO.put("uuid", rowInfo.get("e_contractbatch"));
                        this.showForm("cas_supplecontract", formPOJO);
                    }
                    break;
                }
                case "cancelcontract": {// 撤销合同号
                    if (!this.isOnlyChooseOneRow()) {
                        return;
                    }
                    // Null is treated like zero here, so a row with no unsettled amount cannot be
                    // cancelled. The test is for equality with zero, so any nonzero value,
                    // including a negative one, passes on to the confirmation.
                    BigDecimal e_unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
                    if (CasHelper.isEmpty(e_unsettledamt) || BigDecimal.ZERO.compareTo(e_unsettledamt) == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未结算金额为0，不能进行撤合同。",
                                "ReceiveSupDivideEditPlugin_0", "fi-cas-formplugin"));
                        return;
                    } else {
                        // The actual reversal runs only after the user answers Yes, through
                        // confirmCallBack into confirmCancelContract.
                        this.getView().showConfirm(
                                ResManager.loadKDString("将对未结算金额进行撤销合同号操作，确定要撤销合同号吗？",
                                        "ReceiveSupDivideEditPlugin_1", "fi-cas-formplugin"),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(IS_CANCElCONTRACT_CALLBACK, this)
                        );
                    }
                    break;
                }
                case "orgsdivide": {// 组织间清分
                    if (!this.isOnlyChooseOneRow()) {
                        return;
                    }
                    // Division is allowed only on a row whose settlement org still equals the
                    // bill's openorg, that is, a row not already split off to another
                    // organization.
                    if (!CasHelper.isEmpty(openorg) && !CasHelper.isEmpty(e_settleorg)
                            && openorg.getPkValue().equals(e_settleorg.getPkValue())) {
                        // Null counts as zero, so the row must have some unlocked amount left to
                        // divide.
                        BigDecimal e_unlockamt = rowInfo.getBigDecimal("e_unlockamt");
                        if (CasHelper.isEmpty(e_unlockamt) || BigDecimal.ZERO.compareTo(e_unlockamt) == 0) {
                            this.getView().showErrorNotification(ResManager
                                    .loadKDString("分录行未锁定金额为零。只有未锁定金额大于零时，才能进行该操作。请检查。",
                                            "ReceiveSupDivideEditPlugin_3", "fi-cas-formplugin"));
                            return;
                        }
                        String e_contractbatch = rowInfo.getString("e_contractbatch");
                        // A row with a contract batch that fails isPassSupContractValid, for
                        // example one already carrying a contract number, is a contract row and
                        // cannot be divided. A row with a batch that still passes is the parent
                        // left behind after a contract split, and it may be divided.
                        if (entrys.size() > 0 && CasHelper.isNotEmpty(e_contractbatch) && !isPassSupContractValid()) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("挂合同所生成的分录无法再进行清分,请检查。",
                                            "ReceiveSupDivideEditPlugin_2_1", "fi-cas-formplugin"));// （合同父级分录）
                            return;
                        } else {
                            // The row's settlement org and its divide batch go to the divide form;
                            // the batch comes back as "uuid" in the close callback.
                            formPOJO.put("settleorg", rowInfo.getDynamicObject("e_settleorg").getPkValue());
                            formPOJO.put("uuid", rowInfo.getString("e_orgsdividebatch"));
                            this.showForm("cas_orgsdivide", formPOJO);
                        }
                    } else {
                        this.getView()
                                .showErrorNotification(ResManager
                                        .loadKDString("所选分录行结算组织与收款单的核算组织一致才能进行此操作,请检查。",
                                                "ReceiveSupDivideEditPlugin_2", "fi-cas-formplugin"));
                        return;
                    }
                    break;
                }
                // Undoing a division needs both orgs present and different, so the row must be a
                // split-off child. Its status must be NORMAL, YETDIVIDE or WAITDIVIDE, and each
                // failed check shows its own error.
                case "cancelorgsdivide": {// 撤销清分
                    if (!this.isOnlyChooseOneRow()) {
                        return;
                    }
                    if (CasHelper.isEmpty(openorg) || CasHelper.isEmpty(e_settleorg)) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("所选结算组织或核算组织为空,无法进行撤销清分",
                                        "ReceiveSupDivideEditPlugin_4", "fi-cas-formplugin"));
                        return;
                    }
                    if (openorg.getPkValue().equals(e_settleorg.getPkValue())) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("只有分录行结算组织不等于收款单的核算组织，才能撤销清分。",
                                        "ReceiveSupDivideEditPlugin_5", "fi-cas-formplugin"));
                        return;
                    }
                    if (!(DivideStatusEnum.NORMAL.getValue().equals(e_dividestatus)
                            || DivideStatusEnum.YETDIVIDE.getValue().equals(e_dividestatus)
                            || DivideStatusEnum.WAITDIVIDE.getValue().equals(e_dividestatus))) {
                        this.getView()
                                .showErrorNotification(ResManager.loadKDString("选择的数据未完成清分操作，无法撤销清分。",
                                        "ReceiveSupDivideEditPlugin_6", "fi-cas-formplugin"));
                        return;
                    }
                    // 提示确认
                    this.getView().showConfirm(
                            ResManager.loadKDString("撤销清分需确保没有下游单据，或单据仍为暂存状态，确定要撤销清分吗？",
                                    "ReceiveSupDivideEditPlugin_7", "fi-cas-formplugin"),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(IS_CANCELDIVIDE_CALLBACK, this)
                    );
                    break;
                }
                // Other operation keys need no handling in this plugin beyond the parent's
                // afterDoOperation.
                default:
                    break;
            }
        }
    }

    /**
     * 判断所选的结算组织和核算组织是否相等
     */
    private boolean isEqualTwoOrgs(DynamicObject e_settleorg, DynamicObject openorg) {
        // Returns true only when both orgs are non-empty and their primary keys are equal by
        // equals; an empty org on either side counts as not equal.
        if (CasHelper.isEmpty(openorg) || CasHelper.isEmpty(e_settleorg)
                || !openorg.getPkValue().equals(e_settleorg.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * 如果uuid已经带有src前缀,则去掉src前缀
     */
    private String getCorrectUuid(String e_orgsdividebatch) {
        // Strips the "src" parent marker so a new child row never inherits it. Example: "srck_101"
        // gives "k_101", while "k_101", null or an empty value come back unchanged.
        if (CasHelper.isNotEmpty(e_orgsdividebatch) && e_orgsdividebatch.startsWith("src")) {
            return e_orgsdividebatch = e_orgsdividebatch.substring(3);
        }
        return e_orgsdividebatch;
    }

    /**
     * Acts only when the user chose Yes; the callback id picks which reversal runs, and any other
     * answer leaves the bill as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 确定撤合同
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)
                && callBackId.equals(IS_CANCElCONTRACT_CALLBACK)) {
            this.confirmCancelContract();
        }
        // 确定撤清分
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)
                && callBackId.equals(IS_CANCELDIVIDE_CALLBACK)) {
            this.confirmcancelOrgDivide();
        }
    }

    /**
     * 确定撤清分
     */
    private void confirmcancelOrgDivide() {
        // Reverses a division on the current row. One case is a parent row or a row never divided:
        // it only resets its org and status. Another is a child whose parent is still in the grid:
        // its amounts are folded back and the child row is deleted. The last is a child whose
        // parent row is gone: the parent is rebuilt from a logged snapshot in place of the child.
        IDataModel model = this.getModel();

        DynamicObjectCollection entry = model.getEntryEntity("entry");
        int currentRowIndex = model.getEntryCurrentRowIndex("entry");
        DynamicObject cancelData = entry.get(currentRowIndex);// 选中行
        String e_orgsdividebatch = cancelData.getString("e_orgsdividebatch");// UUID
        DynamicObject recBill = this.getModel().getDataEntity();
        // Downstream bills of these two entity types are checked before anything changes. A
        // KDException becomes an error notification and the method stops with the model untouched.
        List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
        try {
            new ValidateReclateOperation(recBill).targetBillReverseOpValidate(targetStrings);
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        DynamicObject openorg = (DynamicObject) this.getModel().getValue("openorg");
        DynamicObject mainData = null;
        Boolean useOldEntry = false;
        // Exchange rate, quotation type and the currency's amount precision feed
        // QuotationHelper.callToCurrency for every local-currency amount written below.
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        int round = currency.getInt("amtprecision");
        Boolean flag = false;
        // flag is true when the current row is itself the divide parent. Example: the current row
        // at index 2 has batch "srck_101", and getMainDiviedData returns 2. The "before division"
        // branch then keeps the existing batch instead of generating a new one.
        if (CasHelper.isNotEmpty(e_orgsdividebatch)) {
            Integer divideMainDataIndex = this.getMainDiviedData(entry, e_orgsdividebatch, openorg.getPkValue());
            if (divideMainDataIndex != null && divideMainDataIndex.compareTo(currentRowIndex) == 0) {
                flag = true;
            }
        }
        // Child-row case: the row has a batch and is not the parent itself.
        if (!CasHelper.isEmpty(e_orgsdividebatch) && !flag) {
            //清分后
            Integer divideMainDataIndex = this.getMainDiviedData(entry, e_orgsdividebatch, openorg.getPkValue());
            // No row in the grid carries the "src" form of this batch, so the parent has to come
            // from the operation log.
            if (null == divideMainDataIndex) {
                // The text after the first underscore is read as the entry id whose snapshot was
                // logged. Example: "k_101" queries entryid 101. A batch without an underscore is
                // treated as older data and the method returns without saving.
                if (CasHelper.isNotEmpty(e_orgsdividebatch) && e_orgsdividebatch.contains("_")) {
                    QFilter recbillidQf = new QFilter("recbillid", "=", this.getModel().getDataEntity().getPkValue());
                    // Log records of type positive_recregister for this bill and entry, with
                    // detail info present, hold the serialized parent row.
                    QFilter recregisterQf = new QFilter("optype", "=", "positive_recregister");
                    String substring = e_orgsdividebatch.substring(e_orgsdividebatch.indexOf("_") + 1);
                    QFilter entryidQf = new QFilter("entryid", "=", Long.valueOf(substring));
                    QFilter detailinfoQf = new QFilter("entrydetailinfo", "is not null", null);
                    DynamicObject[] recregisterRecoreds = BusinessDataServiceHelper.load("cas_recoplogbill", "entryid,entrydetailinfo,entrydetailinfo_TAG",
                            new QFilter[]{recbillidQf, recregisterQf, entryidQf, detailinfoQf});
                    for (DynamicObject recregisterRecored : recregisterRecoreds) {
                        // The serialized text is rebuilt against the cas_recbill entry item type.
                        // The first element becomes the parent snapshot, and the current row index
                        // becomes the target, so the child row itself turns back into the parent.
                        String mainDataStr = recregisterRecored.getString("entrydetailinfo_TAG");
                        if (CasHelper.isNotEmpty(mainDataStr)) {
                            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
                            DynamicCollectionProperty entryProp = (DynamicCollectionProperty) mainEntityType.getProperty("entry");
                            Object[] mainDatas = DynamicObjectSerializeUtil.deserialize(mainDataStr, entryProp.getDynamicCollectionItemPropertyType());
                            if (!CasHelper.isEmpty(mainDatas) && mainDatas.length != 0) {
                                mainData = (DynamicObject) mainDatas[0];
                                divideMainDataIndex = currentRowIndex;
                                useOldEntry = true;
                                break;
                            }
                        }
                    }
                } else {
                    //兼容老数据，没有_+分录id的，不做处理
                    return;
                }
                // No snapshot was found: only the current row's org goes back to openorg and its
                // status to NORMAL, amounts stay as they are, and the bill is saved.
                if (CasHelper.isEmpty(mainData)) {
                    model.setValue("e_settleorg", openorg.getPkValue(), currentRowIndex);
                    model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue());
                    model.getEntryEntity("entry");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("thisRecOptype", "cancelOrgsDivide");
                    operateOption.setVariableValue("beforeOpselectEntryId", cancelData.getPkValue().toString());
                    this.invokeSaveOp(operateOption,
                            ResManager.loadKDString("取消清分", "ReceiveSupDivideEditPlugin_12", "fi-cas-formplugin"));
                    return;
                }
            } else {
                // The live parent row is used as the base for adding the child's amounts back.
                mainData = model.getEntryRowEntity("entry", divideMainDataIndex);
            }
            // Empty amounts on the child row read as zero through getBigDecimalProp.
            BigDecimal e_actamt = getBigDecimalProp(cancelData, "e_actamt");
            BigDecimal e_fee = getBigDecimalProp(cancelData, "e_fee");
            BigDecimal e_discountamt = getBigDecimalProp(cancelData, "e_discountamt");
            //被清分的那行
            BigDecimal mainDataactamt = BigDecimal.ZERO;
            BigDecimal mainDatafee = BigDecimal.ZERO;
            BigDecimal mainDatadiscountamt = BigDecimal.ZERO;
            BigDecimal mainDatalockamt = BigDecimal.ZERO;
            BigDecimal mainDatasettledamt = BigDecimal.ZERO;
            // With a live parent, its current amounts are the base. With a restored snapshot the
            // base stays zero, and the snapshot fields are copied onto the current row. Its
            // amounts are then overwritten below with the child's own figures, and lock and
            // settled are counted as zero.
            if (!useOldEntry) {
                mainDataactamt = mainData == null ? BigDecimal.ZERO : getBigDecimalProp(mainData, "e_actamt");
                mainDatafee = mainData == null ? BigDecimal.ZERO : getBigDecimalProp(mainData, "e_fee");
                mainDatadiscountamt = mainData == null ? BigDecimal.ZERO : getBigDecimalProp(mainData, "e_discountamt");
                mainDatalockamt = mainData == null ? BigDecimal.ZERO : getBigDecimalProp(mainData, "e_lockamt");
                mainDatasettledamt = mainData == null ? BigDecimal.ZERO : getBigDecimalProp(mainData, "e_settledamt");
            } else {
                // The settlement org is set outside the init block, unlike the copied fields that
                // follow; the bill's own comments tie value-change handling to fields set outside
                // beginInit/endInit.
                model.setValue("e_settleorg", mainData.get("e_settleorg"), divideMainDataIndex);
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                model.beginInit();
                for (String fileName : entryFileName) {
                    // The settlement org was set just above and recorg is deliberately not carried
                    // over from the snapshot.
                    if (fileName.equals("e_settleorg") || fileName.equals("recorg")) {
                        continue;
                    }
                    model.setValue(fileName, mainData.get(fileName), divideMainDataIndex);
                }
                // Putting the "src" prefix on the rebuilt row marks it as the parent again, so a
                // later getMainDiviedData search finds it.
                model.setValue("e_orgsdividebatch", e_orgsdividebatch.startsWith("src") ? e_orgsdividebatch : "src" + e_orgsdividebatch, divideMainDataIndex);
                model.endInit();
            }
            //集成式清分对齐原始金额
            mainDataactamt = mainDataactamt.add(e_actamt);
            mainDatafee = mainDatafee.add(e_fee);
            mainDatadiscountamt = mainDatadiscountamt.add(e_discountamt);
            BigDecimal mainDatareceivableamt = mainDataactamt.add(mainDatafee).add(mainDatadiscountamt);
            BigDecimal mainDataUnlockamt = mainDatareceivableamt.subtract(mainDatalockamt);
            BigDecimal mainDataUnsettledamt = mainDatareceivableamt.subtract(mainDatasettledamt);
            //回写父级分录金额
            model.beginInit();
            model.setValue("e_actamt", mainDataactamt, divideMainDataIndex);
            model.setValue("e_fee", mainDatafee, divideMainDataIndex);
            model.setValue("e_discountamt", mainDatadiscountamt, divideMainDataIndex);
            model.setValue("e_receivableamt", mainDatareceivableamt, divideMainDataIndex);
            model.setValue("e_unlockamt", mainDataUnlockamt, divideMainDataIndex);
            model.setValue("e_unsettledamt", mainDataUnsettledamt, divideMainDataIndex);
            // The merged parent's status goes back to NORMAL, so it can be divided again later.
            model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue(), divideMainDataIndex);
            // Local amounts are recomputed from the new foreign totals, not summed from the two
            // rows' old local amounts.
            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(mainDatareceivableamt, exchangerate, quotation, round), divideMainDataIndex);
            model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(mainDatadiscountamt, exchangerate, quotation, round), divideMainDataIndex);
            model.setValue("e_localamt", QuotationHelper.callToCurrency(mainDataactamt, exchangerate, quotation, round), divideMainDataIndex);
            // The child is deleted only when the parent was a separate live row. In the restored
            // case the child row itself became the parent. The delete comes after the writes so
            // divideMainDataIndex still points at the right row.
            if (!useOldEntry) {
                model.deleteEntryRow("entry", currentRowIndex);
            }
            model.endInit();
        } else {
            //清分前
            model.setValue("e_settleorg", openorg.getPkValue(), currentRowIndex);
            model.beginInit();
            // A row that had no batch gets a fresh one from generateUUIDShort, so it can be found
            // later; a parent row keeps its existing batch.
            if (!flag) {
                model.setValue("e_orgsdividebatch", generateUUIDShort(cancelData.getPkValue()));
            }
            model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue());
            model.endInit();
        }
        // The grid is refreshed before the save, and the save option carries the operation name
        // and the selected entry's primary key.
        this.getView().updateView("entry");
        model.getEntryEntity("entry");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("thisRecOptype", "cancelOrgsDivide");
        operateOption.setVariableValue("beforeOpselectEntryId", cancelData.getPkValue().toString());
        this.invokeSaveOp(operateOption,
                ResManager.loadKDString("取消清分", "ReceiveSupDivideEditPlugin_12", "fi-cas-formplugin"));
    }

    /**
     * Returns the index of the first row that has a settlement org and whose divide batch equals
     * the given batch in its "src" form, with the prefix added when missing. Example: "k_101"
     * looks for "srck_101". It returns null when no row matches.
     */
    private Integer getMainDiviedData(DynamicObjectCollection entrys, String e_orgsdividebatch, Object pkValue) {
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject e_settleorg = entry.getDynamicObject("e_settleorg");
            String mainorgsdividebatch = e_orgsdividebatch;
            if (!e_orgsdividebatch.startsWith("src")) {
                mainorgsdividebatch = "src" + e_orgsdividebatch;
            }
            String e_orgsdividebatchEntry = entry.getString("e_orgsdividebatch");
            if (!CasHelper.isEmpty(e_settleorg) && !CasHelper.isEmpty(e_orgsdividebatchEntry) && e_orgsdividebatchEntry.equals(mainorgsdividebatch)) {
                return i;
            }
        }
        return null;
    }

    /**
     * 判断是否只选择一行
     */
    private boolean isOnlyChooseOneRow() {
        // Zero or one selected row returns true, and callers then work on the model's current row.
        // Two or more show an error and return false.
        EntryGrid entryCtr = (EntryGrid) this.getControl("entry");
        int[] selectRows = entryCtr.getSelectRows();
        if (EmptyUtil.isEmpty(selectRows) || selectRows.length == 1) {
            return true;
        } else {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请先选中要操作的行。",
                            "ReceiveSupDivideEditPlugin_8", "fi-cas-formplugin"));
            return false;
        }
    }

    /**
     * 判断挂合同号选择的分录是否满足补充合同的前置校验(未结算金额>0，未锁定金额>0,合同号、核心单据号、核心单据行号都为空)
     */
    private boolean isPassSupContractValid() {
        // True only for the current row when unsettled and unlocked are both above zero (null
        // fails), contract number and core bill number are empty, and core entry sequence is 0.
        // Example: unsettled 100, unlocked 40, no contract and sequence 0 gives true; unlocked 0
        // gives false.
        IDataModel model = this.getModel();
        DynamicObject rowInfo = model.getEntryRowEntity("entry", model.getEntryCurrentRowIndex("entry"));
        BigDecimal unSettledAmt = rowInfo.getBigDecimal("e_unsettledamt");
        BigDecimal unLockAmt = rowInfo.getBigDecimal("e_unlockamt");
        String contractNumber = rowInfo.getString("contractnumber");
        String coreBillNo = rowInfo.getString("e_corebillno");
        int coreEntrySeq = rowInfo.getInt("e_corebillentryseq");
        if (unSettledAmt != null && unLockAmt != null && BigDecimal.ZERO.compareTo(unSettledAmt) < 0
                && BigDecimal.ZERO.compareTo(unLockAmt) < 0) {
            if (EmptyUtil.isEmpty(contractNumber) && EmptyUtil.isEmpty(coreBillNo)) {
                if (EmptyUtil.isEmpty(coreEntrySeq) || (!EmptyUtil.isEmpty(coreEntrySeq) && coreEntrySeq == 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 以模态方式打开表单，关闭时回调本插件
     */
    private void showForm(String formId, Map<String, Object> formPOJO) {
        // The close callback id is formId plus "_callback", which is exactly what closedCallBack
        // switches on ("cas_supplecontract_callback", "cas_orgsdivide_callback").
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCloseCallBack(new CloseCallBack(this, formId + "_callback"));
        fsp.setCustomParam("formPOJO", formPOJO);
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * 确定撤合同
     */
    private void confirmCancelContract() {
        // Folds the current contract row back into its parent row, the row with the same batch and
        // no contract. If that parent is gone, it is rebuilt from the logged snapshot. Any settled
        // part stays on the contract row.
        IDataModel model = this.getModel();
        int currentRowIndex = model.getEntryCurrentRowIndex("entry");
        DynamicObjectCollection entryData = model.getEntryEntity("entry");

        DynamicObject cancelContractData = entryData.get(currentRowIndex);// 选中行
        String contractbatch = cancelContractData.getString("e_contractbatch");// UUID
        // dividestatus holds the row's contractnumber here, not a divide status.
        String dividestatus = cancelContractData.getString("contractnumber");// 合同号
        String corebilltype = cancelContractData.getString("e_corebilltype");// 核心单据类型

        // Without a contract batch the row cannot be tied to a parent, so nothing changes.
        if (CasHelper.isEmpty(contractbatch) || "".equals(contractbatch)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据错误。此数据不符合合同生成要求，无法进行撤销合同操作。",
                    "ReceiveSupDivideEditPlugin_10", "fi-cas-formplugin"));
            return;
        }
        // The row must carry a contract number or a core bill type; otherwise it is not a contract
        // row.
        if (CasHelper.isEmpty(dividestatus) && CasHelper.isEmpty(corebilltype)) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据错误。此数据不符合合同生成要求，无法进行撤销合同操作。",
                    "ReceiveSupDivideEditPlugin_10", "fi-cas-formplugin"));
            return;
        }
        Integer mainDataIndex = getMainData(entryData, contractbatch);// 父级分录下标
        DynamicObject mainData = null;// 父级分录行
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");// 汇率
        String quotation = this.getString("quotation");// 汇率类型
        DynamicObject currency = this.getDynamicObject("currency");
        // Precision defaults to 10 when the bill has no currency.
        int round = 10;
        if (currency != null) {
            round = currency.getInt("amtprecision");// 本位币精度
        }
        boolean dataDelete = false;
        boolean oldEntryDelete = false;
        String comeFromSource = null;
        // No live parent in the grid; the code tries the operation log, then falls back to
        // treating the row as standing alone.
        if (null == mainDataIndex) {
            if (contractbatch.contains("_")) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                // A missing bill key or an empty entry id part is queried as 0.
                QFilter recbillidQf = new QFilter("recbillid", "=", pkValue == null ? 0L : Long.parseLong(pkValue.toString()));
                QFilter recregisterQf = new QFilter("optype", "=", "positive_recregister");
                String substring = contractbatch.substring(contractbatch.indexOf("_") + 1);
                QFilter entryidQf = new QFilter("entryid", "=", StringUtils.isEmpty(substring) ? 0L : Long.parseLong(substring));
                QFilter detailinfoQf = new QFilter("entrydetailinfo", "is not null", null);
                DynamicObject[] recregisterRecoreds = BusinessDataServiceHelper.load("cas_recoplogbill", "entryid,entrydetailinfo,entrydetailinfo_TAG",
                        new QFilter[]{recbillidQf, recregisterQf, entryidQf, detailinfoQf});
                for (DynamicObject recregisterRecored : recregisterRecoreds) {
                    String mainDataStr = recregisterRecored.getString("entrydetailinfo_TAG");
                    if (CasHelper.isNotEmpty(mainDataStr)) {
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) mainEntityType.getProperty("entry");
                        Object[] mainDatas = DynamicObjectSerializeUtil.deserialize(mainDataStr, entryProp.getDynamicCollectionItemPropertyType());
                        if (!CasHelper.isEmpty(mainDatas) && mainDatas.length != 0) {
                            mainData = (DynamicObject) mainDatas[0];
                            // dataDelete means the parent came from the log. Its amounts are not
                            // used as a base, and its fields are copied into a target row further
                            // down.
                            dataDelete = true;
                            break;
                        }
                    }
                }
            }
            // No parent anywhere: the row stands alone, and comeFromSource records whether part of
            // it is already settled, which sends it down the direct database path below.
            if (CasHelper.isEmpty(mainData)) {
                //兼容之前数据，可能是单条数据
                dataDelete = false;
                mainData = cancelContractData;
                BigDecimal e_settledamt = cancelContractData.getBigDecimal("e_settledamt");
                if (!CasHelper.isEmpty(e_settledamt) && e_settledamt.compareTo(BigDecimal.ZERO) != 0) {
                    comeFromSource = "alSettleSelf";
                } else {
                    comeFromSource = "unSettleSelf";
                }
            }
        } else {
            mainData = entryData.get(mainDataIndex);
        }
        // The contract row's amounts, with empty values read as zero.
        BigDecimal e_settledamt = getBigDecimalProp(cancelContractData, "e_settledamt"); // 结算金额

        BigDecimal e_receivableamt = getBigDecimalProp(cancelContractData, "e_receivableamt"); // 收款金额
        BigDecimal e_discountamt = getBigDecimalProp(cancelContractData, "e_discountamt");
        BigDecimal e_fee = getBigDecimalProp(cancelContractData, "e_fee");
        BigDecimal e_actamt = getBigDecimalProp(cancelContractData, "e_actamt");
        BigDecimal e_lockamt = getBigDecimalProp(cancelContractData, "e_lockamt");
        BigDecimal e_unlockamt = getBigDecimalProp(cancelContractData, "e_unlockamt");// 未锁定金额
        BigDecimal e_unsettledamt = getBigDecimalProp(cancelContractData, "e_unsettledamt");// 未结算金额

        BigDecimal receivableamt = BigDecimal.ZERO;// 收款金额
        BigDecimal discountamt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        BigDecimal actamt = BigDecimal.ZERO;
        BigDecimal unlockamt = BigDecimal.ZERO;
        BigDecimal unsettledamt = BigDecimal.ZERO;

        // The parent's amounts become the base only when the parent is not a logged snapshot. In
        // the stand-alone case mainData is the row itself, but that path returns before these
        // values are used.
        if (!dataDelete) {
            receivableamt = getBigDecimalProp(mainData, "e_receivableamt");
            discountamt = getBigDecimalProp(mainData, "e_discountamt");
            fee = getBigDecimalProp(mainData, "e_fee");
            actamt = getBigDecimalProp(mainData, "e_actamt");
            unlockamt = getBigDecimalProp(mainData, "e_unlockamt");// 未锁定金额
            unsettledamt = getBigDecimalProp(mainData, "e_unsettledamt");// 未结算金额
        }     // 此处用于累加撤回后的数据到父级分录中

        //如果contractbatch是老数据跟汇一个组织的，找父级行从中取已有的contractbatch
        if (!contractbatch.contains("_")) {
            for (DynamicObject entryDatum : entryData) {
                String e_contractbatch = entryDatum.getString("e_contractbatch");
                if (CasHelper.isNotEmpty(e_contractbatch) && e_contractbatch.contains("_")) {
                    String[] arr = e_contractbatch.split("_");
                    if (contractbatch.equals(arr[0])) {
                        contractbatch = e_contractbatch;
                        break;
                    }
                }
            }
            contractbatch = contractbatch.contains("_") ? contractbatch : contractbatch + "_" + mainData.getPkValue();
        }

        // Stand-alone path: the bill is reloaded from the database and edited there instead of in
        // the model. The entry is picked by the grid's row index, so the loaded collection is
        // expected to be in grid order. The bill is saved directly and the view refreshed.
        if (comeFromSource != null) {
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "cas_recbill");
            Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
            DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("entry");
            DynamicObject entrytum = entrys.get(currentRowIndex);
            // Contract and core-bill fields are cleared on the row, and it gets the normalized
            // batch.
            entrytum.set("contractnumber", null);
            entrytum.set("e_corebillno", null);
            entrytum.set("e_corebillentryseq", null);
            entrytum.set("e_corebilltype", null);
            entrytum.set("e_contractbatch", contractbatch);
            // A settled part is split into a new row that copies every entry field, so the
            // contract fields remain on it. Example: receivable 1000, act 1000, settled 300, lock
            // 400. The old row becomes 700/700 with lock 100 and unlocked 600. The new row is
            // 300/300 with lock 300, unlocked 0 and settled 300.
            if ("alSettleSelf".equals(comeFromSource)) {
                DynamicObject addNew = entrys.addNew();
                for (String fileName : entryFileName) {
                    addNew.set(fileName, cancelContractData.get(fileName));
                }
                e_receivableamt = e_receivableamt.subtract(e_settledamt);
                e_actamt = e_actamt.subtract(e_settledamt);

                entrytum.set("e_receivableamt", e_receivableamt);
                entrytum.set("e_actamt", e_actamt);
                entrytum.set("e_settledamt", BigDecimal.ZERO);
                if (e_lockamt.compareTo(e_settledamt) > 0) {
                    entrytum.set("e_lockamt", e_lockamt.subtract(e_settledamt));
                } else {
                    entrytum.set("e_lockamt", BigDecimal.ZERO);
                }
                // Unlocked is derived after the lock was capped, so it equals the reduced
                // receivable minus the new lock.
                entrytum.set("e_unlockamt", e_receivableamt.subtract(entrytum.getBigDecimal("e_lockamt")));
                entrytum.set("e_receivablelocamt", QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round));
                entrytum.set("e_localamt", QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round));

                addNew.set("e_receivableamt", e_settledamt);
                addNew.set("e_fee", BigDecimal.ZERO);
                addNew.set("e_discountamt", BigDecimal.ZERO);
                addNew.set("e_actamt", e_settledamt);
                if (e_lockamt.compareTo(e_settledamt) <= 0) {
                    addNew.set("e_lockamt", e_lockamt);
                } else {
                    addNew.set("e_lockamt", e_settledamt);
                }
                addNew.set("e_unlockamt", (e_settledamt).subtract(addNew.getBigDecimal("e_lockamt")));//收款金额 - 锁定金额
                addNew.set("e_settledamt", e_settledamt);
                addNew.set("e_unsettledamt", BigDecimal.ZERO);
                addNew.set("e_receivablelocamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round));
                addNew.set("e_discountlocamt", BigDecimal.ZERO);
                addNew.set("e_localamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round));
                addNew.set("e_unsettledamt", BigDecimal.ZERO);
                addNew.set("e_contractbatch", contractbatch);
            }
            // This save goes straight through SaveServiceHelper without the operation option, so
            // the save operation's option-driven handling is not involved.
            SaveServiceHelper.save(new DynamicObject[]{recBill});
            this.getView().invokeOperation("refresh");
            return;
        }

        // Fee, unlocked, unsettled and discount of the contract row always go back to the parent
        // in full.
        unsettledamt = unsettledamt.add(e_unsettledamt);
        fee = fee.add(e_fee);
        unlockamt = unlockamt.add(e_unlockamt);
        discountamt = discountamt.add(e_discountamt);

        // Nothing settled: the whole row merges. With a logged parent, the row itself becomes the
        // parent. With a live parent, the row is marked for deletion after the parent is updated.
        if (BigDecimal.ZERO.compareTo(e_settledamt) == 0) { // 结算金额为0，整行数据撤销合同

            receivableamt = receivableamt.add(e_receivableamt);
            actamt = actamt.add(e_actamt);
            if (null == mainDataIndex && dataDelete) {
                mainDataIndex = currentRowIndex;
            } else {
                oldEntryDelete = true;
            }
        } else {// 有结算金额，撤销合同时，原行保留结算金额作为收款金额，其余金额累加回父级分录
            // With a logged parent and a settled part, a new row is created to hold the rebuilt
            // parent, while the contract row keeps the settled portion.
            if (null == mainDataIndex && dataDelete) {
                model.beginInit();
                mainDataIndex = this.getModel().createNewEntryRow("entry");
                model.endInit();
            }

            // Only the unsettled part of act and receivable goes back. Example: receivable 1000,
            // act 990, fee 10, settled 300, lock 300. The parent gains 690 act and 700 receivable,
            // and the row shrinks to 300/300 with unlocked 0.
            actamt = actamt.add(e_actamt.subtract(e_settledamt));
            receivableamt = receivableamt.add(e_receivableamt.subtract(e_settledamt));

            model.beginInit();
            model.setValue("e_fee", BigDecimal.ZERO, currentRowIndex);
            BigDecimal rowLockamt = e_lockamt.compareTo(e_settledamt) > 0 ? e_settledamt : e_lockamt;
            model.setValue("e_lockamt", rowLockamt, currentRowIndex);
            model.setValue("e_unlockamt", e_settledamt.subtract(rowLockamt), currentRowIndex);
            model.setValue("e_unsettledamt", BigDecimal.ZERO, currentRowIndex);
            model.setValue("e_discountamt", BigDecimal.ZERO, currentRowIndex);
            model.setValue("e_actamt", e_settledamt, currentRowIndex);
            model.setValue("e_receivableamt", e_settledamt, currentRowIndex);
            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round), currentRowIndex);
            model.setValue("e_discountlocamt", BigDecimal.ZERO, currentRowIndex);
            model.setValue("e_localamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round), currentRowIndex);
            // hasSettle makes the parent update below clear the contract fields and the settled
            // amount on the parent row.
            comeFromSource = "hasSettle";
            model.endInit();
        }
        // The logged snapshot is copied into the target row. The settlement org is set first,
        // outside init, and every other entry field follows inside init.
        if (dataDelete) {
            if (null != mainData) {
                model.setValue("e_settleorg", mainData.get("e_settleorg"), mainDataIndex);
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                model.beginInit();
                for (String fileName : entryFileName) {
                    if (fileName.equals("e_settleorg")) {
                        continue;
                    }
                    model.setValue(fileName, mainData.get(fileName), mainDataIndex);
                }
            }
            // The target row gets the normalized batch, so later lookups by batch find it as the
            // parent.
            model.setValue("e_contractbatch", contractbatch, mainDataIndex);
            model.endInit();
        }
        model.beginInit();
        // The parent's lock is derived as receivable minus unlocked rather than summed. Example:
        // receivable 1700 and unlocked 900 give lock 800.
        if (null != mainDataIndex) {
            model.setValue("e_fee", fee, mainDataIndex);
            model.setValue("e_unlockamt", unlockamt, mainDataIndex);
            model.setValue("e_unsettledamt", unsettledamt, mainDataIndex);
            model.setValue("e_discountamt", discountamt, mainDataIndex);
            model.setValue("e_actamt", actamt, mainDataIndex);
            model.setValue("e_receivableamt", receivableamt, mainDataIndex);
            model.setValue("e_lockamt", receivableamt.subtract(unlockamt), mainDataIndex);
            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), mainDataIndex);
            model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountamt, exchangerate, quotation, round), mainDataIndex);
            model.setValue("e_localamt", QuotationHelper.callToCurrency(actamt, exchangerate, quotation, round), mainDataIndex);
            if ("hasSettle".equals(comeFromSource)) {
                model.setValue("contractnumber", null, mainDataIndex);
                model.setValue("e_corebillno", null, mainDataIndex);
                model.setValue("e_corebillentryseq", null, mainDataIndex);
                model.setValue("e_corebilltype", null, mainDataIndex);
                model.setValue("e_settledamt", BigDecimal.ZERO, mainDataIndex);
            }
        }
        // The contract row is deleted only after all writes by index. Deleting earlier would shift
        // mainDataIndex when the parent lies below it.
        if (oldEntryDelete) {
            model.deleteEntryRow("entry", currentRowIndex);
        }
        model.endInit();
        this.getView().updateView("entry");
        model.getEntryEntity("entry");
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("thisRecOptype", "cancelContract");
        operateOption.setVariableValue("beforeOpselectEntryId", cancelContractData.getPkValue().toString());
        this.invokeSaveOp(operateOption,
                ResManager.loadKDString("撤销合同号", "ReceiveSupDivideEditPlugin_13", "fi-cas-formplugin"));
    }

    /**
     * 获取合同批次对应的父级分录
     */
    private Integer getMainData(DynamicObjectCollection entryData, String uuid) {
        // Finds the first row with empty contract number and core bill number whose contract batch
        // equals uuid. If uuid has no underscore, each row's batch is cut at its first "_" before
        // comparing. Example: "k" matches a row holding "k_101", but "k_101" matches only exactly.
        // It returns null when nothing matches.
        for (int i = 0; i < entryData.size(); i++) {
            DynamicObject rowInfo = entryData.get(i);
            String contractNumber = rowInfo.getString("contractnumber");
            String coreBillNo = rowInfo.getString("e_corebillno");
            String e_contractbatch = rowInfo.getString("e_contractbatch");
            if (!uuid.contains("_") && CasHelper.isNotEmpty(e_contractbatch) && e_contractbatch.contains("_")) {
                String[] arr = e_contractbatch.split("_");
                e_contractbatch = arr[0];
            }
            if (EmptyUtil.isEmpty(contractNumber) && EmptyUtil.isEmpty(coreBillNo)
                    && uuid.equals(e_contractbatch)) {
                return i;
            }
        }
        return null;
    }

    /**
     * Handles the two child forms closing. Empty return data, for example a form closed without
     * confirming, changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {

            case "cas_supplecontract_callback":// 补充合同号回调

                // Per the inline comments, e_discountamt and e_fee are what should remain on the
                // original row, while discountamt, fee and actamt belong to the new contract row.
                Map returnData = (HashMap) evt.getReturnData();
                if (!CasHelper.isEmpty(returnData)) {
                    Object contractnumber = returnData.get("contractnumber");
                    Object corebilltype = returnData.get("corebilltype");
                    Object corebillno = returnData.get("corebillno");
                    Object corebillentryseq = returnData.get("corebillentryseq");
                    BigDecimal receivableamt = (BigDecimal) returnData.get("receivableamt");//收款金额:收款金额
                    BigDecimal e_discountamt = (BigDecimal) returnData.get("e_discountamt");//折扣:父集分录折扣金额-挂合同分录折扣金额
                    BigDecimal discountamt = (BigDecimal) returnData.get("discountamt");//挂合同分录折扣
                    BigDecimal e_fee = (BigDecimal) returnData.get("e_fee");//手续费:父集分录手续费金额-挂合同分录手续费金额
                    BigDecimal fee = (BigDecimal) returnData.get("fee");//挂合同分录手续费
                    BigDecimal actamt = (BigDecimal) returnData.get("actamt");//挂合同分录到账确认金额
                    Object remark = returnData.get("remark");
                    String uuid = (String) returnData.get("uuid");
                    Object sourcebillid = returnData.get("sourcebillid");
                    Object fundflowitem = returnData.get("fundflowitem");
                    // A missing isWriteActAmt is read as false, so receivable is the given value
                    // and act is derived from it.
                    Boolean isWriteActAmt = (Boolean) returnData.get("isWriteActAmt");
                    if (CasHelper.isEmpty(isWriteActAmt)) {
                        isWriteActAmt = false;
                    }
                    IDataModel model = this.getModel();
                    // The init block stays open while the new row is created and filled, and is
                    // closed briefly only to set the settlement org.
                    this.getModel().beginInit();
                    int entryCount = model.getEntryCurrentRowIndex("entry");
                    DynamicObjectCollection entrys = model.getEntryEntity("entry");

                    DynamicObject rowInfo = entrys.get(entryCount);// 选中行
                    BigDecimal e_actamt = rowInfo.getBigDecimal("e_actamt");
                    BigDecimal e_receivableamt = rowInfo.getBigDecimal("e_receivableamt");
                    // A key without an underscore gets an entry id suffix. That is the id part of
                    // the row's divide batch if it has one, otherwise the row's primary key.
                    // Example: "k1" with divide batch "d9_101" becomes "k1_101"; with no divide
                    // batch and row key 205 it becomes "k1_205".
                    if (!uuid.contains("_")) {
                        String e_orgsdividebatch = rowInfo.getString("e_orgsdividebatch");
                        if (CasHelper.isNotEmpty(e_orgsdividebatch) && e_orgsdividebatch.contains("_")) {
                            String substring = e_orgsdividebatch.substring(e_orgsdividebatch.indexOf("_") + 1);
                            uuid = uuid + "_" + substring;
                        } else {
                            uuid = uuid + "_" + rowInfo.getPkValue();
                        }
                    }

                    // 新增分录
                    int entry = this.getModel().createNewEntryRow("entry");
                    Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                    for (String fileName : entryFileName) {
                        if (fileName.equals("e_settleorg") || fileName.equals("e_contractbatch")
                                || fileName.equals("e_dividestatus") || fileName.equals("e_orgsdividebatch")
                                || fileName.equals("recorg")
                                || fileName.equals("e_corebilltype")
                                || fileName.equals("e_corebillno")
                                || fileName.equals("e_corebillentryseq")
                                || fileName.equals("e_lockamt") || fileName.equals("e_unlockamt")
                                || fileName.equals("e_settledamt")) {
                            continue;
                        }
                        model.setValue(fileName, rowInfo.get(fileName), entry);
                    }
                    BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
                    String quotation = this.getString("quotation");
                    DynamicObject currency = this.getDynamicObject("currency");
                    int round = 10;
                    if (currency != null) {
                        round = currency.getInt("amtprecision");
                    }
                    //绑币别的时候要先触发绑币别事件，将原币精度覆盖进去
                    this.getModel().endInit();
                    model.setValue("e_settleorg", rowInfo.get("e_settleorg"), entry);
                    this.getModel().beginInit();
                    //收款金额等于折扣、手续费、到账确认金额之和
                    if (isWriteActAmt) {
                        receivableamt = actamt.add(discountamt).add(fee);
                    } else {
                        actamt = receivableamt.subtract(discountamt).subtract(fee);
                    }
                    model.setValue("e_receivableamt", receivableamt, entry);
                    model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), entry);
                    model.setValue("e_discountamt", discountamt, entry);
                    model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountamt, exchangerate, quotation, round), entry);
                    model.setValue("e_fee", fee, entry);
                    model.setValue("e_actamt", actamt, entry);
                    model.setValue("e_localamt", QuotationHelper.callToCurrency(actamt, exchangerate, quotation, round), entry);
                    // The new contract row starts fully unlocked and fully unsettled for its whole
                    // receivable amount.
                    model.setValue("e_lockamt", BigDecimal.ZERO, entry);
                    model.setValue("e_unlockamt", receivableamt, entry);
                    model.setValue("e_settledamt", BigDecimal.ZERO, entry);
                    model.setValue("e_unsettledamt", receivableamt, entry);
                    model.setValue("e_remark", remark, entry);
                    model.setValue("contractnumber", contractnumber, entry);
                    model.setValue("e_corebilltype", corebilltype, entry);
                    model.setValue("e_corebillno", corebillno, entry);
                    model.setValue("e_corebillentryseq", corebillentryseq, entry);
                    model.setValue("e_contractbatch", uuid, entry);

                    model.setValue("e_sourcebillid", sourcebillid, entry);
                    model.setValue("e_fundflowitem", fundflowitem, entry);

                    this.getModel().endInit();

                    // 原始行数据处理
                    BigDecimal e_lockamt = rowInfo.getBigDecimal("e_lockamt");
                    BigDecimal e_settledamt = rowInfo.getBigDecimal("e_settledamt");

                    // 到账确认金额
                    e_actamt = e_actamt.subtract(actamt);

                    // 判断是否整行数据都清掉
                    if (e_actamt.compareTo(BigDecimal.ZERO) == (0) && e_discountamt.compareTo(BigDecimal.ZERO) == (0)
                            && e_fee.compareTo(BigDecimal.ZERO) == (0) && e_lockamt.compareTo(BigDecimal.ZERO) == (0)
                            && e_settledamt.compareTo(BigDecimal.ZERO) == (0)) {
                        model.deleteEntryRow("entry", entryCount);
                    } else {

                        // 收款金额
                        e_receivableamt = e_receivableamt.subtract(receivableamt);

                        model.beginInit();
                        // 合同批次
                        model.setValue("e_contractbatch", uuid, entryCount);
                        model.setValue("e_actamt", e_actamt, entryCount);
                        model.setValue("e_fee", e_fee, entryCount);
                        model.setValue("e_discountamt", e_discountamt, entryCount);
                        model.setValue("e_unlockamt", e_receivableamt.subtract(e_lockamt), entryCount);
                        model.setValue("e_unsettledamt", e_receivableamt.subtract(e_settledamt), entryCount);
                        model.setValue("e_receivableamt", e_receivableamt, entryCount);
                        model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round),
                                entryCount);
                        model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(e_discountamt, exchangerate, quotation, round),
                                entryCount);
                        model.setValue("e_localamt", QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round), entryCount);
                        model.endInit();
                    }
                    // Grid refreshed before the save; the option names suppleContract and carries
                    // the original row's primary key.
                    this.getView().updateView("entry");

                    model.getEntryEntity("entry");
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("thisRecOptype", "suppleContract");
                    operateOption.setVariableValue("beforeOpselectEntryId", rowInfo.getPkValue().toString());
                    this.invokeSaveOp(operateOption,
                            ResManager.loadKDString("补充合同号", "ReceiveSupDivideEditPlugin_14", "fi-cas-formplugin"));
                }
                break;
            case "cas_orgsdivide_callback":// 组织间清分回调
                // Division callback: a new row for the target organization takes the returned act,
                // fee and discount, and the original row keeps what is left.
                Map divideOrgData = (HashMap) evt.getReturnData();
                if (!CasHelper.isEmpty(divideOrgData)) {
                    IDataModel model = this.getModel();
                    BigDecimal discountamt = (BigDecimal) divideOrgData.get("discountamt");// 折扣
                    BigDecimal fee = (BigDecimal) divideOrgData.get("fee");// 手续费
                    BigDecimal actamt = (BigDecimal) divideOrgData.get("actamt");// 到账确认金额

                    Object settleorg = divideOrgData.get("settleorg");// 结算组织
                    String uuid = (String) (divideOrgData.get("uuid"));// UUID
                    Object remark = divideOrgData.get("remark");// 备注
                    divideOrgData.get("fundflowitem");

                    int entryCount = model.getEntryCurrentRowIndex("entry");
                    DynamicObjectCollection entrys = model.getEntryEntity("entry");
                    DynamicObject rowInfo = entrys.get(entryCount);// 选中行

                    // A returned key without an underscore gets the id part of the row's contract
                    // batch, or else the row's primary key, matching the contract callback's rule.
                    if (CasHelper.isNotEmpty(uuid) && !uuid.contains("_")) {
                        String e_contractbatch = rowInfo.getString("e_contractbatch");
                        if (CasHelper.isNotEmpty(e_contractbatch) && e_contractbatch.contains("_")) {
                            String substring = e_contractbatch.substring(e_contractbatch.indexOf("_") + 1);
                            uuid = uuid + "_" + substring;
                        } else {
                            uuid = uuid + "_" + rowInfo.getPkValue();
                        }
                    }

                    // The original row's amounts, with empties read as zero, before anything is
                    // moved.
                    BigDecimal e_discountamt = getBigDecimalProp(rowInfo, "e_discountamt");// 折扣
                    BigDecimal e_fee = getBigDecimalProp(rowInfo, "e_fee");// 手续费
                    BigDecimal e_actamt = getBigDecimalProp(rowInfo, "e_actamt");// 到账确认金额

                    this.getModel().beginInit();
                    // The new row is created inside the init block and copies the same field set
                    // as the contract callback.
                    int entry = this.getModel().createNewEntryRow("entry");
                    Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                    for (String fileName : entryFileName) {
                        if (fileName.equals("e_settleorg") || fileName.equals("e_contractbatch")
                                || fileName.equals("e_dividestatus") || fileName.equals("e_orgsdividebatch")
                                || fileName.equals("recorg")
                                || fileName.equals("e_corebilltype")
                                || fileName.equals("e_corebillno")
                                || fileName.equals("e_corebillentryseq")
                                || fileName.equals("e_lockamt") || fileName.equals("e_unlockamt")
                                || fileName.equals("e_settledamt")) {
                            continue;
                        }
                        model.setValue(fileName, rowInfo.get(fileName), entry);
                    }
                    BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
                    String quotation = this.getString("quotation");
                    DynamicObject currency = this.getDynamicObject("currency");
                    int round = currency.getInt("amtprecision");
                    //绑定结算组织前结束初始化，使值变更事件生效
                    this.getModel().endInit();
                    model.setValue("e_settleorg", settleorg, entry);

                    model.beginInit();
                    model.setValue("e_actamt", actamt, entry);
                    model.setValue("e_remark", remark, entry);// 备注

                    // The new child row gets the batch without the "src" prefix, while the
                    // original row below keeps the uuid exactly as returned.
                    String correctUuid = getCorrectUuid(uuid);
                    model.setValue("e_orgsdividebatch", correctUuid, entry);// UUID
                    // 被分摊行折扣 减折扣
                    e_discountamt = e_discountamt.subtract(discountamt);
                    e_fee = e_fee.subtract(fee);
                    // 次分录数据
                    model.setValue("e_fee", fee, entry);
                    model.setValue("e_discountamt", discountamt, entry);
                    // 收款金额等于到账确认金额+手续费+折扣
                    BigDecimal receivableamt = actamt.add(fee).add(discountamt);
                    model.setValue("e_receivableamt", receivableamt, entry);

                    // 根据系统参数cs118决定新分录金额记为锁定金额还是未锁定金额
                    long id = (Long) this.getModel().getDataEntity().getDynamicObject("org").getPkValue();
                    // The boolean system parameter cs118 of the bill's org decides whether the new
                    // row's receivable is booked as locked or unlocked; unsettled is always the
                    // full receivable.
                    boolean isCS089 = SystemParameterHelper.getParameterBoolean(id, "cs118");
                    if (isCS089) {
                        model.setValue("e_lockamt", receivableamt, entry);
                    } else {
                        model.setValue("e_unlockamt", receivableamt, entry);
                    }
                    model.setValue("e_unsettledamt", receivableamt, entry);
                    // The new row is marked WAITDIVIDE, one of the statuses cancelorgsdivide
                    // accepts.
                    model.setValue("e_dividestatus", DivideStatusEnum.WAITDIVIDE.getValue(), entry);// 待清分
                    model.setValue("e_receivablelocamt",
                            QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), entry);
                    model.setValue("e_discountlocamt",
                            QuotationHelper.callToCurrency(discountamt, exchangerate, quotation, round), entry);
                    model.setValue("e_localamt", QuotationHelper.callToCurrency(actamt, exchangerate, quotation, round),
                            entry);

                    // 原始分录处理
                    // 到账确认金额
                    e_actamt = e_actamt.subtract(actamt);
                    BigDecimal e_lockamt = getBigDecimalProp(rowInfo, "e_lockamt");// 锁定金额
                    BigDecimal e_settledamt = getBigDecimalProp(rowInfo, "e_settledamt");// 结算金额

                    // 判断是否整行数据都清掉
                    if (e_actamt.compareTo(BigDecimal.ZERO) == (0) && e_discountamt.compareTo(BigDecimal.ZERO) == (0)
                            && e_fee.compareTo(BigDecimal.ZERO) == (0) && e_lockamt.compareTo(BigDecimal.ZERO) == (0)
                            && e_settledamt.compareTo(BigDecimal.ZERO) == (0)) {
                        model.deleteEntryRow("entry", entryCount);
                    } else {

                        // 分摊后的原始行收款金额 直接取分摊后的另外三个值 相加
                        BigDecimal e_receivableamt = e_actamt.add(e_fee).add(e_discountamt);
                        model.setValue("e_receivableamt", e_receivableamt, entryCount);
                        model.setValue("e_unlockamt", e_receivableamt.subtract(e_lockamt), entryCount);
                        model.setValue("e_unsettledamt", e_receivableamt.subtract(e_settledamt), entryCount);

                        model.setValue("e_actamt", e_actamt, entryCount);
                        model.setValue("e_fee", e_fee, entryCount);
                        model.setValue("e_discountamt", e_discountamt, entryCount);

                        model.setValue("e_orgsdividebatch", uuid, entryCount);// UUID

                        model.setValue("e_receivablelocamt",
                                QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round),
                                entryCount);
                        model.setValue("e_discountlocamt",
                                QuotationHelper.callToCurrency(e_discountamt, exchangerate, quotation, round),
                                entryCount);
                        model.setValue("e_localamt",
                                QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round), entryCount);
                    }
                    // The init block opened before the new row was filled is closed here, covering
                    // the original-row updates too.
                    model.endInit();
                    this.getView().updateView("entry");

                    model.getEntryEntity("entry");
                    OperateOption operateOption = OperateOption.create();
                    // orgsDivideOp is also the value invokeSaveOp checks to undo a failed save.
                    operateOption.setVariableValue("thisRecOptype", "orgsDivideOp");
                    operateOption.setVariableValue("beforeOpselectEntryId", rowInfo.getPkValue().toString());
                    this.invokeSaveOp(operateOption,
                            ResManager.loadKDString("组织间清分", "ReceiveSupDivideEditPlugin_15", "fi-cas-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 调用保存单据操作
     */
    private void invokeSaveOp(OperateOption operateOption, String opType) {

        // The database copy of the bill is loaded before saving, so a failed division can be
        // rolled back from it.
        DynamicObject recBillDO = this.getModel().getDataEntity(true);
        DynamicObject beforeSaveRecBill = BusinessDataServiceHelper.loadSingle(recBillDO.getPkValue(),
                recBillDO.getDynamicObjectType().getName());

        String entityName = recBillDO.getDataEntityType().getName();
        // The save runs without throwing; failures come back in the result and are reported below.
        OperationResult result = OperateServiceHelper.execOperateWithoutThrow("save", entityName,
                new DynamicObject[]{recBillDO}, operateOption);
        // After a failed division save, the stored bill is put back to the pre-save copy. Rows
        // whose key existed before get every entry field copied back, new rows are removed, and
        // the bill is saved again. Other operations only show the errors.
        if (result != null && !result.isSuccess()) {
            if ("orgsDivideOp".equals(operateOption.getVariableValue("thisRecOptype"))) {
                DynamicObjectCollection beforeEntry = beforeSaveRecBill.getDynamicObjectCollection("entry");
                DynamicObject afterSaveRecBill = BusinessDataServiceHelper.loadSingle(recBillDO.getPkValue(),
                        recBillDO.getDynamicObjectType().getName());
                DynamicObjectCollection afterEntry = afterSaveRecBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = afterEntry.iterator();
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    Boolean flag = false;
                    for (DynamicObject before : beforeEntry) {
                        if (!before.getPkValue().toString().equals(next.getPkValue().toString())) {
                            continue;
                        }
                        for (String fileName : entryFileName) {
                            next.set(fileName, before.get(fileName));
                        }
                        flag = true;
                        break;
                    }
                    if (!flag) {
                        iterator.remove();
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{afterSaveRecBill});
            }
            // Errors are shown in the operation-result form under the name "orgsdivide", whatever
            // operation failed.
            showOperationResultMulti(result, "orgsdivide");
        } else if (result != null && result.isSuccess()) {
            // Success message with the operation name, shown for 4000 ms.
            this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("%s操作成功。", "ReceiveSupDivideEditPlugin_16", "fi-cas-formplugin"), opType), 4000);
        }
        // The view is refreshed whatever the outcome, including a null result.
        this.getView().invokeOperation("refresh");
    }

    /**
     * Opens the bos_operationresult form modally with at most five error messages inside an HTML
     * div. hasMore is set when there are more than five, and the bill numbers are passed only when
     * at least one key succeeded.
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName) {

        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");// 操作结果报告单
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<>(16);
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()
                && !operationResult.getBillNos().isEmpty()) {
            pkNumbers.putAll(operationResult.getBillNos());
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        final int displayCount = 5;
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = errorInfos.size();
        for (int i = 0; (i < displayCount && i < len); i++) {
            errorInfos.get(i).getMessage().toLowerCase();
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > displayCount);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    /**
     * 获取分录行的该字段数据，为空时返回0
     */
    private BigDecimal getBigDecimalProp(DynamicObject data, String prop) {
        // Returns zero instead of null or empty, so the callers can add and subtract without null
        // checks.
        BigDecimal value = data.getBigDecimal(prop);
        if (CasHelper.isEmpty(value)) {
            value = BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * 生成UUID 通过时间+分录id保证唯一
     */
    private String generateUUIDShort(Object entryId) {
        // Builds a 14-digit timestamp to the second, then the first 10 hex characters of a random
        // UUID, "_" and the entry id. Neither part before the underscore contains one, so the id
        // after the first underscore is parsed back correctly elsewhere.
        String currTime = DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
        return currTime + UUID.randomUUID().toString().replace("-", "").substring(0, 10) + "_" + entryId;
    }

}
