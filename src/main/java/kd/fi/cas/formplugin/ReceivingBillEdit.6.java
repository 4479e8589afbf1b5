/*
 * Handles the receiving bill edit page (cas_recbill): it fills defaults on a new bill, sets up the
 * payer for converted bills, and reworks amounts and related fields when a bill is copied, offset
 * or imported. Page events drive it. afterCreateNewData calls createNewModel unless a context flag
 * or import says otherwise. beforeBindData fills payer bank data for converted bills and shows a
 * one-time lock warning. afterBindData locks dimension fields. entryGridBindData decides which
 * entry amount column can be edited. State is shared through the data model and the page cache,
 * which keeps per-bill tip flags and the JSON lock result.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.RecPayDimHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CasPayeeOrPayerHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * Helpers such as setValue, getDynamicObject, setValueIfAbsent and fillFundflowItem are called on
 * this but not defined here, so they come from CasBillEdit or its ancestors.
 */
public class ReceivingBillEdit extends CasBillEdit  implements ClickListener, EntryGridBindDataListener {

    /**
     * Registers a listener that narrows the bank account F7 just before it opens; org is read at
     * that moment, so the filter follows the organization current at selection time, not at
     * registration.
     */
    private void fillPayeeAcctBank() {
        BasedataEdit payerAcctBankF7 = (BasedataEdit) this.getControl("accountbank");
        payerAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // F7不按组织隔离
            showParameter.setIsolationOrg(false);
            DynamicObject payee = (DynamicObject) getModel().getValue("org");
            // With an org, that org's usable-account filters are appended to the list's existing
            // QFilters; without one, setFilter replaces the list filter with the general
            // usable-account filter.
            if (payee != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getUsableAccountFilter((Long) payee.getPkValue());
                showParameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(usableAccountFilter));
            } else {
                showParameter.getListFilterParameter().setFilter(AccountBankHelper.getUsableFilter());// 只能选择可用的银行账户
            }
        });
    }

    /**
     * Registers a listener that rebuilds the receiving-type F7 filter on every open, so it
     * reflects the current biztype, source bill type and multireceivingtype flag.
     */
    private void fillRecType() {
        BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            String rectype = this.getModel().getValue("biztype").toString();
            // Sales receipts only offer types with ispartreceivable set.
            if (RecTypeEnum.SalesRec.toString().equals(rectype)) {
                qFilter.and("ispartreceivable", "=", "1");
            }
            // Bills whose source is sm_salorder or conm_salcontract are limited to biztype 101
            // with ispartreceivable set.
            if ("sm_salorder".equals(this.getString("sourcebilltype")) || "conm_salcontract".equals(this.getString("sourcebilltype"))) {
                qFilter.and(new QFilter("biztype", "=", "101"));
                qFilter.and(new QFilter("ispartreceivable", "=", "1"));
            }
            // The flag switches between only biztype 110 and everything except 110; for example, a
            // sales bill with the flag off ends with enable=1, ispartreceivable=1 and biztype !=
            // 110.
            if (multireceivingtype) {
                qFilter.and(new QFilter("biztype", "=", "110"));
            } else {
                qFilter.and(new QFilter("biztype", "!=", "110"));
            }
            // With the flag on, the built filter is replaced by enable=1 and biztype=110 alone, so
            // the sales and source-bill conditions above play no part in that case.
            if (multireceivingtype) {
                QFilter multipaymenttypeqFilter = new QFilter("enable", "=", "1");
                multipaymenttypeqFilter.and(new QFilter("biztype", "=", "110"));
                qFilter = multipaymenttypeqFilter;
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 上下文标记忽略重载数据模型时不执行
        Object obj = getModel().getContextVariable("IGNORE_RELOADDATAMODEL");
        if (null != obj && (boolean) obj) {
            return;
        }
        BillModel model = (BillModel) this.getModel();
        if (!model.isFromImport()) {// 单据导入 不执行
            createNewModel();
        }
    }


    /**
     * Fills a new bill in this order: default org, entry receiving types, the recmentType custom
     * parameter, then dates. Org-dependent defaults run only when an org exists. Without one, save
     * and submit are disabled and a message asks for a payee.
     */
    private void createNewModel() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        IBillModel model = (IBillModel) this.getModel();
        Object org = model.getValue("org");
        // With no org supplied, the first non-frozen org in view 08 among the orgs the current
        // user is authorised for is taken; the app id comes from the show parameter, falling back
        // to the cas app.
        if (org == null) {
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authorizedBankOrgId = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "cas_recbill", "47156aff000000ac");
            List<Object> notFreezeOrgs = QueryServiceHelper.queryPrimaryKeys("bos_org",
                    new QFilter[] { new QFilter("id", "in", authorizedBankOrgId), new QFilter("structure.isfreeze", "=", false).and("structure.view.number", "=", "08") }, null, -1);
            // If no org qualifies, org stays null and the final else branch blocks saving.
            if (!CollectionUtils.isEmpty(notFreezeOrgs)) {
                this.setValue("org", notFreezeOrgs.get(0));
            }
        }

        // Entries get the header receiving type now, and again below if the custom parameter leads
        // to a different default type.
        DynamicObject receivingtype = this.getDynamicObject("receivingtype");
        DynamicObjectCollection entrys = this.getModel().getDataEntity().getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            entry.set("e_receivingtype", receivingtype);
        }

        // recmentType sets biztype and the payer type. OtherRec gives payer type OTHER and lookup
        // biztype 999, and hides e_material unless multi-type is on. Any other value gives
        // CUSTOMER, shows e_material and looks up biztype 100.
        if (customParams != null && customParams.containsKey("recmentType")) {
            String bizType = "999";
            String rectype = (String) customParams.get("recmentType");
            boolean multireceivingtype = (boolean) this.getModel().getValue("multireceivingtype");
            this.getModel().setValue("biztype", rectype);
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {// 其他收款
                this.setValue("payertype", AsstActTypeEnum.OTHER.getValue());
                if(!multireceivingtype) {
                    this.getView().setVisible(false,new String[]{"e_material"});
                }
            } else {
                bizType = "100";
                this.setValue("payertype", AsstActTypeEnum.CUSTOMER.getValue());
                this.getView().setVisible(true,new String[]{"e_material"});
            }
            // 按默认值、预置数据排序后取第一条收款类型
            QFilter filter =new QFilter("biztype", "=", bizType).and(new QFilter("enable", "=", "1"));
            if (RecTypeEnum.SalesRec.toString().equals(this.getModel().getValue("biztype"))) {
                filter.and("ispartreceivable", "=", "1");
            }
            // Types are requested sorted by default desc, then predata desc, and the entry the
            // map's iterator yields first becomes the bill's receiving type.
            Map<Object, DynamicObject> recbilltypes = BusinessDataServiceHelper.loadFromCache("cas_receivingbilltype", "fid,enable,fundflowitem,number,name,biztype,ispartreceivable,description,predata,default", new QFilter[] {filter}, "default desc,predata desc");
            // When no type matches, receivingtype is cleared while entries keep the value copied
            // into them earlier.
            if(EmptyUtil.isNoEmpty(recbilltypes)) {
                // 获取第一条数据
                Iterator<Map.Entry<Object, DynamicObject>> iterator = recbilltypes.entrySet().iterator();
                if(iterator.hasNext()) {
                    DynamicObject receivingType = iterator.next().getValue();
                    this.setValue("receivingtype", receivingType);//预置默认值
                    setEntryExpenseitemEnable();
                    for(DynamicObject entry:entrys) {
                        entry.set("e_receivingtype",receivingType);
                    }
                }
            }else {
                this.setValue("receivingtype", null);
            }
        }

        // setValueIfAbsent keeps dates already present on the model and fills the empty ones with
        // today.
        Date currentDate = DateUtils.getCurrentDate();
        this.setValueIfAbsent("bizdate", currentDate);
        this.setValueIfAbsent("exratedate", currentDate);
        // org is read again because the default lookup above may have just set it.
        org = model.getValue("org");
        if (org != null) {
            Long orgId = (Long) ((DynamicObject) org).getPkValue();
            // 默认汇率表
            this.setDefaultExratetable(orgId);
            // If the org has not finished initialisation, save and submit are disabled, the
            // not-initialised message names the org, and the early return skips all later
            // defaults.
            boolean isInitEnable = SystemStatusCtrolHelper.isInitEnable(orgId);
            if (!isInitEnable) {
                this.getView().setEnable(false, "bar_save", "bar_submit");
                this.getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
                return;
            } else {
                this.getView().setEnable(true, "bar_save", "bar_submit");
                this.getView().setEnable(false, "payeebank");
            }
            // 结算方式
            this.setValueIfAbsent("settletype", BaseDataHelper.getDefaultSettleType());
            payeeF7Changed(null, this.getValue("org"));
            // 本方银行账号
            payeeAcctBankF7Changed(null, this.getDynamicObject("accountbank"));
            // 币别
            currencyF7Changed();
            this.getView().setVisible(true, new String[] {"customerf7"});
            this.setPayeeInfo4Lb();
            fillPayerType();
            setOpenOrg();
            this.setSettleOrg(false);
            setSettleValue(0);

            // A cash settlement type replaces the bank account with the org's default cash account
            // for the payee role.
            DynamicObject settleType = this.getDynamicObject("settletype");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                Long orgId1 = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId1,"payee"));
                this.setValue("accountbank", null);
            }
            // 收款事项
            fillFundflowItem(true);
        } else {
            this.getView().setEnable(false, "bar_save", "bar_submit");
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择收款人。", "ReceivingBillEdit_34", "fi-cas-formplugin", new Object[0]));
            return;
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (isBotpNew()) {
            // 创建
            supplePayerInfo();
            DynamicObject settleType = this.getDynamicObject("settletype");
            Object org = this.getModel().getValue("org");
            if (BaseDataHelper.isSettleTypeCash(settleType) && org != null) {
                setValue("accountbank", null);
                Long orgId = (Long) ((DynamicObject) org).getPkValue();
                this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(orgId,"payee"));
            }
            if(CasHelper.isEmpty(getModel().getValue("exchangerate"))) {
                getModel().setValue("exchangerate", BigDecimal.ONE);
            }
        }

        // 暂存状态且已匹配交易明细的单据，提示字段已锁定，每张单据只提示一次
        String sourcebilltype = (String) getModel().getValue("sourcebilltype");
        String matchflag = (String) getModel().getValue("matchflag");
        String hadTips = getPageCache().get("had_tip_match_" + getModel().getValue("id"));
        String billstatus = (String) getModel().getValue("billstatus");
        // The warning needs status SAVE, a source type outside EXCLUDE_SOURCE_TYPES, a matchflag
        // in HAD_MATCH_FLAGS and no had_tip_match_<id> page-cache entry. Writing that entry
        // afterwards limits it to once per bill id per page.
        if (BillStatusEnum.SAVE.getValue().equals(billstatus) && !"true".equals(hadTips) && !EXCLUDE_SOURCE_TYPES.contains(sourcebilltype) && HAD_MATCH_FLAGS.contains(matchflag)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。", "CAS-E-600051", "fi-cas-formplugin", new Object[0]));
            this.getPageCache().put("had_tip_match_" + getModel().getValue("id"), "true");
        }
    }

    /**
     * Runs only for bills with a source bill type whose payer account number and payer bank are
     * both empty. It looks up bank data by payer, payer type and entity name, then writes the
     * results.
     */
    private void supplePayerInfo() {
        Object sourcebilltype = getModel().getValue("sourcebilltype");
        if(!CasHelper.isEmpty(sourcebilltype)) {
            Object payer = getModel().getValue("payer");
            Object payeracctbanknumMo = getModel().getValue("payeracctbanknum");
            Object payeebankMo = getModel().getValue("f7_payerbank");
            Object payertype = this.getValue("payertype");
            if(CasHelper.isEmpty(payeracctbanknumMo)&&CasHelper.isEmpty(payeebankMo)) {
                String billName = getModel().getDataEntityType().getName();
                Map<String,Object> resultMap = CasPayeeOrPayerHelper.getPayeeOrPayerInfo(payer, payertype, billName);
                // An empty result leaves all fields unchanged; otherwise the account number is
                // always written, and the bank and its localized name only when a bank came back.
                if(resultMap.size()>0) {
                    Object payeracctbanknum = resultMap.get("payeracctbanknum");
                    DynamicObject f7_payerbank =(DynamicObject)resultMap.get("f7_payerbank");
                    getModel().setValue("payeracctbanknum", payeracctbanknum);
                    if(!CasHelper.isEmpty(f7_payerbank)) {
                        getModel().setValue("f7_payerbank", f7_payerbank);
                        getModel().setValue("payerbankname", CasHelper.getLocalValue(f7_payerbank, "name"));
                    }
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entry = e.getEntryProp().getName();
        if ("entry".equals(entry)) {
            calculateAmt();
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject cur = OrgHelper.getBaseCurrency(this.getPk("org"));
        this.setValue("basecurrency", cur);
        DynamicObject accountBank = getDynamicObject("accountbank");
        if (accountBank != null) {
            this.setValue("payeebank", accountBank.getDynamicObject("bank"));
            Object openorg = getValue("openorg");
            // The bank's open org is used only when the header has none, so an imported value
            // wins.
            if(CasHelper.isEmpty(openorg)) {
                this.setValue("openorg", accountBank.getDynamicObject("openorg"));
            }
            DynamicObjectCollection entry = getModel().getEntryEntity("entry");
            for(DynamicObject rowInfo : entry) {
                Object rowOpenOrg = rowInfo.get("e_settleorg");
                if(CasHelper.isEmpty(rowOpenOrg)) {
                    // Rows are addressed by seq-1 because seq counts from 1; for example, the row
                    // with seq 3 is index 2. Only rows with an empty e_settleorg reach this call.
                    setValueIfAbsent("e_settleorg", accountBank.getDynamicObject("openorg"), rowInfo.getInt("seq")-1);
                }
            }
        }

        calculateAmtImport();
        DynamicObject receivingtype = getDynamicObject("receivingtype");
        if(receivingtype != null) {
            receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype", "id,fundflowitem");
            fillFundflowItem(true);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object operate = parameter.getCustomParam("operate");
        if (operate != null && !operate.equals(OperateTypeEnum.COPY.name())) {
            if (operate.equals(OperateTypeEnum.OFFSET.name())) {
                this.create4Copy(true);
            }
        } else {
            this.create4Copy(false);
        }

        // The refund flags, draft info and log ids are cleared, so the new bill starts without the
        // source bill's refund and log state.
        this.getModel().setValue("isrefund", false);
        this.getModel().setValue("isfullrefund", false);
        this.getModel().setValue("cas_draftinfo", null);
        this.getModel().setValue("logids", "");

    }

    /**
     * Each row's e_unlockamt and e_unsettledamt are set from e_receivableamt before any negation.
     * In an offset copy, setNegateAmt then flips e_unlockamt but not e_unsettledamt: receivable
     * 100 gives unlock 100 and unsettled 100, then receivable -100 and unlock -100, while
     * unsettled stays 100.
     */
    private void create4Copy(boolean isOffset) {
        IBillModel model = (IBillModel) this.getModel();
        int count = model.getEntryRowCount("entry");
        for (int i = 0; i < count; ++i) {
            BigDecimal e_receivableamt = (BigDecimal) model.getValue("e_receivableamt", i);
            model.setValue("e_unlockamt", e_receivableamt, i);
            model.setValue("e_unsettledamt", e_receivableamt, i);
        }

        if (isOffset) {
            this.setNegateAmt(model);
        }

        // Org is locked on copies, and payer and payee data are refreshed from the copied values.
        this.getView().setEnable(false, new String[]{"org"});
        this.setPayerInfo4Lb();
        setPayeeInfo4Lb();
        // 付款人为员工且无银行信息时，按员工重新带出
        String payeeTypeID = (String) model.getValue("payertype");
        // An employee payer with neither a bank nor an account number has them refilled by running
        // the employee handler with the current userf7.
        if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payeeTypeID)
                && CasHelper.isEmpty((Object) this.getModel().getValue("f7_payerbank"))
                && CasHelper.isEmpty((Object) this.getModel().getValue("payeracctbanknum"))) {
            userF7Changed(null,model.getValue("userf7"));

        }
        DynamicObject payeeAcctBank = (DynamicObject) this.getModel().getValue("accountbank");
        if (payeeAcctBank != null) {
            Boolean ismulcurrency = (Boolean) payeeAcctBank.get("ismulcurrency");
            // A bank account that does not allow multiple currencies locks the currency field.
            if (!ismulcurrency) {
                this.getView().setEnable(false, new String[] { "currency" });
            }
        }
    }

    /**
     * Flips the sign of seven amounts on every entry row and of the header totals actrecamt and
     * localamt; for example, e_actamt 250.00 becomes -250.00. Each field read here must hold a
     * BigDecimal value.
     */
    private void setNegateAmt(IBillModel model) {
        int count = model.getEntryRowCount("entry");

        int i;
        for (i = 0; i < count; ++i) {
            model.setValue("e_actamt", ((BigDecimal) model.getValue("e_actamt", i)).negate(), i);
            model.setValue("e_localamt", ((BigDecimal) model.getValue("e_localamt", i)).negate(), i);
            model.setValue("e_receivableamt", ((BigDecimal) model.getValue("e_receivableamt", i)).negate(), i);
            model.setValue("e_receivablelocamt", ((BigDecimal) model.getValue("e_receivablelocamt", i)).negate(), i);
            model.setValue("e_discountamt", ((BigDecimal) model.getValue("e_discountamt", i)).negate(), i);
            model.setValue("e_discountlocamt", ((BigDecimal) model.getValue("e_discountlocamt", i)).negate(), i);
            model.setValue("e_unlockamt", ((BigDecimal) model.getValue("e_unlockamt", i)).negate(), i);
        }

        model.setValue("actrecamt", ((BigDecimal) model.getValue("actrecamt")).negate());
        model.setValue("localamt", ((BigDecimal) model.getValue("localamt")).negate());

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.afterBindData();
        // 锁定 核心维度字段
        lockRecPayDimensionFields();
    }

    /**
     * 暂存状态的单据锁定分录的收付维度字段，并缓存锁定结果
     */
    private void lockRecPayDimensionFields() {
        // 单据状态
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        // Any status other than A returns at once, leaving the fields and cache as they were.
        if (!"A".equals(billStatus)) {
            return;
        }
        // 锁定核心维度字段
        Map<String, Boolean> lockMap = RecPayDimHelper.lockDimensionFields(this.getView(), this.getModel(), "entry");
        // 缓存锁定结果集
        if (lockMap != null && !lockMap.isEmpty()) {
            // The lock result is stored only when it has entries, so an empty or null result
            // leaves any earlier cached value in place.
            this.getPageCache().put("cache_recpay_dim_lock", JSON.toJSONString(lockMap));
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        EntryGridBindDataListener.super.entryGridBindData(entryGridBindDataEvent);
        // 根据参数控制分录中原币收款金额字段状态
        controlRecAmt();
    }

    /**
     * 根据参数控制分录中原币收款金额字段状态
     */
    public  void controlRecAmt(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int entryCount = model.getEntryRowCount("entry");
        Object org = model.getValue("org");
        String field = "e_actamt";
        if(org != null){
            boolean isFinish = SystemStatusCtrolHelper.isInitEnable(((DynamicObject) org).getLong("id"));
            // 判断当前核算组织是否完成初始化，若未完成则置灰
            getView().setEnable(isFinish, "bar_save", "bar_submit");
            if (!isFinish) { // 未完成初始化提示
                getView().showErrorNotification(
                        SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue((DynamicObject) org, "name")));
            }
            // The integer parameter is turned into text so it can be compared with the enum's
            // string value.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"),"cs117"); //获取系统参数
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))){
                field="e_receivableamt";
                ((FieldEdit) view.getControl("e_actamt")).setMustInput(true);
            }
        }
        // enableField is always the other of the two amount fields, so exactly one of them is
        // editable on each row.
        String enableField = "e_actamt".equals(field)?"e_receivableamt":"e_actamt";
        // The state is set per row index, covering only the rows present when the grid binds.
        for (int i =0;i<entryCount;i++){
            // 根据系统参数控制相应金额字段可编辑，另一个金额字段不可编辑
            view.setEnable(true,i,enableField);
            view.setEnable(false,i,field);
        }
    }

}
