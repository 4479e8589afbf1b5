/*
 * Keeps the trading-tax amounts of a receipt bill in step with its rows. The dkdj pair uses the
 * holdpaytax fields and the zxsb pair uses the selfdeclaredtax fields, each with an amount and a
 * local-currency amount on rows and header. The tax controls are visible only when the org's cs117
 * parameter matches the receivable-amount type and TradingTaxHelper's switch is on. Editing a
 * row's tax converts it to local currency and re-totals the header through TradingTaxHelper. Rate
 * changes reconvert every row, with the last row absorbing the header difference. The page cache
 * key taxresult gates both clearing and backfilling.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.fi.cas.business.helper.TradingTaxHelper;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单 贸易税金
 */
public class RecTradingTaxEdit extends BillEditPlugin {

    /**
     * 加载数据后 控制税额控件显示并初始化税额
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Visibility is set before the pushed-down tax is initialized.
        showTradingTaxControl();
        initTaxRecord();
    }

    /**
     * 1、收款类型/税额/汇率 变化 重算税额，回写视图
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 值发生变化的属性key
        String key = e.getProperty().getName();
        // 变化集合
        ChangeData[] changeData = e.getChangeSet();
        // 新值
        Object newValue = changeData[0].getNewValue();
        // 原值
        Object oldValue = changeData[0].getOldValue();
        // 修改行
        int rowIndex = changeData[0].getRowIndex();
        if (newValue == oldValue) {
            return;
        }
        switch (key) {
            case "receivingtype":
                showTradingTaxControl();
                // Clearing runs first, so when the switch is off any cached result is removed and
                // the backfill check below finds no taxresult.
                clearTax();
                if (getPageCache().get("taxresult") == null){
                    //回填贸易税金
                    TradingTaxHelper.callSelectCoreBillBackFillTradingTax(getView(), 0,  getModel().getEntryRowCount("entry"));
                }
                break;
            case "e_holdpaytax":
                calHoldPayTax((BigDecimal) newValue, rowIndex);
                break;
            case "e_selfdeclaredtax":
                calSelfDeclaredTax((BigDecimal) newValue, rowIndex);
                break;
            case "exchangerate":
            case "quotation":
                // A rate change affects both collection methods, so both are reconverted.
                calLocalTax("dkdj");
                calLocalTax("zxsb");
                break;
            default:
                break;
        }
    }

    /**
     * 3、删除行后汇总 回写
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        if("entry".equals(entryKey)){
            // Deleting rows from other entries leaves the totals alone.
            calHeadTax();
        }
    }

    /**
     * 显示收付款类型及相关税控件
     */
    private void showTradingTaxControl(){
        boolean isShow = isShowTradingTaxControl();
        IFormView view = getView();
        // A single flag drives the header fields, the row fields and the tax panel together.
        view.setVisible(isShow, "holdpaytax", "selfdeclaredtax", "e_holdpaytax", "e_selfdeclaredtax", "flexpanelaptax");
    }

