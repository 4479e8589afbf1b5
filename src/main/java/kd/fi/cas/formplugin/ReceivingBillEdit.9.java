/*
 * Supports the receiving bill edit form. It fills each entry row's fund flow item from that row's
 * receiving type and checks whether payer details are present. When the organization changes, it
 * sets the exchange rate table, and it locks the settlement fields of a credit settlement that
 * already has a number. It spreads a handling fee over entry rows: every row but the one with the
 * largest net amount gets a proportional share rounded down, and that largest row takes the
 * remainder. Extension plugins may replace both the list filter setup and each row's fee
 * calculation.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee;
import kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter;

public class ReceivingBillEdit extends CasBillEdit implements ClickListener, EntryGridBindDataListener {

	private static Log logger = LogFactory.getLog(ReceivingBillEdit.class);

    /**
     * 根据收款类型填充资金流量项
     * @param isCover
     */
    private void fillFundflowItem(boolean isCover){
        // Rows with no receiving type, or whose type has no fund flow item, are left unchanged.
        // With isCover false the value goes through setValueIfAbsent rather than setValue.
        for (int i = 0; i < this.getModel().getEntryRowCount("entry"); i++) {
            DynamicObject  e_receivingtype = (DynamicObject)this.getModel().getValue("e_receivingtype",i);
            if(!EmptyUtil.isEmpty(e_receivingtype)){
                DynamicObject fundflowitem = e_receivingtype.getDynamicObject("fundflowitem");
                if(!EmptyUtil.isEmpty(fundflowitem)){
                    if(isCover){
                        this.setValue("e_fundflowitem",fundflowitem.getPkValue(),i);
                    }else{
                        this.setValueIfAbsent("e_fundflowitem",fundflowitem.getPkValue(),i);
                    }
                }
            }

        }
    }

    /**
     * 是否填有付款人信息
     * */
    private boolean hasPayerInfo() {
        // A missing payer is read as id 0, and Long.parseLong throws if the payer's string form is
        // not numeric.
        Long payerId = Long.parseLong(this.getValue("payer") == null ? "0" : this.getValue("payer").toString());
        String payertype = getString("payertype");
        // A payer of type OTHER has no id, so only its name text is checked.
        if (AsstActTypeEnum.OTHER.getValue().equals(payertype)) {
            return !kd.fi.cas.util.StringUtils.isBlank(getString("payername"));
        } else {
            return CasHelper.isNotEmpty(payerId);
        }
    }


    /**
     * 设置过滤条件
     * @param lfp
     * @param recBill
     */
    private void setIFilters(ListFilterParameter lfp,DynamicObject recBill) {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.recbill.IRecbillFilter");
        PluginProxy<IRecbillFilter> pluginProxy = PluginProxy.create(IRecbillFilter.class, "fi.cas.filter.recbill");
        // callReplace runs the registered IRecbillFilter plugins so they can add conditions to lfp
        // for this bill; nothing is collected, hence the null.
        pluginProxy.callReplace(pluginObj -> {
            pluginObj.setIFilters(lfp,recBill);
            return null;
        });
    }

    /**
     * 切换组织时，修改汇率表字段
     * @param newValue
     */
    private void resetExrateTableWhenSwitchOrg(Object newValue){
        // An empty value leaves exratetable unchanged; otherwise newValue must be a DynamicObject
        // carrying an id.
        if(EmptyUtil.isNoEmpty(newValue)){
            DynamicObject org = (DynamicObject) newValue;
            long orgId = org.getLong("id");
            if (EmptyUtil.isNoEmpty(Long.valueOf(orgId))) {
                long exchangeRateTableId = SystemStatusCtrolHelper.getExrateTable(orgId).getLong("id");
                this.getModel().setValue("exratetable", Long.valueOf(exchangeRateTableId));
            }
        }
    }

    // 结算方式为信用证且结算号不为空时，结算方式和结算号不可编辑
    private void setAbleLcArrivalSettletnumber() {

        DynamicObject settlementtypeObj = this.getDynamicObject("settletype");

        // Fields are only ever disabled here, never re-enabled.
        if (settlementtypeObj != null && SettleMentTypeEnum.CREDIT.getValue().equals(settlementtypeObj.getString("settlementtype")) &&
                EmptyUtil.isNoEmpty(this.getString("settletnumber"))) {
            this.getView().setEnable(false, "settletype","settletnumber");
        }
    }

    /**
     * 按行分摊手续费，金额最大的行承担尾差
     * @param amountName
     * @param disCountName
     * @param fee
     * @param currency
     * @param count
     * @param sumLocalAmt
     * @return
     */
    private Map<Integer, Pair<BigDecimal, Boolean>> calculateAmount(String amountName, String disCountName, BigDecimal fee, DynamicObject currency, int count, BigDecimal sumLocalAmt) {
        Map<Integer, Pair<BigDecimal, Boolean>> result = new HashMap<>();
        // count is the number of leading entry rows to share the fee over; zero or less yields an
        // empty map.
        if (count <= 0) {
            return result;
        }

        BigDecimal countFee = BigDecimal.ZERO;
        BigDecimal maxAmount = BigDecimal.ZERO;
        int maxIndex = 0;
        for (int i = 0; i < count; i++) {
            DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", i);
            BigDecimal recAmount = rowInfo.getBigDecimal(amountName);
            BigDecimal discountAmt = rowInfo.getBigDecimal(disCountName);
            //应收单面金额-折扣后得到要计算手续费的实收
            BigDecimal actAmt = (recAmount.subtract(discountAmt));
            // The comparison is strict, so ties keep the earlier row. If no net amount is above
            // zero, row 0 takes the remainder.
            if (maxAmount.compareTo(actAmt) < 0) {
                maxAmount = actAmt;
                maxIndex = i;
            }
        }

        for (int i = 0; i < count; i++) {
            // A zero sumLocalAmt skips every row, because calcEfee divides by it.
            if (maxIndex != i && BigDecimal.ZERO.compareTo(sumLocalAmt) != 0) {
                Pair<BigDecimal, Boolean> pair = calculateFee(amountName, disCountName, fee, currency, sumLocalAmt, countFee, result, i, false);
                // countFee sums the shares already handed out, including any values returned by
                // extension plugins.
                countFee = countFee.add(pair.getKey());
            }
        }
        if (BigDecimal.ZERO.compareTo(sumLocalAmt) == 0) {
            return result;
        }
        // For example, with fee 10, precision 2 and net amounts 1, 1, 1 (sum 3), rows 1 and 2 each
        // get 3.33 (3.333 rounded down). Row 0 then gets 10 − 6.66 = 3.34, so the shares add up to
        // exactly 10.
        calculateFee(amountName, disCountName, fee, currency, sumLocalAmt, countFee, result, maxIndex, true);

        return result;
    }

    /**
     * 计算手续费
     * @param amountName
     * @param disCountName
     * @param fee
     * @param currency
     * @param sumLocalAmt
     * @param countFee
     * @param result
     * @param index
     * @param isMax
     * @return
     */
    private Pair<BigDecimal, Boolean> calculateFee(String amountName, String disCountName, BigDecimal fee, DynamicObject currency, BigDecimal sumLocalAmt, BigDecimal countFee, Map<Integer, Pair<BigDecimal, Boolean>> result, int index, boolean isMax) {
        // Net amount is amount minus discount, the same measure used to pick the largest row. The
        // pair is stored under its row index and also returned so the caller can accumulate
        // countFee.
        DynamicObject rowInfo = this.getModel().getEntryRowEntity("entry", index);
        BigDecimal recAmount = rowInfo.getBigDecimal(amountName);
        BigDecimal discountAmt = rowInfo.getBigDecimal(disCountName);
        //应收单面金额-折扣后得到要计算手续费的实收
        BigDecimal actAmt = (recAmount.subtract(discountAmt));
        Pair<BigDecimal,Boolean> efeePair = calcEfee(actAmt, fee, sumLocalAmt, currency, countFee,index,isMax);
        result.put(index,efeePair);
        return efeePair;
    }

    /**
     * 计算最后一条记录的本位币金额
     * @param sumLocalAmt
     * @param count
     */
    private void calcLastRowELocalAmt(BigDecimal sumLocalAmt, int count) {
        // With a single row nothing is done. Otherwise the last processed row absorbs rounding:
        // for a total of 100.00 with earlier rows 33.33 and 33.33, the last row becomes 33.34.
        if (count > 1) {
            BigDecimal sumTopCountDiff2 = (BigDecimal) this.getModel().getEntryEntity("entry").stream().limit(count - 1).map(dynamicObject -> (BigDecimal) dynamicObject.getBigDecimal("e_localamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            this.setValue("e_localamt", sumLocalAmt.subtract(sumTopCountDiff2), count - 1);
        }

    }

    /**
     * 计算手续费
     * @param actAmtAndDisc
     * @param fee
     * @param sumLocalAmt
     * @return
     */
    private Pair<BigDecimal,Boolean> calcEfee(BigDecimal actAmtAndDisc, BigDecimal fee, BigDecimal sumLocalAmt, DynamicObject currency, BigDecimal countFee, int i, boolean isMax) {
        PluginProxy<IRecBillCalcEFee> pluginProxy = PluginProxy.create(IRecBillCalcEFee.class, "kd.sdk.fi.cas.extpoint.recbill.IRecBillCalcEFee.calcEFee");
        // Plugins receive the whole data entity and the row index. A non-empty result replaces the
        // default calculation, and the pair's FALSE flag marks a fee that came from an extension.
        List<BigDecimal> eFees = pluginProxy.callReplace(pluginObj -> {
            return pluginObj.calcEFee(this.getModel().getDataEntity(true), i);
        });
        if(EmptyUtil.isNoEmpty(eFees)){
            logger.info("IRecBillCalcEFee.calcEFee: {}", eFees.get(0));
            return new Pair<>(eFees.get(0), Boolean.FALSE);
        }
        // The default share is net × fee ÷ sumLocalAmt, scaled to the currency's amtprecision and
        // rounded down. The largest row's value is then replaced by fee minus countFee, and the
        // TRUE flag marks a fee calculated here.
        BigDecimal efee = actAmtAndDisc.multiply(fee).divide(sumLocalAmt, currency.getInt("amtprecision"), RoundingMode.DOWN);
        if(isMax){
            efee = fee.subtract(countFee);
        }

        return new Pair<>(efee, Boolean.TRUE);
    }

}
