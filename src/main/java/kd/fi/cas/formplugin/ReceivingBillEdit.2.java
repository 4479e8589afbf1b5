/*
 * Drives the receiving bill edit form: when settlement type, cash account, receiving type or
 * exchange-rate date changes, it clears or refills the dependent header and entry fields, and it
 * opens pickers for core bills and letter-of-credit presentations. The picker methods read the
 * current model values, build filters or custom parameters from them, and register a CloseCallBack
 * keyed by a field name ("e_corebillno" or "settletnumber"), so the chosen rows come back to this
 * form under that key. Core-bill picking also writes the matching core-bill setting to the page
 * cache under "CORE_BILL_SETTING", or removes it, so the cache always reflects the latest pick.
 * Bulk field writes are wrapped in beginInit/endInit and followed by explicit view refreshes.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CoreBillSettingHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Core bill types that getCorebilltypeToChange always lets through; any other type is opened
     * only if the loaded core-bill settings list it. The set is typed as Object so contains can
     * take the raw entry value.
     */
    private static final Set<Object> OPEN_CORE_BILLS = Stream.of("ar_finarbill", "sm_salorder",
            "er_repaymentbill", "fr_glreim_recbill", "conm_salcontract", "cas_agentpaybill")
            .collect(Collectors.toSet());

    /**
     * 结算方式由信用证类改为非信用证类时，清除已关联的交单信息
     */
    private void isClearSettleType(DynamicObject oldValue, DynamicObject newValue) {
        // Clears only when all three hold: a presentation number is present, the old type is
        // credit, and the new one is a non-credit type. For example, credit changed to cash clears
        // the number, the source type and id, and every billhead_lk row. If either value is null,
        // nothing is cleared.
        String settletnumber = (String)this.getModel().getValue("settletnumber");
        if (EmptyUtil.isNoEmpty(settletnumber) && Objects.nonNull(oldValue) && SettleMentTypeEnum.CREDIT.getValue().equals(oldValue.getString("settlementtype")) && Objects.nonNull(newValue) && !SettleMentTypeEnum.CREDIT.getValue().equals(newValue.getString("settlementtype"))) {
            this.getModel().setValue("settletnumber", (Object)null);
            this.getModel().setValue("sourcebilltype", (Object)null);
            this.getModel().setValue("sourcebillid", (Object)null);
            this.getModel().deleteEntryData("billhead_lk");
        }
    }

    /**
     * 更新分录上的核心单据相关信息
     */
    private void updateCoreBill(boolean isClearAll,int entryIndex){
        // With isClearAll true every entry row is cleared; otherwise only the row equal to
        // entryIndex. For example, (false, 2) clears row 2 only, and an index outside the rows
        // clears nothing.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if(EmptyUtil.isNoEmpty( entrys)){
            for(int i=0;i<entrys.size();i++){
                //选择全部，或者更改的某一行
                if(isClearAll || entryIndex == i){
                    // The writes up to endInit run in init mode, so each cleared field is pushed
                    // to the view by hand further down.
                    this.getModel().beginInit();
                    this.getModel().setValue("e_corebillno", null, i);
                    this.getModel().setValue("e_corebillentryseq", null, i);
                    this.getModel().setValue("e_corebillid", null, i);
                    this.getModel().setValue("e_corebillentryid", null, i);
                    // The core bill type is read but kept. Only the identifiers below it are
                    // cleared, so the row keeps its type for the next pick.
                    String coreBillType = (String) this.getModel().getValue("e_corebilltype", i);
                    //核心单据类型为还款单时，同时清空来源单据信息
                    if(Objects.equals(ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue(), coreBillType)){
                        this.getModel().setValue("e_sourcebillentryid", null, i);
                        this.getModel().setValue("e_sourcebillid", null, i);
                    }
                    //清空源单关联字段
                    this.getModel().setValue("conbillentity", null, i);
                    this.getModel().setValue("conbillnumber", null, i);
                    this.getModel().setValue("conbillrownum", null, i);
                    this.getModel().setValue("conbillid", null, i);
                    this.getModel().setValue("conbillentryid", null, i);
                    this.getModel().endInit();

                    // Runs after endInit, so the amount recalculation sees the row with its
                    // core-bill and source links already cleared.
                    TradingTaxHelper.calRecAmountByClearTax(this.getView(),i);

                    // All eleven fields are refreshed, including the source fields, which only
                    // repayment-bill rows have cleared.
                    this.getView().updateView("e_corebillno",i);
                    this.getView().updateView("e_corebillentryseq",i);
                    this.getView().updateView("e_corebillid",i);
                    this.getView().updateView("e_corebillentryid",i);
                    this.getView().updateView("e_sourcebillentryid",i);
                    this.getView().updateView("e_sourcebillid",i);
                    this.getView().updateView("conbillentity",i);
                    this.getView().updateView("conbillnumber",i);
                    this.getView().updateView("conbillrownum",i);
                    this.getView().updateView("conbillid",i);
                    this.getView().updateView("conbillentryid",i);
                }
            }
        }

    }

    /**
     * 判断指定的核心单据类型是否不在内置支持的类型中
     */
    private boolean isOpenSelectCorebill(Object corebilltype) {
        // True for any value outside OPEN_CORE_BILLS, including null and custom types. Such types
        // must then pass the settings check in the caller.
        return !OPEN_CORE_BILLS.contains(corebilltype);
    }

    /**
     * 核心单据类型值改变触发效果
     */
    private void getCorebilltypeToChange() {
        // Works on the entry row that currently has focus. Every later row-level read uses this
        // index.
        int iRow = this.getModel().getEntryCurrentRowIndex("entry");
        String corebilltype = (String) this.getModel().getValue("e_corebilltype", iRow);
        // A null or empty type stops here with a tip, before any settings are loaded.
        if (corebilltype == null || "".equals(corebilltype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型。", "ReceivingBillEdit_15", "fi-cas-formplugin", new Object[0]));
            return;
        }

        DynamicObject recPayType = (DynamicObject) this.getModel().getValue("receivingtype");
        boolean isPartReceivable = false;
        if(recPayType != null){
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        boolean isMultiReceivingType = (Boolean)this.getModel().getValue("multireceivingtype");
        // Settings are loaded for cas_recbill and narrowed by the multi-receiving-type flag and by
        // the receiving type's ispartreceivable flag, which counts as false when no receiving type
        // is set.
        List<DynamicObject> coreBillSettings = CoreBillSettingHelper.loadCoreBillSetting("cas_recbill", isMultiReceivingType, isPartReceivable);
        Set<String> coreNumbers = CoreBillSettingHelper.getNumberBySetting(coreBillSettings);

        // A built-in type always proceeds. Any other type that the loaded settings don't list
        // returns silently, with no tip.
        if (isOpenSelectCorebill(corebilltype)) {
            if (!coreNumbers.contains(corebilltype)) {
                return;
            }
        }

        // 获取核心单据设置
        DynamicObject coreBillSetting = CoreBillSettingHelper.filterCoreBillSetting(coreBillSettings, corebilltype);
        //还款单核心单据类型选择特殊处理
        if(corebilltype.equals("er_repaymentbill")) {
            // A repayment bill opens a modal cas_repaymentbill form instead of a list. It needs
            // payer type, payer and currency, checked in that order, and the first one missing
            // stops with its own tip.
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_repaymentbill");
            para.setCustomParam("openSource", "cas_recbill");

            Object payertype = this.getValue("payertype");
            if (EmptyUtil.isEmpty(payertype)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定付款人类型。","ReceivingBillEdit_22","fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payertype", payertype);
            Object payername = null;
            // The "other" payer type carries the free-text payername. Every other payer type
            // carries the payer field value.
            if ("other".equals(payertype)) {
                payername = this.getValue("payername");
            } else {
                payername = this.getValue("payer");
            }
            if (CasHelper.isEmpty(payername)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为“还款单”，请先指定付款人。","ReceivingBillEdit_23","fi-cas-formplugin"));
                return;
            }
            para.setCustomParam("payername", payername);

            Object accountcurrency = this.getValue("currency");
            if (EmptyUtil.isEmpty(accountcurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("核心单据类型为还款单，请先指定币种","ReceivingBillEdit_24","fi-cas-formplugin"));
                return;
            }
            // Only the currency's primary key is passed, so the opened form receives an id, not
            // the object.
            para.setCustomParam("accountcurrency", ((DynamicObject) accountcurrency).getPkValue());
            para.getOpenStyle().setShowType(ShowType.Modal);
            //设置为true生成的表单会有titlebar
            para.setShowTitle(true);
            para.setStatus(OperationStatus.ADDNEW);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            // Uses the same callback key as the list path, so repayment bills come back through
            // "e_corebillno" like the other core bills.
            para.setCloseCallBack(new CloseCallBack(this, "e_corebillno"));
            this.getView().showForm(para);
            return;
        }

        /*核心单据版本：获取动态表单，设置页面参数并显示.支持某个核心单据设置单据转换规则时，获取对应的列表界面*/
        String showFormId = (String)corebilltype;
        // With a setting, the serialized setting is cached and its formid replaces the type as the
        // list to open. Without one, the stale cache entry is removed so a previous pick's setting
        // is not reused.
        if (CasHelper.isNotEmpty(coreBillSetting)) {
            this.getPageCache().put("CORE_BILL_SETTING", SerializeHelper.serializeDynamicObj(coreBillSetting));
            showFormId = coreBillSetting.getString("formid");
        } else {
            this.getPageCache().remove("CORE_BILL_SETTING");
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(showFormId, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        //根据不同的corebilltype，设置切换后的列表参数
        switch((String)corebilltype) {
            case "ar_finarbill":
                // The settlement organization comes from the current entry row. Without it the
                // picker is not opened.
                Object e_settleorg = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。", "ReceivingBillEdit_16", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Object pkValue = ((DynamicObject)e_settleorg).getPkValue();
                lfp.setFilter(new QFilter("org", "=", pkValue));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
                break;
            case "sm_salorder":
                Object e_settleorg1 = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg1 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。","ReceivingBillEdit_16","fi-cas-formplugin"));
                    return;
                }
                Object pkValue1 = ((DynamicObject)e_settleorg1).getPkValue();
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue1));

                Object payer=this.getModel().getValue("payer");
                // An empty payer still adds a customer condition, comparing against 0L instead of
                // leaving out the customer filter.
                lfp.setFilter(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer) ? payer : 0L));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                lfp.setFilter(new QFilter("changestatus", "<>", "B"));
                // Keeps only orders whose received amount is still below the total amount, i.e.
                // with an open balance.
                lfp.setFilter(QFilter.of(" receiptamount < totalallamount "));
                break;
            case "conm_salcontract":
                Object e_settleorg2 = this.getModel().getValue("e_settleorg", iRow);
                if (e_settleorg2 == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写结算组织。","ReceivingBillEdit_16","fi-cas-formplugin"));
                    return;
                }
                Object pkValue2 = ((DynamicObject)e_settleorg2).getPkValue();
                lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", pkValue2));

                Object payer1=this.getModel().getValue("payer");
                lfp.setFilter(new QFilter("customer", "=", !ObjectUtils.isEmpty(payer1) ? payer1 : 0L));
                lfp.setFilter(new QFilter("validstatus", "<>", "A"));
                lfp.setFilter(new QFilter("changestatus", "<>", "B"));
                lfp.setFilter(QFilter.of(" receiptallamount < totalallamount "));
                break;
            case "fr_glreim_recbill":
                // Reads org with the row index and requires it before opening. The reimbursement
                // list is then filtered on accounting organization, bill status and
                // castorecamount.
                Object org = this.getModel().getValue("org", iRow);
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择收款组织。", "ReceivingBillEdit_16_1", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                Object orgPkValue = ((DynamicObject)org).getPkValue();
                lfp.setFilter(new QFilter("accountingorg", "=", orgPkValue));
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                lfp.setFilter(new QFilter("castorecamount", ">=", 0));
                break;
            case "cas_agentpaybill":
                // Agent pay bills are picked at entry level, flagged with isEntryMain and shown
                // through an extra list plugin.
                lfp.setSelectEntity("entry");
                lsp.setCustomParam("isEntryMain",Boolean.TRUE);
                lsp.addCustPlugin("kd.fi.cas.formplugin.agentpay.AgentCoreBillF7ListPlugin");
                IDataModel model = this.getModel();
                // Candidates must match this bill's bank account and currency and be in PAY
                // status.
                lfp.setFilter(new QFilter("payeracctbank", "=", this.getPk("accountbank")));
                lfp.setFilter(new QFilter("currency", "=", this.getPk("currency")));
                lfp.setFilter(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                // The cutoff comes from the day after bizdate, so with the strict less-than, agent
                // pay bills dated on the receiving bill's own business day are still offered.
                Date nextDay = DateUtils.getNextDay((Date) model.getValue("bizdate"), 1);
                Date recBizDate  = DateUtils.getDataFormat(nextDay,true);
                lfp.setFilter(new QFilter("bizdate", "<", recBizDate));
                // Only entries that succeeded and are neither refunded nor repaid remain
                // selectable.
                lfp.setFilter(new QFilter("entry.e_isrefund","=","0"));
                lfp.setFilter(new QFilter("entry.e_issuccess", "=", "1"));
                lfp.setFilter(new QFilter("entry.e_isrepaid", "=", "0"));
                break;
            default:
                break;
        }
        // Filters from the whole bill data entity are applied on top of the type-specific ones
        // above.
        this.setIFilters(lfp, this.getModel().getDataEntity(true));

        if (CasHelper.isNotEmpty(coreBillSetting)) {
            // When a setting exists, its F7 custom parameters are built from the current model and
            // set on the list.
            Map<String, Object> showParams = CoreBillSettingHelper.dealShowF7CustomParams(coreBillSetting, this.getModel(),false);
            lsp.setCustomParams(showParams);
        }

        // Picks the entry entity rows are selected from for contract, order and receivable types.
        // Agent pay bills already set theirs in the switch.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("payentry");
        }else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("recplanentry");
        }else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("entry");
        }

        // Rows are returned unmerged, one per selected entry.
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        // 设置返回值处理
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * 结算方式为信用证类时，选择关联的信用证交单
     */
    private void settleNumberClick() {
        // Acts only for a credit settlement type. Any other or empty type leaves the click without
        // effect.
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            //根据业务组织获取参数
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            // The "recmethod" parameter of the "lc" app is read for the bill's business
            // organization, and only the value "0" opens the presentation draw.
            String recmethod = (String)SystemParamServiceHelper.loadAppParameterFromCache(param, "recmethod");
            if("0".equals(recmethod)) {
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                // Only confirmed presentations that are not protested, still have arrival amount
                // above the locked amount, and are neither forfaited nor pay-configured can be
                // drawn.
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "present_confirm");
                qFilterSour.and("arrivalway", "!=", "protest");
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and("isforfaiting", "=", "0");
                qFilterSour.and("ispayconfig", "=", "0");
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_present", this.getModel().getDataEntityType().getName(),
                        false, qFilterSour,closeCallBack);
            }
        }
    }

    private void exratedateChanged(Object newValue) {
        // A null new value is ignored, so clearing the source date keeps the current exchange-rate
        // date.
        if(newValue == null)
            return;
        this.setValue("exratedate", newValue);
    }

    private void accountCashChanged() {
        // With no cash account, the currency falls back to the base currency, except on bills
        // created by conversion, whose currency is kept.
        DynamicObject accountCash = (DynamicObject) this.getDynamicObject("accountcash");
        if(accountCash == null){
            if(!isBotpCreate()){
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
            return;
        }
        DynamicObject currency = this.getDynamicObject("currency");
        // When the current currency is not one of the cash account's currencies, the account's
        // default is used. Converted bills only take it if no currency is set, so a pushed
        // currency survives.
        boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("cas_accountcash", accountCash.getPkValue(), currency);
        if(!containCurrency){
            DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
            if(isBotpCreate()){
                this.setValueIfAbsent("currency", defaultCurrency);
            }else{
                this.setValue("currency", defaultCurrency);
            }
        }
        this.setCurrencyEditable();
        //设置现金开户组织
        this.setValue("openorg",accountCash.getDynamicObject("openorg"));
    }

    /**
     * 选择对应结算方式如果选择现金清空对方银行账户等
     */
    private void settleTypeChanged(DynamicObject settleType) {

        // A cash settlement clears the bank fields in init mode, then sets the org's default payee
        // cash account, which runs accountCash handling if change events fire. Any other type
        // clears the cash account.
        if(BaseDataHelper.isSettleTypeCash(settleType)){
            this.getModel().beginInit();
            this.setValue("accountbank", null);
            this.setValue("payeebank", null);
            this.getModel().endInit();
            this.setValue("accountcash", AccountCashHelper.getDefaultAccountcash(this.getPk("org"), "payee"));
        }else{
            this.setValue("accountcash", null);
        }
        String matchflag = (String)this.getModel().getValue("matchflag");
        // Match-type settlements get matchflag NONEED unless the current flag is in
        // HAD_MATCH_FLAGS, so a bill already matched keeps its flag.
        if (BaseDataHelper.isSettleTypeMatch(settleType)
                && !HAD_MATCH_FLAGS.contains(matchflag))
        {
            this.setValue("matchflag", AutoMatchFlagEnum.NONEED.getValue());
        }
        setPayeeInfo4Lb();
    }

    /**
     * 收款类型改变时更改分录带入值
     */
    private void receivingTypeChanged(Object oldValue, Object newValue) {
        DynamicObject newobject = (DynamicObject) newValue;
        DynamicObject oldobject = (DynamicObject)oldValue;
        //收款类型的是否应收改变时，重建分录并保留各行的关联信息
        if(newobject != null && oldobject != null
                && newobject.getBoolean("ispartreceivable") != oldobject.getBoolean("ispartreceivable")) {
            // Runs only when the ispartreceivable flag differs between the old and new receiving
            // type. A change from or to empty skips the rebuild.
            addEntryCache();
            //缓存分录关联信息
            DynamicObjectCollection entryList = this.getModel().getEntryEntity("entry");
            // Maps "id_seq" (for example "100_1") to each row's entry_lk links. A duplicate key
            // keeps the first row's links.
            Map<String, DynamicObjectCollection> lkMap = entryList != null ? entryList.stream().collect(Collectors.toMap((e) -> {
                return e.getString("id") + "_" + e.getString("seq");},
                (e) -> {
                    return e.getDynamicObjectCollection("entry_lk");
                },
                (k1, k2) -> k1 )) : Collections.emptyMap();
            // All rows are replaced by one blank row, so the links cached above are the only row
            // data carried across.
            this.getModel().deleteEntryData("entry");
            this.getModel().createNewEntryRow("entry");
            // 清除实收金额和本币主表金额
            this.setValue("actrecamt", BigDecimal.ZERO);
            this.setValue("localamt", BigDecimal.ZERO);
            // 恢复分录关联信息
            getEntryCache(lkMap);
            // Recalculates amounts once the links have been put back on the rebuilt entry.
            this.calculateAmt();
        }
        //收款类型更改自动带出资金流向项目
        this.fillFundflowItem(true);
        this.setEntryAmountCaption();
        // For a single receiving type, every row takes the header's new type. A null new type
        // therefore clears it on every row.
        boolean  multireceivingtype = this.getModel().getDataEntity().getBoolean("multireceivingtype");
        if (!multireceivingtype){

            for(int i = 0; i < this.getModel().getEntryRowCount("entry"); ++i) {
                this.setValue("e_receivingtype", newobject,i);
            }

        }

    }

    /**
     * 根据收款类型的应收性适配分录栏位标题显示
     */
    private void setEntryAmountCaption() {
        // Headers change only for a receivable type. A non-receivable or empty type leaves
        // whatever headers the grid already shows.
        DynamicObject recType = (DynamicObject) this.getDynamicObject("receivingtype");
        if(recType == null){
            return;
        }
        boolean isAr = recType.getBoolean("ispartreceivable");
        if(isAr){
            EntryGrid entryCtr = (EntryGrid)this.getControl("entry");
            entryCtr.setColumnProperty("e_receivableamt", "header", new LocaleString(ResManager.loadKDString("应收金额", "ReceivingBillEdit_0", "fi-cas-formplugin", new Object[0])));
            entryCtr.setColumnProperty("e_receivablelocamt", "header", new LocaleString(ResManager.loadKDString("应收折本币", "ReceivingBillEdit_1", "fi-cas-formplugin", new Object[0])));
        }
    }
}
