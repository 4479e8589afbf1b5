/*
 * Keeps a receiving bill's form fields consistent as the user edits it. It fills payer and payee
 * header fields from selection results, adds draft rows to a sub-entry, and recalculates entry
 * amounts. An org-level system parameter picks the direction of the amount calculation: either the
 * actual amount drives the receivable amount, or the receivable amount drives the actual amount.
 * Both directions follow the same order. They total the rows, get each row's fee share from
 * calculateAmount, write each row's derived amounts inside beginInit/endInit and refresh those
 * cells, then write the header totals and hand the local total to calcLastRowELocalAmt.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.Pair;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * Only private helpers are shown here; they rely on inherited members such as setValue,
 * getDynamicObject, calculateAmount and isHwControl.
 */
public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * 展示电子票据信息
     *
     * @param draftIdList 票据id集合
     */
    private void displayDraftInfo(Object draftIdList) {
        // An empty or null argument leaves the draft entry and the view untouched.
        if (EmptyUtil.isEmpty(draftIdList)) {
            return;
        }
        // The argument must really be a List, otherwise this cast throws ClassCastException.
        List<Object> draftIds = (List<Object>) draftIdList;

        // The query yields only ids that exist, in the data layer's order rather than the order of
        // draftIds, so unknown ids produce no entry row.
        DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7",
            "id,rptype,currency", new QFilter[]{new QFilter("id", "in", draftIds)});

        // 获取票据最新可用金额
        Map<Long, BigDecimal> recNewAvailamountMap = DraftHelper.getNewestAvailamountMap(draftBills, "draft");

        // The batch row API needs the concrete model type; beginInit/endInit bracket the whole
        // batch, and the view is refreshed once at the end.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // The addField order fixes the column order of every addRow array, so the two must change
        // together.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");
        vs.addField("recbillcurrency");
        vs.addField("transamount");
        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");

        for (DynamicObject draftBill : draftBills) {
            long draftId = draftBill.getLong("id");
            // A draft with id 1001, currency 1 and newest available amount 500 becomes {1001, 1,
            // 500, 0, "cas_recbill", 1}; an id missing from the map gives a null transamount.
            vs.addRow(new Object[] {draftId, draftBill.getLong("currency"), recNewAvailamountMap.get(draftId), 0,
                "cas_recbill", 1});
        }

        // No existing rows are removed here, so each call appends new rows to cas_draftinfo.
        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Copies payer fields from the map under the same key names, except payerbank, which goes to
     * f7_payerbank. A key that is absent is written as null.
     */
    private void addPayerValue(Map<String, Object>  resultMap){
        this.setValue("payerformid", resultMap.get("payerformid"));
        this.setValue("payer", resultMap.get("payer"));
        this.setValue("payername", resultMap.get("payername"));
        this.setValue("payernumber", resultMap.get("payernumber"));
        // The two extra fields are copied only when isHwControl is true.
        if(this.isHwControl()){
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeraccformid", resultMap.get("payeraccformid"));
        this.setValue("payeracctbank", resultMap.get("payeracctbank"));
        this.setValue("payeracctbanknum", resultMap.get("payeracctbanknum"));
        this.setValue("f7_payerbank", resultMap.get("payerbank"));
        this.setValue("payerbankname", resultMap.get("payerbankname"));

        // This must run after the fields above are set, because it reads payer, payertype,
        // payeracctbanknum and payerbankname.
        this.setPayerInfo4Lb();
        this.getValue("f7_payerbank");
    }

    /**
     * 更新页面付款人信息
     */
    private void setPayerInfo4Lb() {

        IBillModel model = (IBillModel) this.getModel();
        String payername = this.getString("payername");
        Image payeePic = (Image) this.getControl("payeepic");
        // payeeId stays 0 when no payer is selected; that is also the id given to the picture
        // lookup.
        long payeeId = 0;
        if (model.getValue("payer") != null) {
            payeeId = Long.parseLong(model.getValue("payer").toString());
        }

        String payertype = this.getString("payertype");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payertype);
        // A null picture URL falls back to the fixed default icon path.
        defaultUrl = defaultUrl == null ? "/kingdee/tmc/images/pc/icon/entrance/sky_fkf_80_80.png" : defaultUrl;
        if (!CasHelper.isEmpty(payeeId)) {
            DynamicObject obj = null;
            // The name is reloaded only for supplier, customer and user payer types; for other
            // types the payername already on the bill is kept.
            if (payertype.equals("bd_supplier") || payertype.equals("bd_customer")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            } else if (payertype.equals("bos_user")) {
                obj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payertype, "name");
            }
            if (obj != null) {
                payername = CasHelper.getLocalValue(obj, "name");
            }
        }
        // The same resolved name goes both to the stored field and to the display field
        // payeenamev.
        this.setValue("payername", payername);
        this.setValue("payeenamev", payername);
        payeePic.setUrl(defaultUrl);

        ((Label)this.getControl("payerbanknumv")).setText(StringUtils.splitString((String) model.getValue("payeracctbanknum"), 4, " "));
        ((Label)this.getControl("payerbanknamev")).setText(this.getString("payerbankname"));

        // Exactly one of the two panels is visible: the add-payer panel when there is no payer
        // info, the info panel otherwise.
        boolean hasPayerInfo = hasPayerInfo();
        getView().setVisible(!hasPayerInfo, "flex_addpayee");
        getView().setVisible(hasPayerInfo, "flex_payeeinfo");
    }
    private void changePayeeValue(Map<String, Object> returnMap) {

        // 当组织变化时，自动填充组织下的各字段
        DynamicObject new_org = (DynamicObject) returnMap.get("org");
        DynamicObject old_org = (DynamicObject) this.getDynamicObject("org");
        // Each field is rewritten only when CasHelper.isEquals reports a difference, so unchanged
        // values are not set again. The org has to be set before the base-currency, settle-org and
        // book-date steps, because setBookDate reads the org back through getPk("org").
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            // 带出相关字段
            // 本位币
            DynamicObject cur = OrgHelper.getBaseCurrency((Long) new_org.getPkValue());
            this.setValue("basecurrency", cur);
            //结算组织
            this.setSettleOrg(false);
            BookDateHelper.setBookDate(getPk("org"), this.getModel(), getView());
        }

        DynamicObject new_acctbank = (DynamicObject) returnMap.get("accountbank");
        DynamicObject old_acctbank = (DynamicObject) this.getDynamicObject("accountbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("accountbank", new_acctbank);
        }
        DynamicObject new_acctcash = (DynamicObject) returnMap.get("accountcash");
        DynamicObject old_acctcash = (DynamicObject) this.getDynamicObject("accountcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("accountcash", new_acctcash);
        }
        DynamicObject new_bank = (DynamicObject) returnMap.get("payeebank");
        DynamicObject old_bank = (DynamicObject) this.getDynamicObject("payeebank");
        if (!CasHelper.isEquals(old_bank, new_bank)) {
            this.setValue("payeebank", new_bank);
        }
        DynamicObject newOpenOrg = (DynamicObject) returnMap.get("openorg");
        DynamicObject oldOpenOrg = (DynamicObject) this.getDynamicObject("openorg");
        // A new open org is also copied as a pk into e_settleorg on every entry row, or null on
        // every row when the open org is empty.
        if (!CasHelper.isEquals(oldOpenOrg, newOpenOrg)) {
            this.setValue("openorg", newOpenOrg);
            for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
                this.setValue("e_settleorg", CasHelper.isNotEmpty(newOpenOrg) ? newOpenOrg.getPkValue() : null, i);
            }
        }
        // The payee display refresh runs last, after all changed fields are in the model.
        this.setPayeeInfo4Lb();

    }

    private DynamicObject getErPayeeInfo(long userId,String name){
        // The filters keep payer records for this user that have status 'C' and enable '1'.
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", Character.valueOf('C')));
        QFilter eFilter = new QFilter("enable", "=", "1");

        QFilter[] qFilters = new QFilter[]{uFilter, eFilter};
        //根据默认字段排序，获取默认收款人
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        // Sorting by isdefault descending with a limit of 1 returns the default record when one
        // exists, or else any one matching record; the result is null when nothing matches.
        String orderBys = "isdefault desc";
        DynamicObjectCollection defaultAccounts = QueryServiceHelper.query("er_payeer", selectFields, qFilters, orderBys, 1);

        DynamicObject dynamicObject = null;

        if (defaultAccounts != null && defaultAccounts.size() > 0){
            dynamicObject = defaultAccounts.get(0);
        }

        return dynamicObject;
    }

    private void payeeF7Changed(PropertyChangedArgs e, Object newValue) {

        // newValue is treated as the org object; a cleared value returns without touching any
        // field.
        DynamicObject org = (DynamicObject) newValue;
        if (org == null) {
            return;
        }
        //获取默认收款账户和本位币
        Long orgId = (Long) org.getPkValue();

        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount(orgId);
        DynamicObject settleType = (DynamicObject) this.getDynamicObject("settletype");
        // The default receiving account is taken only when it matches the settle type. A virtual
        // settle type needs a virtual account; a non-virtual settle type needs a non-virtual
        // account that inSettleType accepts. Otherwise accountbank keeps its current value.
        if (defaultRecAccount != null && ((BaseDataHelper.isSettleTypeVirtual(settleType)
            && VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount))
            || (!BaseDataHelper.isSettleTypeVirtual(settleType)
            && !VisibleVirtualAcctHelper.checkVirtualAcct(defaultRecAccount)
            && AccountBankHelper.inSettleType(defaultRecAccount, settleType)))) {
            this.setValue("accountbank", defaultRecAccount);
        }
        // The base currency is always reset from the org, even when the account above was not
        // changed.
        DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
        this.setValue("basecurrency", baseCurrency);

    }

    private void payerTypeChanged(PropertyChangedArgs e, Object newValue, boolean isChanged){
        // Switching the payer type shows the add panel and clears the payer and bank fields,
        // because the old selection belonged to the previous type.
        getView().setVisible(true, "flex_addpayee");
        getView().setVisible(false, "flex_payeeinfo");
        Object value = null;
        this.setValue("payerformid",value);
        this.setValue("payer", value);
        this.setValue("payername",value);
        this.setValue("payeraccformid",value);
        this.setValue("payeracctbank", value);
        this.setValue("payeracctbanknum",value);
        this.setValue("f7_payerbank", value);
        this.setValue("payerbankname", value);
    }
    /**
     * 当切换币别时，控制汇率类型
     */
    private void currencyF7Changed() {
        setExchangerateEditable();
    }

    /**
     * 当实收金额变化时，自动计算本位币金额
     */
    private void calculateAmtByActamt() {
        // Works in the actual-amount-driven direction. A missing exchange rate counts as 1, a
        // missing fee as 0, and a missing quotation comes from quoteType.
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal fee = this.getBigDecimal("fee");
        if (exchangeRate == null) {
            exchangeRate = BigDecimal.ONE;
        }
        if (fee == null) {
            fee = BigDecimal.ZERO;
        }

        DynamicObject currency = (DynamicObject) this.getDynamicObject("currency");
        // Without a currency, nothing on the bill is recalculated.
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = (DynamicObject) this.getDynamicObject("basecurrency");
        //默认取值10
        int round = 10;
        if (basecurrency != null) {
            //获取金额精度
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        //合计实收金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        //总应收
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // The total is the sum of actual plus discount over all rows; rows (100, 10) and (200,
            // 0) give 310. This total decides below whether fee shares are applied at all.
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        //存储分摊手续费
        Map<Integer, Pair<BigDecimal, Boolean>> efeePairs;
        // The result is keyed by row index. Each pair holds that row's share of the header fee and
        // a flag that decides whether the header fee is rewritten afterwards.
        efeePairs = calculateAmount("e_actamt", "e_discountamt", fee,
                        currency, count, amount);
        // Because the flag is reassigned on every row, the last row that takes a fee share decides
        // it.
        Boolean updateFee = Boolean.TRUE;
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            if (actAmount != null) {
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);// 修改实收或坏账金额时，自动计算本币金额
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {//折扣合计金额
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            //修改实收或坏账金额时，自动带出 未核销金额、未锁定金额
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            if (actAmount != null) {
                //设置实收或坏账、折扣、手续费变更时，自动获取应收金额。
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                // With a zero total every row's e_fee becomes 0. Otherwise the share is added:
                // actual 100, discount 10 and share 5 give a receivable of 115, which also becomes
                // the unsettled and unlock amount.
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                //设置实收或坏账、折扣、手续费变更时，自动获取应收本位币金额
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if (actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }

            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            // endInit closes this row's batch; the affected cells are then refreshed one by one,
            // because the values were written inside init.
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_receivableamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_localamt", i);
        }
        //设置实收金额合计
        this.setValue("actrecamt", sumAmt);
        // The header fee is replaced by the sum of the row shares only when the last flag allows
        // it.
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        //设置实收金额合计带出本币合计金额
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);

        this.calcLastRowELocalAmt(sumLocalAmt, count);

    }

    private String quoteType(){
        DynamicObject currency = (DynamicObject) this.getDynamicObject("currency");
        DynamicObject baseCurrency = (DynamicObject) this.getDynamicObject("basecurrency");
        DynamicObject exRateTable = (DynamicObject) this.getDynamicObject("exratetable");
        Date exRateDate = (Date) this.getValue("exratedate");
        // The result is "0" unless currency, base currency, rate table and rate date are all set
        // and the rate map's quoteType entry is Boolean true, in which case it is "1".
        String quoteType = "0";
        if(currency != null && baseCurrency != null && exRateTable != null && exRateDate != null) {
            Map<String,Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong
                    ("id"), exRateTable.getLong("id"), exRateDate);
            if(exchangeRateByRules.get("quoteType") != null && (Boolean)exchangeRateByRules.get("quoteType")){
                quoteType = "1";
            }
        }
        return quoteType;
    }

    private void calculateAmt(){
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if(org != null){
            // A cs117 value equal to the RECEIVABLEAMT enum value makes the receivable amount
            // drive the calculation; any other value makes the actual amount drive it. With no
            // org, nothing is recalculated.
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if(RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))){
                this.calculateAmtByRecamt();
            }else{
                this.calculateAmtByActamt();
            }
        }
    }

    /**
     * 当应收金额变化时，自动计算本位币金额
     */
    private void calculateAmtByRecamt() {
        // Works in the receivable-amount-driven direction and mirrors calculateAmtByActamt with
        // the roles swapped. Here exchangerate and fee are used as read, with no defaults.
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = quoteType();
        }
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = (DynamicObject) this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        int round = 10;
        DynamicObject basecurrency = (DynamicObject) this.getDynamicObject("basecurrency");

        if (basecurrency != null) {
            //精度
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        //合计实收金额
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumFee = BigDecimal.ZERO;
        //总应收
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            // The total is receivable minus discount over all rows; rows (120, 10) and (80, 0)
            // give 190.
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        //存储分摊手续费
        Map<Integer, Pair<BigDecimal, Boolean>> efeePairs;
        // The trading-tax switch is read once and applies to every row.
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(this.getView());
        efeePairs = calculateAmount("e_receivableamt", "e_discountamt", fee,
                        currency, count, amount);
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = getModel().getEntryRowEntity("entry", i);
            //应收金额
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            if (recAmount != null) {
                //设置本位币应收金额
                this.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if (discountAmt != null) {
                //设置本位币折扣金额
                this.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round), i);
            }
            if (recAmount != null) {
                //实收金额=应收金额-折扣金额
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                //当应收金额、折扣金额和手续费变化时，自动计算实收金额
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);
                    this.setValue("e_fee", efee, i);
                    sumFee = sumFee.add(efee);
                    // The actual amount is receivable minus discount minus the fee share, plus the
                    // withheld tax when the switch is on. For example, 120 − 10 − 4 + 6 = 112.
                    actAmt = actAmt.subtract(efee);
                } else {
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                //是否启用扣缴交易税
                if(needCalTradingTax){
                    //获取扣税金额
                    BigDecimal holdPayTax = rowInfo.getBigDecimal("e_holdpaytax");
                    // A missing withheld tax counts as zero.
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;

                    actAmt = actAmt.add(holdPayTax);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                //设置本币金额
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // In this direction the unsettled and unlock amounts take the gross receivable amount,
            // not the net actual amount.
            this.setValue("e_unsettledamt", recAmount, i);
            if (recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            //未锁定金额默认带出应收金额
            this.setValue("e_unlockamt", recAmount, i);

            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        // actrecamt is the sum of the net actual amounts computed above, so it already reflects
        // fee shares and any withheld tax.
        this.setValue("actrecamt", sumAmt);
        if (updateFee) {
            this.setValue("fee", sumFee);
        }
        //合计本币
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        this.calcLastRowELocalAmt(sumLocalAmt, count);
    }

    /**
     * 导入数据时计算金额
     */
    private void calculateAmtImport() {
        // Used for imported data. It makes the same cs117 choice as calculateAmt but calls the
        // import variants of the two calculations.
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if(org != null){
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            if(RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))){
                this.calculateAmtByRecamtImport();
            }else{
                this.calculateAmtByActamtImport();
            }
        }
    }

}