    /**
     * 收款类型控制是否显示
     */
    private boolean isShowTradingTaxControl(){
        boolean showFlag = false;
        DynamicObject data = getModel().getDataEntity();
        DynamicObject org = data.getDynamicObject("org");
        if (EmptyUtil.isNoEmpty(org)) {
            //系统参数 类型为 应收金额
            int amountCalModel = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
            //收付款类型启用（贸易税金）
            showFlag = RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(amountCalModel)) && TradingTaxHelper.tradingTaxSwitch(data);
        }
        // The result is stored as "true" or "false" under tradingTax.
        getPageCache().put("tradingTax", showFlag+"");
        return showFlag;
    }

    /**
     * 如果功能未启用 则清空税额 回写视图
     */
    private void clearTax(){
        // Acts only when the switch is now off and a tax result was cached; otherwise nothing
        // changes.
        if (!TradingTaxHelper.tradingTaxSwitch(getView()) && getPageCache().get("taxresult") != null){
            // All four row and header pairs are zeroed in init mode, then each touched cell is
            // refreshed explicitly.
            getModel().beginInit();
            int count = getModel().getEntryRowCount("entry");
            IntStream.range(0, count).forEach(idx -> {
                setValue("e_holdpaytax", BigDecimal.ZERO, idx);
                setValue("e_localholdpaytax", BigDecimal.ZERO, idx);
                setValue("e_selfdeclaredtax", BigDecimal.ZERO, idx);
                setValue("e_localselfdeclaredtax", BigDecimal.ZERO, idx);
            });
            setValue("holdpaytax", BigDecimal.ZERO);
            setValue("localholdpaytax", BigDecimal.ZERO);
            setValue("selfdeclaredtax",BigDecimal.ZERO);
            setValue("localselfdeclaredtax", BigDecimal.ZERO);
            getModel().endInit();
            IntStream.range(0, count).forEach(idx -> {
                getView().updateView("e_holdpaytax",idx);
                getView().updateView("e_localholdpaytax",idx);
                getView().updateView("e_selfdeclaredtax",idx);
                getView().updateView("e_localselfdeclaredtax",idx);
            });

            getView().updateView("holdpaytax");
            getView().updateView("localholdpaytax");
            getView().updateView("selfdeclaredtax");
            getView().updateView("localselfdeclaredtax");
            // Removing the cache key lets the next receiving-type change run the backfill again.
            getPageCache().remove("taxresult");
            TradingTaxViewHelper.invokeRefreshTax(getView());
        }

    }

    /**
     * 1、计算本币代扣代缴税额
     */
    private void calHoldPayTax(BigDecimal holdPayTax, int rowIndex){
        if(TradingTaxHelper.tradingTaxSwitch(getView())){
            DynamicObject bill = getModel().getDataEntity(true);
            // Only the edited row's local amount is set here, and the header totals come from
            // calHeadTax over the whole bill.
            BigDecimal localHoldPayTax = TradingTaxHelper.calLocalAmt(bill,holdPayTax);
            getModel().setValue("e_localholdpaytax", localHoldPayTax, rowIndex);

            TradingTaxHelper.calHeadTax(bill, "dkdj");

            getView().updateView("holdpaytax");
            getView().updateView("localholdpaytax");
            getView().updateView("e_localholdpaytax", rowIndex);
            // The last row is refreshed as well, since the header recalculation can touch it.
            int lastRow = bill.getDynamicObjectCollection("entry").size() - 1;
            // 避免重复刷新
            if(rowIndex!=lastRow){
                getView().updateView("e_localholdpaytax", lastRow);
            }
        }
    }

    /**
     * 删除行后汇总 代扣代缴/自报自缴 与本币税额
     */
    private void calHeadTax(){
        if(TradingTaxHelper.tradingTaxSwitch(getView())){
            DynamicObject bill = getModel().getDataEntity(true);
            // Both collection methods are re-totalled because a deleted row may have carried
            // either tax.
            TradingTaxHelper.calHeadTax(bill, "dkdj");
            TradingTaxHelper.calHeadTax(bill, "zxsb");

            getView().updateView("holdpaytax");
            getView().updateView("localholdpaytax");
            getView().updateView("selfdeclaredtax");
            getView().updateView("localselfdeclaredtax");

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
            // With a single row, the full refresh of that row is skipped.
            if (entries.size() > 1){
                int lastRow = entries.size() - 1;
                getView().updateView("e_localselfdeclaredtax", lastRow);
                getView().updateView("e_localholdpaytax", lastRow);
            }
        }
    }


    /**
     * 2、计算自缴
     */
    private void calSelfDeclaredTax(BigDecimal selfDeclaredTax, int rowIndex){
        if(TradingTaxHelper.tradingTaxSwitch(getView())){
            DynamicObject bill = getModel().getDataEntity(true);
            // Mirrors calHoldPayTax for the self-declared pair.
            BigDecimal localSelfDeclaredTax = TradingTaxHelper.calLocalAmt(bill,selfDeclaredTax);
            getModel().setValue("e_localselfdeclaredtax", localSelfDeclaredTax, rowIndex);

            TradingTaxHelper.calHeadTax(bill, "zxsb");

            getView().updateView("selfdeclaredtax");
            getView().updateView("localselfdeclaredtax");
            getView().updateView("e_localselfdeclaredtax", rowIndex);
            int lastRow = bill.getDynamicObjectCollection("entry").size() - 1;
            if(rowIndex!=lastRow){
                getView().updateView("e_localselfdeclaredtax", lastRow);
            }
        }
    }


    /**
     * 2.2、计算本币金额（收款款明细）
     */
    private void calLocalTax(String collectionMethod){
            if(TradingTaxHelper.tradingTaxSwitch(getView())){
                DynamicObject bill = getModel().getDataEntity();
                String entryTaxField, entryLocalTaxField, headTaxField, headLocalTaxField;
                // Any method other than "dkdj" maps to the self-declared fields.
                if("dkdj".equals(collectionMethod)){
                    entryTaxField = "e_holdpaytax";
                    entryLocalTaxField = "e_localholdpaytax";
                    headTaxField = "holdpaytax";
                    headLocalTaxField = "localholdpaytax";
                }else{
                    entryTaxField = "e_selfdeclaredtax";
                    entryLocalTaxField = "e_localselfdeclaredtax";
                    headTaxField = "selfdeclaredtax";
                    headLocalTaxField = "localselfdeclaredtax";
                }
                DynamicObjectCollection entries = getModel().getEntryEntity("entry");
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    BigDecimal tax = entry.getBigDecimal(entryTaxField);
                    // A missing row tax counts as zero, so that row's local tax becomes the
                    // conversion of zero.
                    tax = EmptyUtil.isNoEmpty(tax)?tax:BigDecimal.ZERO;
                    getModel().setValue(entryLocalTaxField, TradingTaxHelper.calLocalAmt(bill,tax), i);
                }
                // 表头本币税额与明细之和的差额由最后一行承担
                BigDecimal totalLocalTax = TradingTaxHelper.calLocalAmt(bill, bill.getBigDecimal(headTaxField));
                getModel().setValue(headLocalTaxField, totalLocalTax);
                if (entries.size() > 1){
                    // For example, a header local total of 100.00 with rows converted to 33.33,
                    // 33.33 and 33.33 sets the last row to 100.00 − 66.66 = 33.34. A single row
                    // keeps its own conversion.
                    BigDecimal exceptLastRowTotalTax = entries.stream().limit(entries.size() - 1).map(dynamicObject -> dynamicObject.getBigDecimal(entryLocalTaxField)).filter(EmptyUtil::isNoEmpty).reduce(BigDecimal.ZERO, BigDecimal::add);
                    getModel().setValue(entryLocalTaxField, totalLocalTax.subtract(exceptLastRowTotalTax), entries.size() - 1);
                }
            }
    }

    /**
     * 下推生成时 初始化带出税额
     */
    private void initTaxRecord(){
        String isFormBotp = (String)this.getView().getFormShowParameter().getCustomParam("botptag_of_datasource");
        // Taxes are calculated for all rows only when the bill was opened from a push with
        // botptag_of_datasource "true", the switch is on, and the source bill supports tax.
        if("true".equals(isFormBotp) && TradingTaxHelper.tradingTaxSwitch(getView()) && TradingTaxHelper.isSourceBillSupportTax(getModel().getDataEntity())){
            TradingTaxHelper.calculateTaxAndUpdateView(getView(), 0, getModel().getEntryRowCount("entry"), true);
        }
    }
}
