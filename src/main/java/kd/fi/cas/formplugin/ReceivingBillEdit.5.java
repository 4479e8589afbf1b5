/*
 * Keeps a receiving bill's entry-row amounts and header totals consistent, both after import and
 * after a single row is edited. The two import paths run in opposite directions: one builds the
 * receivable amount as actual + discount + fee, the other builds the actual amount as receivable −
 * discount − fee. Both convert every amount to local currency through
 * QuotationHelper.callToCurrency, using the exchange rate, the quotation and the base currency's
 * amount precision. Before either path runs, getExchangeRateAndSetDefaultVal fills in the
 * exchange-rate table, the date, the currency and the rate. Row writes are wrapped in
 * beginInit/endInit and then pushed to the view cell by cell with updateView. Changing the payee
 * account bank drives the currency, the bank and the settlement type.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.util.Pair;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

    /**
     * Forward derivation used on import. Each row's receivable, unsettled and unlock amounts
     * become actual + discount + fee. The header actrecamt becomes the sum of the rows' actual
     * amounts only. When no row has its own fee, the header fee is spread over the rows through
     * calculateAmount. When any row has its own fee, the row fees are kept, and their sum can
     * replace the header fee.
     */
    private void calculateAmtByActamtImport() {
        // Called before currency is read, because it also defaults an empty currency to the base
        // currency. After that, the currency null check below returns only when both are empty.
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        String quotation = this.getString("quotation");
        // An empty quotation falls back to quoteType() and is written back, so every conversion
        // below and the stored bill use the same quotation.
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal fee = this.getBigDecimal("fee");
        // A missing rate is treated as 1, so local amounts equal the foreign amounts. A missing
        // header fee becomes zero before it is spread.
        exchangeRate = exchangeRate == null ? BigDecimal.ONE : exchangeRate;
        fee = fee == null ? BigDecimal.ZERO : fee;
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        // The default of 10 decimal places applies only when the bill has no base currency.
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        // The base for spreading the fee is the sum of actual + discount over all rows. For
        // example, rows of 300 + 0 and 100 + 0 give a base of 400.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal actAndDisc = rowInfo.getBigDecimal("e_actamt").add(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(actAndDisc);
        }
        // whether any row already carries its own fee
        boolean feeTemp = false;
        // The search stops at the first row with a non-empty fee. From then on, every row keeps
        // the fee it already has instead of receiving a share of the header fee.
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumLocalAmt = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        // The shares are worked out once, before rows are rewritten. The map is keyed by row
        // index, and each pair holds that row's fee share and a flag that is later copied into
        // updateFee.
        Map<Integer,Pair<BigDecimal, Boolean>> efeePairs = calculateAmount("e_actamt", "e_discountamt", fee, currency, count, amount);
        // Holds the index of the last row whose local amount was computed here rather than
        // imported. A value of -1 means every row arrived with its own local amount.
        int lastRowForReCalculateIndex = -1;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = entries.get(i);
            BigDecimal actAmount = rowInfo.getBigDecimal("e_actamt");
            BigDecimal eLocalamt = rowInfo.getBigDecimal("e_localamt");
            // The local amount is computed only when the actual amount is present and the local
            // amount is empty, so imported local amounts are left as they are.
            if (EmptyUtil.isNoEmpty(actAmount) && EmptyUtil.isEmpty(eLocalamt)) {
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmount, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
                lastRowForReCalculateIndex = i;
            }
            // The running local total reads the row's stored local amount, whether it was imported
            // or just computed.
            sumLocalAmt = sumLocalAmt.add(this.getBigDecimal("e_localamt", i));
            BigDecimal discountAmt  = rowInfo.getBigDecimal("e_discountamt");
            if(discountAmt != null){
                this.setValue("e_discountlocamt",QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),i);
            }
            // These preliminary values hold only for rows without an actual amount. Whenever the
            // actual amount is present, one of the two branches below overwrites them with the
            // receivable amount.
            this.setValue("e_unsettledamt", actAmount, i);
            this.setValue("e_unlockamt", actAmount, i);
            // Fee-spreading mode. For example, actual 300, discount 0 and a fee share of 7.50 give
            // receivable, unsettled and unlock amounts of 307.50. When the base is zero, every
            // row's fee is set to zero instead.
            if (actAmount != null && !feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO)!=0){
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    // updateFee ends up holding the flag of the last row processed in this mode.
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);

                    this.setValue("e_fee", efee, i);
                    actAmtAndDisc = actAmtAndDisc.add(efee);
                }else{
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round),i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // Own-fee mode. The row's existing fee is added to the receivable amount and to
            // sumFee. A row with a null fee adds nothing to either.
            if (actAmount != null && feeTemp) {
                BigDecimal actAmtAndDisc = actAmount.add(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmtAndDisc = actAmtAndDisc.add(e_fee);
                }
                this.setValue("e_receivableamt", actAmtAndDisc, i);
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round),i);
                this.setValue("e_unsettledamt", actAmtAndDisc, i);
                if(actAmtAndDisc != null) {
                    this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(actAmtAndDisc, exchangeRate, quotation, round), i);
                }
                this.setValue("e_unlockamt", actAmtAndDisc, i);
            }
            // actrecamt totals the actual amounts only. Discount and fee are not included.
            if (actAmount != null) {
                sumAmt = sumAmt.add(actAmount);
            }
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_receivableamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_localamt", i);
        }

        this.setValue("actrecamt", sumAmt);
        // When no local amount was computed, the header takes the sum of the row locals. Otherwise
        // the header converts the total actual amount. The header value, the entries and the last
        // computed row index are then handed to RecFillPropHelper.calcLastRowELocalAmt.
        if (lastRowForReCalculateIndex == -1) {
            this.setValue("localamt", sumLocalAmt);
        } else {
            this.setValue("localamt", QuotationHelper.callToCurrency(sumAmt, exchangeRate,quotation,round));
        }
        RecFillPropHelper.calcLastRowELocalAmt(this.getBigDecimal("localamt"), entries, lastRowForReCalculateIndex);
        // The header fee is replaced by the rows' fee sum only in own-fee mode and only when
        // updateFee is true. In spreading mode, the header fee stays as entered.
        if(updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

    /**
     * Backward derivation used on import. Each row's actual amount becomes receivable − discount −
     * fee, its local amount is converted from that, and the unsettled and unlock amounts take the
     * receivable amount. The fee modes and the header fee update work as in the forward path.
     */
    private void calculateAmtByRecamtImport() {
        String quotation = this.getString("quotation");
        if (null == quotation) {
            quotation = this.quoteType();
        }
        this.getModel().setValue("quotation", quotation);
        BigDecimal exchangeRate = getExchangeRateAndSetDefaultVal();
        BigDecimal fee = this.getBigDecimal("fee");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            // Here the base for spreading the fee is receivable − discount summed over all rows.
            BigDecimal subtract = rowInfo.getBigDecimal("e_receivableamt").subtract(rowInfo.getBigDecimal("e_discountamt"));
            amount = amount.add(subtract);
        }
        // whether any row already carries its own fee
        boolean feeTemp = false;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
            if (CasHelper.isNotEmpty(e_fee)) {
                feeTemp = true;
                break;
            }
        }
        BigDecimal sumFee = BigDecimal.ZERO;
        BigDecimal countFee = BigDecimal.ZERO;
        Boolean updateFee = Boolean.TRUE;
        Map<Integer,Pair<BigDecimal, Boolean>> efeePairs = calculateAmount("e_receivableamt", "e_discountamt", fee, currency, count, amount);
        for (int i = 0; i < count; i++) {
            this.getModel().beginInit();
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
            // The receivable and discount local amounts are converted for every row, whatever the
            // fee mode.
            if(recAmount != null){
                this.setValue("e_receivablelocamt",QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round),i);
            }
            BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
            if(discountAmt != null){
                this.setValue("e_discountlocamt",QuotationHelper.callToCurrency(discountAmt, exchangeRate, quotation, round),i);
            }
            // For example, receivable 1000, discount 50 and a fee share of 5 give an actual amount
            // of 945, which is also added to sumAmt.
            if (recAmount != null && !feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                if(amount.compareTo(BigDecimal.ZERO)!=0){
                    Pair<BigDecimal, Boolean> efeePair = efeePairs.get(i);
                    BigDecimal efee = efeePair.getKey();
                    updateFee = efeePair.getValue();
                    countFee = countFee.add(efee);

                    this.setValue("e_fee", efee, i);
                    actAmt = actAmt.subtract(efee);
                }else{
                    this.setValue("e_fee", BigDecimal.ZERO, i);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);

                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // Own-fee mode subtracts the row's existing fee and adds it to sumFee. A null fee
            // leaves the actual amount at receivable − discount.
            if (recAmount != null && feeTemp) {
                BigDecimal actAmt = recAmount.subtract(discountAmt);
                BigDecimal e_fee = rowInfo.getBigDecimal("e_fee");
                if (e_fee != null) {
                    sumFee = e_fee.add(sumFee);
                    actAmt = actAmt.subtract(e_fee);
                }
                sumAmt = sumAmt.add(actAmt);
                this.setValue("e_actamt", actAmt, i);
                BigDecimal localAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_localamt", localAmt, i);
            }
            // Unsettled and unlock track the receivable amount, not the actual amount, and they
            // are written even when the receivable amount is null.
            this.setValue("e_unsettledamt", recAmount, i);
            if(recAmount != null) {
                this.setValue("e_unsettledlocalamt", QuotationHelper.callToCurrency(recAmount, exchangeRate, quotation, round), i);
            }
            this.setValue("e_unlockamt", recAmount, i);
            this.getModel().endInit();
            this.getView().updateView("e_fee", i);
            this.getView().updateView("e_actamt", i);
            this.getView().updateView("e_localamt", i);
            this.getView().updateView("e_receivablelocamt", i);
            this.getView().updateView("e_discountlocamt", i);
            this.getView().updateView("e_unsettledamt", i);
            this.getView().updateView("e_unlockamt", i);
            this.getView().updateView("e_unsettledlocalamt", i);
        }
        this.setValue("actrecamt", sumAmt);
        // The header local amount is converted from the total actual amount, not summed from the
        // rows. calcLastRowELocalAmt then receives that total and the row count.
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        calcLastRowELocalAmt(sumLocalAmt, count);

        if(updateFee && feeTemp) {
            this.setValue("fee", sumFee);
        }
    }

    /**
     * Fills empty header fields with defaults: the org's exchange-rate table, the current date and
     * the base currency. It then returns the rate used for conversion. A rate already on the bill
     * is returned unchanged.
     */
    private BigDecimal getExchangeRateAndSetDefaultVal() {
        Long orgId = (Long)this.getPk("org");
        if (EmptyUtil.isEmpty(this.getValue("exratetable"))) {
            this.setValue("exratetable", SystemStatusCtrolHelper.getExrateTable(orgId.longValue()));
        }
        if (EmptyUtil.isEmpty(this.getValue("exratedate"))) {
            this.setValue("exratedate", DateUtils.getCurrentDate());
        }
        this.setValueIfAbsent("currency", this.getValue("basecurrency"));
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        // A lookup happens only when the rate field is empty. If the currency equals the base
        // currency, or no rate table is set, the method returns 1 without writing it to the field.
        if (EmptyUtil.isEmpty(exchangeRate)) {
            exchangeRate = BigDecimal.ONE;
            long currencyId = this.getDynamicObject("currency").getLong("id");
            long baseCurrencyId = this.getDynamicObject("basecurrency").getLong("id");
            DynamicObject exrateTable = this.getDynamicObject("exratetable");
            if (currencyId != baseCurrencyId && CasHelper.isNotEmpty(exrateTable)) {
                Date exrateDate = (Date)this.getValue("exratedate");
                // The rate is read from the table for the currency pair, the org and the rate
                // date. It is stored on the bill and returned.
                BigDecimal defaultExchangeRate = BaseDataHelper.getExchangeRateByTable(currencyId, baseCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                this.setValue("exchangerate", defaultExchangeRate);
                return defaultExchangeRate;
            }
        }
        return exchangeRate;
    }

    /**
     * Recalculates one edited row in the direction chosen by the org's integer parameter cs117. If
     * its string form equals the RECEIVABLEAMT enum value, the actual amount is derived from the
     * receivable amount; any other value derives the receivable amount from the actual amount.
     * Without an org, nothing is recalculated.
     */
    private void calculateFee(int iRow) {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"), "cs117");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                this.calculateFeeByRec(iRow);
            } else {
                this.calculateFeeAct(iRow);
            }
        }

    }

    /**
     * Recalculates the actual amount of the given row from its receivable amount, discount and fee,
     * then refreshes the header totals.
     *
     * @param iRow
     */
    private void calculateFeeByRec(int iRow) {
        IFormView view = this.getView();
        // When the trading-tax switch is on, the row's withheld tax is added back to the actual
        // amount. For example, receivable 1000, discount 20, fee 5 and tax 3 give 978.
        boolean needCalTradingTax = TradingTaxHelper.tradingTaxSwitch(this.getView());
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        // A single beginInit/endInit pair covers all row writes and the header writes. The header
        // cells are refreshed only after endInit.
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            if (iRow == i) {
                BigDecimal recAmount = rowInfo.getBigDecimal("e_receivableamt");
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                actAmt = recAmount.subtract(discountAmt);
                actAmt = actAmt.subtract(rowInfo.getBigDecimal("e_fee"));
                if (needCalTradingTax) {
                    BigDecimal holdPayTax = rowInfo.getBigDecimal("e_holdpaytax");
                    holdPayTax = EmptyUtil.isNoEmpty(holdPayTax) ? holdPayTax : BigDecimal.ZERO;
                    actAmt = actAmt.add(holdPayTax);
                }
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_actamt", actAmt, i);
                this.setValue("e_localamt", actLocalAmt, i);
                view.updateView("e_actamt", i);
                view.updateView("e_localamt", i);
            } else {
                // Rows other than the edited one contribute their stored actual amounts to the
                // header total.
                actAmt = rowInfo.getBigDecimal("e_actamt");
            }
            sumAmt = sumAmt.add(actAmt);
            // The header fee is rebuilt as the sum of every row's fee, not only the edited row's.
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("actrecamt", sumAmt);
        BigDecimal sumLocalAmt = QuotationHelper.callToCurrency(sumAmt, exchangeRate, quotation, round);
        this.setValue("localamt", sumLocalAmt);
        // The header local amount is converted from the total actual amount, then passed with the
        // row count to calcLastRowELocalAmt.
        calcLastRowELocalAmt(sumLocalAmt, count);
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
        view.updateView("actrecamt");
        view.updateView("localamt");
    }

    /**
     * Recalculates the receivable amount of the given row from its actual amount, discount and fee,
     * then refreshes the header fee total.
     */
    private void calculateFeeAct(int iRow) {
        IFormView view = this.getView();
        BigDecimal exchangeRate = this.getBigDecimal("exchangerate");
        String quotation = this.getString("quotation");
        DynamicObject currency = this.getDynamicObject("currency");
        if (currency == null) {
            return;
        }
        DynamicObject basecurrency = this.getDynamicObject("basecurrency");
        // amount precision of the base currency
        int round = 10;
        if (basecurrency != null) {
            round = basecurrency.getInt("amtprecision");
        }
        int count = this.getModel().getEntryRowCount("entry");
        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal fee = BigDecimal.ZERO;
        this.getModel().beginInit();
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            if (iRow == i) {
                BigDecimal recAmount = rowInfo.getBigDecimal("e_actamt");
                BigDecimal discountAmt = rowInfo.getBigDecimal("e_discountamt");
                // For example, actual 500, discount 10 and fee 2 give 512. That value goes to the
                // receivable, unsettled and unlock amounts. The header actual and local totals are
                // not touched on this path.
                actAmt = recAmount.add(discountAmt);
                actAmt = actAmt.add(rowInfo.getBigDecimal("e_fee"));
                BigDecimal actLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                this.setValue("e_receivableamt", actAmt, i);
                this.setValue("e_receivablelocamt", actLocalAmt, i);
                this.setValue("e_unsettledamt", actAmt, i);
                if(actAmt != null) {
                    BigDecimal unsettledLocalAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                    this.setValue("e_unsettledlocalamt", unsettledLocalAmt, i);
                }
                this.setValue("e_unlockamt", actAmt, i);
                view.updateView("e_unsettledamt", i);
                view.updateView("e_unsettledlocalamt", i);
                view.updateView("e_unlockamt", i);
                view.updateView("e_receivableamt", i);
                view.updateView("e_receivablelocamt", i);
            }
            // Every row's fee is summed so the header fee matches the rows after the edit.
            fee = rowInfo.getBigDecimal("e_fee");
            countFee = countFee.add(fee);
        }
        this.setValue("fee", countFee);
        this.getModel().endInit();
        view.updateView("fee");
    }

    /**
     * Tells whether the given row is the last row of the entry.
     *
     * @param iRow row index
     * @return Boolean true if the row is the last one, otherwise false
     */
    public Boolean getLastRow(int iRow) {
        int nCount = this.getModel().getEntryRowCount("entry");
        // Any index from count − 1 upward counts as last. With 3 rows, indices 0 and 1 give FALSE
        // and 2 gives TRUE. With an empty entry, every index of −1 or more gives TRUE.
        if (iRow < nCount - 1) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * When the chosen account does not support the bill's currency, the currency switches to the
     * account's default currency. For bills where isBotpCreate is true, that switch is made only
     * if the currency is empty, so an existing value is kept. Clearing the account clears the
     * payee bank and, except for those bills, resets the currency to the base currency. Open org
     * and settle org are reset in both cases.
     */
    private void payeeAcctBankF7Changed(PropertyChangedArgs e, Object newValue) {
        DynamicObject payeeAcctBank = (DynamicObject)newValue;
        if (payeeAcctBank != null) {
            DynamicObject currency = this.getDynamicObject("currency");
            boolean containCurrency = AccountBankHelper.isAcctBankContainCurrency("bd_accountbanks", payeeAcctBank.getPkValue(), currency);
            if (!containCurrency) {
                Long currencyId = (Long)payeeAcctBank.get("defaultcurrency.id");
                if (this.isBotpCreate()) {
                    this.setValueIfAbsent("currency", currencyId);
                } else {
                    this.setValue("currency", currencyId);
                }
            }
            this.setValue("payeebank", payeeAcctBank.getDynamicObject("bank"));
            this.setCurrencyEditable();
            this.setSettleTypeValue(payeeAcctBank);
        } else {
            this.setValue("payeebank", null);
            if (!this.isBotpCreate()) {
                this.setValue("currency", this.getDynamicObject("basecurrency"));
            }
        }
        this.setOpenOrg();
        this.setSettleOrg(false);
    }


    /**
     * Collects the ids of the settlement types allowed on the account. If there is exactly one, it
     * becomes the bill's settlement type unless the current type is cash. If there are several,
     * the current type is cleared when it is not among them, and an empty current type is left
     * alone. An account with no settlement types changes nothing.
     */
    private void setSettleTypeValue(DynamicObject accountBank) {
        if (accountBank != null) {
            DynamicObjectCollection settlementypes = accountBank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject)settlementype.get("fbasedataid")).getLong("id"));
                }

                DynamicObject settleType = this.getDynamicObject("settletype");
                if (idSet.size() == 1) {
                    Long settleTypeId = idSet.iterator().next();
                    if (!BaseDataHelper.isSettleTypeCash(settleType)) {
                        this.setValue("settletype", settleTypeId);
                    }
                } else if (settleType != null && !idSet.contains(settleType.getPkValue())) {
                    this.setValue("settletype", null);
                }

            }
        }
    }
}
