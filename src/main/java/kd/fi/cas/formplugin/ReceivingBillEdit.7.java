/*
 * Form plugin for editing a receiving bill (cas_recbill). After data binding it works out the
 * header receiving type from the entry rows, fills defaults such as settlement organisation, bank
 * and book date, and sets which fields are visible or editable. The user's answer in a confirm box
 * starts the follow-up operation: cancel receipt, delete or clearing receiving types. Before an
 * operation runs it checks row selection and account state, adds option variables, and for
 * receiving may open a draft selection dialog instead of going on. Several steps read the
 * multireceivingtype flag, which fillterEntryReceType sets, so that method must run before them.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.helper.RecDraftHelper;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Sets the form up once the model is bound. The setup writes many default values, so the last
     * step clears the changed flag to keep the bill from showing as modified.
     */
    public void afterBindData() {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject editData = model.getDataEntity();
        this.fillToolBar();
        //源单类型
        String sourcebilltype = editData.getString("sourcebilltype");
        // Runs early because setSettleOrg and setEcorebilltype below read the receivingtype and
        // multireceivingtype values it may set.
        fillterEntryReceType();
        //有源单时，隐藏复制分录行按钮
        if (!CasHelper.isEmpty(sourcebilltype)) {
            getView().setVisible(false, "copyentryrow");
        }
        // A bill whose source is a payment bill may not have its payee or payer changed.
        if ("cas_paybill".equals(sourcebilltype)) {
            getView().setVisible(false, "changepayee");
            getView().setVisible(false, "changepayer");
        }
        this.fillPayerType();
        //业务流来源 并且是新增单据时
        if (this.isBotpNew()) {
            DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
            if (cur == null) {
                this.getView().setEnable(false, new String[]{"bar_save", "bar_submit"});
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(this.getDynamicObject("org"), "name")));
                return;
            }

                // Our bank account gives the payee bank and the account's opening organisation.
                DynamicObject accountBank = getDynamicObject("accountbank");
                if (accountBank != null) {
                    setValueIfAbsent("payeebank", accountBank.getDynamicObject("bank"));
                    setValueIfAbsent("openorg", accountBank.getDynamicObject("openorg"));//我方银行账户的开户组织
                }
                this.fillFundflowItem(false);
        }
        // True means binding mode, so only settlement organisations that are still empty get
        // filled.
        this.setSettleOrg(true);
        setPayerInfo4Lb();
        setPayeeInfo4Lb();
        this.setCurrencyEditable();//收付款币别
        this.setEntryAmountCaption();
        this.setExchangerateEditable();
        this.setEcorebilltype();
        this.showChargeReason();

        // A bill made from another receiving bill keeps its payer and actual amount fixed.
        if ("cas_recbill".equals(sourcebilltype)) {
            this.getView().setVisible(false, "changepayer");
            this.getView().setEnable(false, "e_actamt");
        }
        Date bookDate = (Date) this.getModel().getValue("bookdate");
        // With no book date, the helper sets both the date and the control's minimum date. With a
        // date already there, only the minimum date is set and the stored value is kept.
        if (bookDate == null) {
            //设置时间控件的最小日期,并赋值给日期字段
            BookDateHelper.setBookDate(this.getPk("org"), this.getModel(), this.getView());
        } else {
            BookDateHelper.setMiniDate(this.getPk("org"), this.getView(), false);
        }
        this.getModel().setDataChanged(false);
    }

    /**
     * 单据上的收款类型是否多种&&设置默认值
     */
    public void fillterEntryReceType() {
        // Set when an entry row does not add a new type to the map, for example when its type is
        // empty.
        boolean ishavenull = false;
        // Fixed receiving type record, used only as the header default when the rows hold more
        // than one type.
        DynamicObject defaultPayMentBillType = BusinessDataServiceHelper.loadSingle(Long.valueOf(1833464176371407872L), "cas_receivingbilltype");
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue("receivingtype");
        //定义集合用于判断分录行收款类型唯一性
        Map<Long, DynamicObject> entryReceTypes = new HashMap<Long, DynamicObject>(4);


        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entry");
        for (DynamicObject entry : entrys) {
            DynamicObject e_paymenttype = entry.getDynamicObject("e_receivingtype");
            if (e_paymenttype != null && !entryReceTypes.containsKey(e_paymenttype.getLong("id"))) {
                entryReceTypes.put(e_paymenttype.getLong("id"), e_paymenttype);
            } else {
                ishavenull = true;
            }
        }

        //如果有分录行填写了收款类型
        if (entryReceTypes != null && entryReceTypes.size() > 0) {
            //如果是多种收款类型
            if (entryReceTypes.size() > 1) {
                this.getModel().setValue("multireceivingtype", true);
                //表头收款类型为空默认值
                if (receivingtype == null) {
                    this.getModel().setValue("receivingtype", defaultPayMentBillType);
                }
            }
            //分录行只有一种收款类型
            else {
                // The bill is marked single-type only when every row added its type to the map.
                if (!ishavenull) {
                    this.getModel().setValue("multireceivingtype", false);
                }
                //表头收款类型为空
                if (receivingtype == null) {
                    // The map has exactly one entry here, so the loop copies that single type into
                    // the empty header.
                    for (Map.Entry<Long, DynamicObject> payType : entryReceTypes.entrySet()) {
                        this.getModel().setValue("receivingtype", payType.getValue());
                    }
                }
            }
        } else {
            //所有分录行收款类型都为空
            if (receivingtype != null) {
                // No row has a type, so the header type is copied into every row and the bill is
                // marked single-type.
                for (int i = 0; i < entrys.size(); i++) {
                    this.getModel().setValue("e_receivingtype", receivingtype, i);
                }
                this.getModel().setValue("multireceivingtype", false);
            }
        }
    }


    /**
     * 收款单退单提示&原因
     */
    private void showChargeReason() {
        Object chargereason = this.getModel().getValue("reason");
        // The page cache key limits the charge-back message to once per page, even if binding runs
        // again.
        if (chargereason != null && !"".equals(chargereason) && this.getPageCache().get("chargereason") == null) {
            String msg = String.format(ResManager.loadKDString("收款单“%1$s”已退单。退单原因：%2$s", "ReceivingBillEdit_17", "fi-cas-formplugin"), this.getModel().getValue("billno"), String.valueOf(chargereason));
            this.getView().showMessage(msg);
            this.getPageCache().put("chargereason", "yes");
        }
    }

    /**
     * Fills the core bill type drop-down on the entry rows. The items are chosen by whether the
     * bill is multi-type and by the header type's ispartreceivable flag.
     */
    private void setEcorebilltype() {

        List<ComboItem> coreComboItem = new ArrayList<>();
        boolean isPartReceivable = false;
        //收款类型是否多种
        boolean multireceivingtype = (boolean) (this.getModel().getValue("multireceivingtype"));
        if (multireceivingtype) {
            // For a multi-type bill the list is the items of both combo properties, settle items
            // first.
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("settlecorebilltype");
            ComboProp propertyUn = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty("unsettlecorebilltype");
            this.getCoreComboItem(coreComboItem, property, false);
            // isRepeat true drops mscon_performplanin from the second property, so it appears at
            // most once, from the settle list.
            this.getCoreComboItem(coreComboItem, propertyUn, true);
        } else {
            //收款类型是否协同处理
            DynamicObject recType = getDynamicObject("receivingtype");
            isPartReceivable = recType != null && recType.getBoolean("ispartreceivable");
            //是否协同处理
            String selectType = isPartReceivable ? "settlecorebilltype" : "unsettlecorebilltype";
            ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_recbill").getProperty(selectType);
            this.getCoreComboItem(coreComboItem, property, false);
        }
        //是否多种收款类型 + 是否协同处理 + coreComboItem
        CoreBillSettingHelper.setCoreBillTypeComboItem("cas_recbill", multireceivingtype, isPartReceivable, coreComboItem);


        ComboEdit coreCbo = (ComboEdit) this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * 收集可见的下拉项，isRepeat为true时跳过mscon_performplanin项
     */
    private void getCoreComboItem(List<ComboItem> coreComboItem, ComboProp property, boolean isRepeat) {
        // Appends to the caller's list in metadata order. A null property or an empty item list
        // adds nothing.
        if (EmptyUtil.isNoEmpty(property)) {
            List<ValueMapItem> ComboItems = property.getComboItems();
            if (EmptyUtil.isNoEmpty(ComboItems)) {
                for (ValueMapItem valueMapItem : ComboItems) {
                    if (isRepeat && "mscon_performplanin".equals(valueMapItem.getValue()))
                        continue;
                    // Items marked as not visible in metadata are never offered.
                    if (!valueMapItem.isItemVisible()) {
                        continue;
                    }
                    ComboItem comboItem = new ComboItem(valueMapItem.getName(), (String) valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
    }

    private void setDefaultExratetable(Long orgId) {

        // Starts at 0, and 0 is what gets written if the lookup throws.
        Long exchangeRateTableId = 0L;
        try {
            exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
        } catch (Exception e) {

        }
        getModel().setValue("exratetable", exchangeRateTableId);
    }

    /**
     * Sets when the entry settlement organisation is visible, then fills it from our account's
     * opening organisation. isBindData true fills only empty rows, and false overwrites every row.
     */
    private void setSettleOrg(boolean isBindData) {
        IDataModel model = getModel();
        DynamicObject receivingtype = (DynamicObject) getValue("receivingtype");
        Object openOrg = model.getValue("openorg"); //我方账户的开户组织
        if (receivingtype != null) {
            boolean multireceivingtype = (boolean) (this.getModel().getValue("multireceivingtype"));

            // Example: a single type with ispartreceivable false is hidden here. If its biztype is
            // agent receiving, the check below makes it visible again.
            if (multireceivingtype || receivingtype.getBoolean("ispartreceivable")) {
                getView().setVisible(true, new String[]{"e_settleorg"});
            } else {
                if (!multireceivingtype) {
                    getView().setVisible(false, new String[]{"e_settleorg"});
                }
            }
            // 如果收款类型是代理收款:设置结算组织可见
            if (!multireceivingtype && RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingtype.getString("biztype"))) {
                getView().setVisible(true, new String[]{"e_settleorg"});
            }
        } else {
            getView().setVisible(false, new String[]{"e_settleorg"});
        }

        //源单为财务应收单时不设置结算组织
        Object sourceBillType = model.getValue("sourcebilltype");
        // Rows on a bill from a finance receivable bill keep their settlement organisations as
        // they are.
        if ("ar_finarbill".equals(sourceBillType)) {
            return;
        }
        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject) openOrg;

            // With no opening organisation, no row is changed.
            for (int i = 0; i < model.getEntryRowCount("entry"); i++) {
                //绑定数据时，仅为空的结算组织设置默认值
                if (isBindData && CasHelper.isEmpty(model.getValue("e_settleorg", i))) {
                    setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
                //非绑定数据时，全部设置为开户组织
                if (!isBindData) {
                    setValue("e_settleorg", accountOrg.getPkValue(), i);
                }
            }
        }
    }

    /**
     * Only ever disables the exchange rate. If the currencies differ or one is missing, it leaves
     * the current state alone.
     */
    protected void setExchangerateEditable() {
        DynamicObject srcCurrency = getDynamicObject("currency");
        DynamicObject destCurrency = getDynamicObject("basecurrency");
        if (srcCurrency != null && destCurrency != null) {
            //币别与本位币相同时汇率不可编辑
            if (srcCurrency.getLong("id") == destCurrency.getLong("id")) {
                getView().setEnable(false, new String[]{"exchangerate"});
            }
            return;
        }
    }

    /**
     * Currency is locked on a bill created from a source bill. Otherwise the settlement account
     * decides, and with no account selected it stays editable.
     */
    private void setCurrencyEditable() {
        boolean isCurrencyEditable = true;
        if (isBotpCreate()) {
            isCurrencyEditable = false;
        } else {
            DynamicObject settleType = getDynamicObject("settletype");
            boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
            if (isCash) {
                DynamicObject accountCash = getDynamicObject("accountcash");
                if (accountCash != null) {
                    // A cash account flagged isbycurrency fixes the currency.
                    isCurrencyEditable = !accountCash.getBoolean("isbycurrency");
                }
            } else {
                DynamicObject accountBank = getDynamicObject("accountbank");
                if (accountBank != null) {
                    // A bank account allows a currency change only when it is multi-currency.
                    isCurrencyEditable = accountBank.getBoolean("ismulcurrency");
                }
            }
        }
        getView().setEnable(isCurrencyEditable, new String[]{"currency"});
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The parent handles its own callbacks first. Each branch below reacts only to its
        // callback id.
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, "CONFIRM_CANCELREC_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            DynamicObject recObj;
            String billno = (String) getModel().getValue("billno");
            // Reloads the bill by bill number to get a record with id for the settlement check.
            // Cancel receipt runs only when the helper returns false.
            recObj = BusinessDataServiceHelper.loadSingle("cas_recbill", "id,billno", new QFilter[]{new QFilter("billno", "=", billno)});
            if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, getView(), recObj)) {
                getView().invokeOperation("cancelrec");
            }
        } else if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            getView().invokeOperation("cancelrec");
        } else if (id.equals("CONFIRM_DEL_CALLBACK")) {
            OperateOption option = OperateOption.create();
            if (MessageBoxResult.Yes.equals(res)) {
                // delrecpay=1 tells the delete operation that the user answered Yes.
                option.setVariableValue("delrecpay", "1");
                getView().invokeOperation("delete", option);
            }
        } else if (id.equals("CONFIRM_DELETE_CALLBACK")) {
            if (MessageBoxResult.Yes.equals(res)) {
                getView().invokeOperation("delete");
            }
        } else if ("clearReceivingTypeConfirm".equals(id)) {
            // Yes clears the header type and every row type. Cancel sets the bill back to
            // multi-type. No changes nothing.
            if (MessageBoxResult.Yes.equals(res)) {
                getModel().setValue("receivingtype", null);
                for (int i = 0; i < getModel().getEntryRowCount("entry"); ++i) {
                    setValue("e_receivingtype", null, i);
                }
            } else if (MessageBoxResult.Cancel.equals(res)) {
                getModel().setValue("multireceivingtype", Boolean.valueOf(true));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The same source object is used as AbstractOperate for its option and as FormOperate for
        // its key.
        AbstractOperate op = (AbstractOperate) args.getSource();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("copyentryrow".equals(operateKey)) { //校验分录列表有没有选中的data
            EntryGrid entry = (EntryGrid) getControl("entry");
            // Copying rows needs at least one selected entry row, and a tip is shown when none is
            // selected.
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                return;
            }
        }

        if ("trackdown".equals(operateKey)) {
            DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                // 若结算方式属于settleTypes时，传递botp_track_edit_status为true
                if (EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        }

        if ("deleteentry".equals(operateKey)) { //校验分录列表有没有选中的data
            EntryGrid entry = (EntryGrid) getControl("entry");
            if (entry.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中要操作的行。", "ReceivingBillEdit_9", "fi-cas-formplugin"));
                return;
            }
        }

        if ("recbook".equals(operateKey)) {
            DynamicObject accountBank = getDynamicObject("accountbank");
            if (null != accountBank) {
                // A closed bank account stops booking with a business exception, which aborts the
                // operation.
                if (AccountBankHelper.isClosed(accountBank.getLong("id"))) {
                    String errorMsg = String.format(ResManager.loadKDString("账户%s已销户，无法进行业务处理。", "PaymentErrorCode_47", "fi-cas-business"), accountBank.getString("number"));
                    throw new KDBizException(errorMsg);
                }
            }
        }

        if ("receivingrec".equals(operateKey)) {
            Object recPkValue = this.getModel().getDataEntity().getPkValue();
            String sourceBillType = (String) this.getValue("sourcebilltype");
            // Bills whose source is the claim center are received without any draft handling.
            if ("cas_claimcenterbill".equals(sourceBillType))
                return;
            String draftIds = op.getOption().getVariableValue("draftids", ""); // 选择的票据id
            // Draft ids already in the option, for example from the selection dialog, let the
            // operation run unchanged.
            if (StringUtils.isEmpty(draftIds)) {
                // 该收款单是否已关联票据，若关联则直接带出，不弹出选择页面
                List<DynamicObject> fillDraft = RecDraftHelper.fillDraft(new Object[] { recPkValue }, false);
                if (fillDraft != null && fillDraft.size() > 0) {
                    DynamicObjectCollection draftDataColl = fillDraft.get(0).getDynamicObjectCollection("draftbill");
                    List<Object> draftNoList = draftDataColl.stream()
                            .map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                    op.getOption().setVariableValue("draftids", JSON.toJSONString(draftNoList));
                    return;
                }
                DynamicObject orgData = (DynamicObject) this.getValue("org");
                Long pkValue = (Long) orgData.getPkValue();
                // The dialog opens only when organisation parameter cs123 is on and the helper
                // says the bill needs a draft chosen.
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs123");// 是否启用收款汇票
                DynamicObject data = this.getModel().getDataEntity(true);
                if (selectDraftFlag && PaymentBillPluginHelper.needSelectedDraft(data)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_receiver_selectdraft");
                    showParameter.setCustomParam("recBillId", data.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The chosen drafts come back through the CALLBACK_SELECTDRAFT close callback.
                    showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTDRAFT"));
                    this.getView().showForm(showParameter);

                    // Cancels this run of the operation. The modal dialog now drives the next
                    // step.
                    args.setCancel(true);
                }
            }
        }

        if ("submit".equals(operateKey)) {
            // Every submit asks the operation to show warning messages.
            op.getOption().setVariableValue("showwarnmsg", "true");
        }
    }


}
