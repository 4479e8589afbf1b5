/*
 * Edit-form plugin for a receiving bill that reacts to finished operations, toolbar clicks, newly
 * added entry rows and delete attempts. afterDoOperation is the hub. After a successful operation
 * it re-reads model fields such as billstatus, sourcebilltype and the receiving-type flags, then
 * toggles control visibility, refreshes entry values and reapplies field locks kept in the page
 * cache. It always calls fillToolBar as its final step. Cancel-receipt and delete confirmations
 * are raised with a named callback key and this plugin as listener, so the dialog itself performs
 * no action. Entry rows get a default settlement organisation and receiving type both when rows
 * are added and after the newentry operation.
 */
package kd.fi.cas.formplugin;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.arap.ArApCasPluginHelper;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paywarning.RecWarningHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单编辑界面插件
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg)
    {
        // The base class handles the operation first, so this plugin reads the model after any
        // changes the base class makes.
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        OperationResult operationResult = arg.getOperationResult();
        // After a successful beforesubmit, the receipt-warning validation runs on the current data
        // entity, and this plugin is passed so the helper can work with the view.
        if ("beforesubmit".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            RecWarningHelper.submitValidate(dataEntity, this);
        } else if ("save".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));
        }

        // After a successful confirm-receipt, the payer is resolved to a company to choose the
        // notification. Supplier and customer payers map to their internal_company, and a company
        // payer is used directly. Any other payer type, a missing record or an empty
        // internal_company ends with the plain success message.
        if ("receivingrec".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            // Refresh runs before payer, payertype and bizdate are read, so those values come from
            // the reloaded bill.
            this.getView().invokeOperation("refresh", OperateOption.create());

            long payer = (Long)this.getModel().getValue("payer");
            String payerType = (String)this.getModel().getValue("payertype");
            Object companyId = null;
            Boolean showSuccess = Boolean.FALSE;
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payerType)) {
                // Filters on the single payer id, so loadSingle returns that supplier or nothing.
                QFilter filter = new QFilter("id", "in", payer);
                DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", filter.toArray());
                if (EmptyUtil.isEmpty(supplierDO)) {
                    showSuccess = Boolean.TRUE;
                } else{
                    DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                    if(CasHelper.isEmpty(internal_company)){
                        showSuccess = Boolean.TRUE;
                    }else{
                        companyId = internal_company.getPkValue();
                    }
                }
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payerType)) {
                QFilter filter = new QFilter("id", "in", payer);
                DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", filter.toArray());
                if (EmptyUtil.isEmpty(customerDO)) {
                    showSuccess = Boolean.TRUE;
                } else{
                    DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                    if(CasHelper.isEmpty(internal_company)){
                        showSuccess = Boolean.TRUE;
                    }else{
                        companyId = internal_company.getPkValue();
                    }
                }
            } else if (AsstActTypeEnum.COMPANY.getValue().equals(payerType)) {
                // For a company payer, the payer id itself is the company id, with no lookup.
                companyId = payer;
            }else{
                showSuccess = Boolean.TRUE;
            }
            if (showSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                return;
            }
            // This block runs only when a company was found. If bizdate falls before the begindate
            // of that company's current period, parameters cs048 and cs103 pick the message. cs048
            // true with cs103 false gives the tip message ReceivingBillEdit_37. cs048 true with
            // cs103 true, or cs048 false or empty, gives plain success. cs048 true with cs103
            // empty shows nothing.
            if(EmptyUtil.isNoEmpty(companyId)){
                Date bizDate = (Date)this.getModel().getValue("bizdate");
                // When there is no current period or no bizdate, no comparison is made and the
                // plain success message at the else branch is shown.
                DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod((Long)companyId);
                if (EmptyUtil.isNoEmpty(bizDate) && EmptyUtil.isNoEmpty(currentPeriod) && bizDate.before(currentPeriod.getDate("begindate"))) {
                    Object CS048 = SystemParameterHelper.getCASParamByOrgIds((Long)companyId, "cs048");
                    if (EmptyUtil.isNoEmpty(CS048)){
                        boolean isCheck = ((Boolean) CS048).booleanValue();
                        if(isCheck){
                            Object allowObj = SystemParameterHelper.getCASParamByOrgIds((Long)companyId, "cs103");
                            if (EmptyUtil.isNoEmpty(allowObj)) {
                                boolean allow = ((Boolean)allowObj).booleanValue();
                                if(!allow){
                                    this.getView().showTipNotification(ResManager.loadKDString("确认收款成功。因付款方设置不允许新增已结账期间的付款业务，因此收付协同生成付款单失败。","ReceivingBillEdit_37","fi-cas-formplugin",new Object[0]));
                                }else{
                                    this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                                }
                            }
                        }else{
                            this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                        }
                    }else{
                        this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                    }
                }else{
                    this.getView().showSuccessNotification(ResManager.loadKDString("确认收款成功。","ReceivingBillEdit_38","fi-cas-formplugin",new Object[0]));
                }
            }
        }
        // Amounts are recalculated after copyentryrow without checking whether the operation
        // succeeded.
        if("copyentryrow".equals(operateKey)) {
            calculateAmt();
        }

        if("viewdraftbill".equals(operateKey)&& operationResult != null && operationResult.isSuccess()) {
            this.viewDrafBill();
        }
        // When multireceivingtype is off, the last entry row gets the header receivingtype. For
        // example, with 3 rows the index is 3 - 1 = 2. No success check is made here.
        if("newentry".equals(operateKey)){
            boolean multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
            DynamicObject receivingtype = this.getModel().getDataEntity().getDynamicObject("receivingtype");
            if(!multireceivingtype){
                int index = this.getModel().getEntryRowCount("entry")-1;
                this.getModel().setValue("e_receivingtype",receivingtype,index);
            }
        }

        // Everything from here runs after any successful operation, including the ones handled
        // above.
        if(operationResult != null && operationResult.isSuccess()) {
            String billStatus=(String)this.getModel().getValue("billstatus");
            if(BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                Object sourceBillType = this.getModel().getValue("sourcebilltype");
                // For a saved bill, a cas_recbill source hides changepayer and shows changepayee,
                // and a cas_paybill source hides both. Any other source shows both. Bills in any
                // other status hide both.
                if ("cas_recbill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayer"});
                    this.getView().setVisible(true, new String[]{"changepayee"});
                } else if("cas_paybill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});

                } else {
                    this.getView().setVisible(true, new String[]{"changepayee", "changepayer"});
                }

                // 信用证编号编辑下的可编辑性控制
                this.setAbleLcArrivalSettletnumber();

            }else {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
            }

            // 控制收款金额字段的可编辑性
            if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "unaudit".equals(operateKey)) {
                // Receiving-amount editability is recomputed only after status-changing
                // operations: submit, unsubmit and unaudit.
                controlRecAmt();
            }
            // After save or submit, the header receiving-type fields and every entry row's
            // e_receivingtype and e_settleorg are pushed back to the client, so it shows the saved
            // values.
            if("save".equals(operateKey)||"submit".equals(operateKey)){
                this.getView().updateView("multireceivingtype");
                this.getView().updateView("receivingtype");
                for (int i = 0; i<this.getModel().getEntryRowCount("entry"); i++){
                    this.getView().updateView("e_receivingtype",i);
                    this.getView().updateView("e_settleorg",i);
                }
            }
            if (Arrays.asList("save", "unsubmit", "unaudit").contains(operateKey)) {
                // The lock configuration is read from the page cache key cache_recpay_dim_lock and
                // reapplied after save, unsubmit and unaudit.
                String cacheRecpayDimLock = this.getPageCache().get("cache_recpay_dim_lock");
                RecPayDimHelper.applyLockFields(this.getView(), cacheRecpayDimLock);
            }
            // Called last, so its visibility settings override the ones above for bills that are
            // neither supplementary-contract nor orgs-divide bills.
            this.fillToolBar();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys are lower-cased before matching, so the comparisons ignore the case the
        // toolbar reports.
        super.itemClick(evt);
        String key = evt.getItemKey().toLowerCase();
        if ("bar_cancelrec".equals(key)) {
            this.cancelRec();
        } else if ("viewarsettle".equals(key)) {
            // Opens the AR settlement view for this bill, keyed by its primary key as a Long.
            ArApCasPluginHelper.viewArSettleRec((Long) this.getModel().getDataEntity().getPkValue(), this.getView());
        }
    }

   /**
     * 查看关联的票据
     */
    private void viewDrafBill() {
        // draftbill is a collection whose elements hold the referenced draft under fbasedataid;
        // each referenced id is collected.
        DynamicObjectCollection draftBills = (DynamicObjectCollection)this.getModel().getValue("draftbill");
        if(draftBills!=null && draftBills.size()>0) {
            // A set is used, so a draft referenced twice is filtered only once.
            Set<Long> idSet = new HashSet<>();
            for(DynamicObject draftBill:draftBills) {
                idSet.add(((DynamicObject)draftBill.get("fbasedataid")).getLong("id"));
            }
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cdm_payandrecdraft_f7");
            // The lookup list opens in a new main tab, restricted by an id-in filter to the
            // collected drafts.
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setLookUp(true);
            QFilter qFilter = new QFilter("id","in",idSet);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(parameter);
        }else {
            // Both a null collection and an empty one lead to this tip and no list opens.
            this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * 取消收款
     */
    public void cancelRec() {
        // The bill is reloaded from cas_recbill by billno, so billstatus and isvoucher come from
        // stored data and not from the form.
        String billno = (String) this.getModel().getValue("billno");
        DynamicObject recObj = BusinessDataServiceHelper.loadSingle("cas_recbill",
            "id,billno,isvoucher,billstatus,receivingtype", new QFilter[]{new QFilter("billno", "=", billno)});
        String billstatus = recObj.getString("billstatus");
        // Any status other than "D" invokes cancelrec directly, with no voucher or settlement
        // check here.
        if (!billstatus.equals("D")) {
            this.getView().invokeOperation("cancelrec");
            return;
        }
        Object org = this.getModel().getValue("org");
        // Without an org the parameter cannot be read, so the method returns without acting or
        // refreshing.
        if (org == null) {
            return;
        }
        int CS114 = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs114");
        Boolean isv = recObj.getBoolean("isvoucher");
        // When cs114 equals 3 and a voucher exists, the user is asked to confirm under
        // CONFIRM_CANCELREC_CALLBACK instead of cancelling. Otherwise, cancelrec runs only when
        // cancelCheckSettleForRec returns false.
        if (3 == CS114 && isv) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("“%s”单据已经生成凭证，是否继续取消收款？", "ReceivingBillEdit_10", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELREC_CALLBACK", this));
        } else if (!ArApCasPluginHelper.cancelCheckSettleForRec(this, this.getView(), recObj)) {
            this.getView().invokeOperation("cancelrec");
        }
        // The entry grid and the amount panel are refreshed on every path past the early returns,
        // including right after a confirmation is shown.
        this.getView().updateView("entry");
        this.getView().updateView("flex_amountinfo");
    }

    /**
     * 工具条显隐控制
     */
    private void fillToolBar() {
        boolean isSuppleContract = (Boolean)this.getModel().getValue("issupplecontract");
        boolean isOrgsDivide = (Boolean)this.getModel().getValue("isorgsdivide");
        String sourceBillType = (String)this.getModel().getValue("sourcebilltype");
        // contractnumber stays visible only for supplementary-contract bills, orgs-divide bills,
        // or bills sourced from pmct_incomeapply.
        if (!isSuppleContract && !isOrgsDivide && !"pmct_incomeapply".equals(sourceBillType)) {
            this.getView().setVisible(false, new String[]{"contractnumber"});
        }

        // For bills that are neither supplementary-contract nor orgs-divide, every listed toolbar
        // and entry button is hidden, then a subset is re-shown by billstatus. Saved bills get the
        // edit buttons. Submitted bills get unsubmit and audit. Audited bills get unaudit, rec and
        // the voucher buttons. Status "D" gets cancelrec, the voucher buttons and baritemap. Any
        // other status leaves all of them hidden. When either flag is set, the toolbar is left
        // untouched.
        if (!isSuppleContract && !isOrgsDivide) {
            this.getView().setVisible(false, new String[]{"bar_new", "bar_save", "bar_submit", "bar_unsubmit", "bar_submitandnew", "bar_del", "bar_audit", "bar_unaudit", "bar_rec", "bar_cancelrec", "genvoucher", "deletevoucher", "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"});
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                // Both change buttons are shown first and then hidden by source type, which gives
                // the same result as the saved-status branch in afterDoOperation.
                this.getView().setVisible(true, new String[]{"changepayee", "changepayer"});
                if ("cas_recbill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayer"});
                } else if("cas_paybill".equals(sourceBillType)) {
                    this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});

                }

                this.getView().setVisible(true, new String[]{"bar_save", "bar_submit", "bar_del", "addrow", "copyentryrow", "deleterow", "moveentrydown", "moveentryup"});
            } else if (billStatus.equals(BillStatusEnum.SUBMIT.getValue())) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_unsubmit", "bar_audit"});
            } else if (billStatus.equals(BillStatusEnum.AUDIT.getValue())) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_unaudit", "bar_rec", "genvoucher", "deletevoucher"});
            } else if (billStatus.equals("D")) {
                this.getView().setVisible(false, new String[]{"changepayee", "changepayer"});
                this.getView().setVisible(true, new String[]{"bar_cancelrec", "genvoucher", "deletevoucher", "baritemap"});
            }
        }
    }

    /**
     * Fills display labels from the org, the settlement type and the receiving accounts, and shows
     * a fixed org image.
     */
    private void setPayeeInfo4Lb() {
        DynamicObject org = this.getDynamicObject("org");
        ((Label)this.getControl("orgv")).setText(CasHelper.getLocalValue(org,"name"));
        Image orgPic = (Image)this.getControl("orgpic");
        String defaultUrl = "/kingdee/tmc/images/pc/icon/entrance/sky_skf_80_80.png";
        orgPic.setUrl(defaultUrl);
        boolean isCash = BaseDataHelper.isSettleTypeCash((DynamicObject)this.getModel().getValue("settletype"));
        DynamicObject payerAcctBank = this.getDynamicObject("accountbank");
        DynamicObject accountCash = this.getDynamicObject("accountcash");
        String v_payeebanknum = "";
        // Cash settlement shows the cash account number. Otherwise the bank account number is
        // shown, passed through splitString with 4 and a space. With no matching account the label
        // is set to empty text.
        if (isCash && accountCash != null) {
            v_payeebanknum = accountCash.getString("number");
        }

        if (!isCash && payerAcctBank != null) {
            v_payeebanknum = kd.fi.cas.util.StringUtils.splitString(payerAcctBank.getString("bankaccountnumber"), 4, " ");
        }

        ((Label)this.getControl("payeebanknumv")).setText(v_payeebanknum);
        // The bank name label is filled from the payeebank field and is empty when that field is
        // null.
        DynamicObject payerBank = this.getDynamicObject("payeebank");
        String v_payerbankname = "";
        if (payerBank != null) {
            v_payerbankname = CasHelper.getLocalValue(payerBank,"name");
        }
        ((Label)this.getControl("payeebanknamev")).setText(v_payerbankname);
        // The bank name controls are hidden for cash settlement.
        this.getView().setVisible(!isCash, new String[]{"payerbanknamelb", "payeebanknamev"});
    }

    @Override
    protected String recPayAccount() {
        // Tells the base class that accountbank is the field holding the receiving account.
        return "accountbank";
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The base class runs first. Defaults apply only to rows added to the "entry" entity,
        // while controlRecAmt runs for rows added to any entry.
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        boolean multireceivingtype = (boolean)this.getModel().getValue("multireceivingtype");
        DynamicObject receivingtype = (DynamicObject)this.getModel().getValue("receivingtype");
        if("entry".equals(entryProp.getName())){
            RowDataEntity[] rows = e.getRowDataEntities();
            for(RowDataEntity row: rows){
                // Only rows without an e_settleorg get the default, so a row that already carries
                // one keeps it.
                if(row.getDataEntity().get("e_settleorg")==null){
                    this.setSettleValue(row.getRowIndex());
                }
                // When the bill does not allow multiple receiving types, each new row copies the
                // header receivingtype.
                if(!multireceivingtype) {
                    this.getModel().setValue("e_receivingtype", receivingtype, row.getRowIndex());
                }
            }
        }
        // 控制收款金额字段的可编辑性
        controlRecAmt();
    }

    /**
     * 删除前校验是否为收付协同生成或虚拟收款单，是则弹框确认
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();
        // Only the delete operation is intercepted. Cancelling the event stops the delete, and the
        // named confirm callback decides what happens next.
        if ("delete".equals(opKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // For a bill sourced from cas_paybill whose hotaccount is not HOTBILL, the source pay
            // bill is queried. The delete is held for confirmation under CONFIRM_DEL_CALLBACK only
            // when isGenByPayBill says this bill was generated from it.
            if ("cas_paybill".equals(getString("sourcebilltype")) && !HotAccountEnum.HOTBILL.getValue().equals(getString("hotaccount"))) {
                // 查询源付款单，判断本单是否由其协同生成
                DynamicObject payBill = QueryServiceHelper.queryOne("cas_paybill", "id,org,payee,inneraccount,paymenttype.biztype", new QFilter("id", "=", this.getValue("sourcebillid")).toArray());
                if (ReceServiceHelper.isGenByPayBill(dataEntity, payBill, true)) {
                    evt.setCancel(true);
                    String billno = this.getString("billno");
                    this.getView().showConfirm(String.format(ResManager.loadKDString("%s收款单由内部收付协同业务自动生成，是否确认删除？", "ReceivingBillEdit_19", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_DEL_CALLBACK", this));
                }
            }
            // A separate check holds virtual bills sourced from cas_recbill for confirmation under
            // CONFIRM_DELETE_CALLBACK. Because the two checks need different source types, at most
            // one dialog appears.
            boolean isvirtual = dataEntity.getBoolean("isvirtual");
            if ("cas_recbill".equals(getString("sourcebilltype")) && isvirtual) {
                evt.setCancel(true);
                String billno = dataEntity.getString("billno");
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", "ReceivingBillEdit_33", "fi-cas-formplugin", new Object[0]), billno), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_DELETE_CALLBACK", this));
            }
        }
    }

    /**
     * 收款结算组织默认值
     * @param index 分录行号
     */
    private void setSettleValue(int index){
        DynamicObject recOrg = this.getModel().getDataEntity().getDynamicObject("org");
        // The header org is loaded again with only fisaccounting, so the flag comes from stored
        // base data.
        recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),recOrg.getDynamicObjectType().getName(),"fisaccounting");
        // An org with fisaccounting set becomes the row's settlement org. Otherwise the openorg of
        // accountbank is used, and with no account the row is left without one.
        if(recOrg.getBoolean("fisaccounting")){
            this.getModel().setValue("e_settleorg",this.getValue("org"),index);
        }else {
            DynamicObject recAccount = this.getModel().getDataEntity().getDynamicObject("accountbank");
            if(recAccount!=null){
                this.getModel().setValue("e_settleorg",recAccount.get("openorg"),index);
            }
        }
    }

    private boolean isHwControl() {
        // Only the presence of the isHwControl key in the page cache matters; its value is not
        // read.
        return this.getPageCache().getAll().containsKey("isHwControl");
    }

}
