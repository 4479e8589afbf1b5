/*
 * Drives a matching dialog that pairs bank transaction details with selected business bills for
 * difference matching. When the form opens, it deserializes both sets from the show parameters and
 * fills two entry grids. Each grid ends in a locked, coloured total row, and the total row indexes
 * are kept in the page cache. Editing a match amount re-totals that column into the business
 * grid's total row. On OK, beforeClick checks the totals and each row. click then builds one match
 * parameter for every transaction/bill-row pair, sends them to the remote match service, saves a
 * log, returns the bill keys to the parent and closes.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ClientActions;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 差异匹配-匹配界面
 */

public class DifferMatchPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what makes beforeClick and click receive the OK button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String transDetailsStr = (String) customParams.get("transdetails");
        String bizBillStr = (String) customParams.get("bizBills");
        // Without both parameters the grids stay empty and no total row index is written to the
        // page cache.
        if(EmptyUtil.isEmpty(transDetailsStr) || EmptyUtil.isEmpty(bizBillStr)){
            return;
        }
        DynamicObjectCollection transDetails = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(transDetailsStr);
        //业务单据信息
        Map<String, DynamicObjectCollection> allSelectBills = (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(bizBillStr);
        // The flattened list is used only to count business rows when sizing the business grid.
        List<DynamicObject> allBizBills = new ArrayList<>(10);
        for (DynamicObjectCollection bizBillList : allSelectBills.values()) {
            allBizBills.addAll(bizBillList);
        }
        IDataModel model = this.getModel();
        // Appends one row per detail plus a trailing total row; for example, 3 details give rows 0
        // to 3, with row 3 as the total.
        model.appendEntryRow("entryentity",0,transDetails.size()+1);
        int rowIndex = 0;
        EntryGrid entryGrid = getControl("entryentity");
        for (DynamicObject transDetail : transDetails) {
            model.setValue("billno", transDetail.getString("billno"),rowIndex);
            model.setValue("currency", transDetail.getLong("currency"),rowIndex);
            model.setValue("creditamount", transDetail.getBigDecimal("creditamount"),rowIndex);
            model.setValue("debitamount", transDetail.getBigDecimal("debitamount"),rowIndex);
            rowIndex++;
        }
        // Credit and debit totals over all details; an empty collection yields ZERO.
        BigDecimal creditAmtSum = transDetails.stream().map(v -> v.getBigDecimal("creditamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal debitAmtSum = transDetails.stream().map(v -> v.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        model.setValue("billno", ResManager.loadKDString("合计", "DifferMatchPlugin_0", "fi-cas-formplugin", new Object[0]), rowIndex);
        model.setValue("creditamount", creditAmtSum, rowIndex);
        model.setValue("debitamount", debitAmtSum, rowIndex);
        model.setValue("sumrow", true, rowIndex);
        // 走合计行相关逻辑
        this.getPageCache().put("totalDetailIndex", String.valueOf(rowIndex));
        // rangeClosed includes the total row, so with 2 details the locked rows are {0,1,2} and
        // the whole transaction grid is read-only.
        int[] rowArr = IntStream.rangeClosed(0, transDetails.size()).toArray();
        this.setSumRowBackColor(rowIndex, "entryentity");
        entryGrid.setRowLock(true, rowArr);



        // Same layout as the transaction grid: one row per selected bill plus one trailing total
        // row.
        model.appendEntryRow("bizbillentry",0,allBizBills.size()+1);
        // 代发单是否按分录选择
        boolean agentEntrySelected = (boolean) customParams.getOrDefault("agentEntrySelected", false);
        int bizRowIndex = 0;
        for (Map.Entry<String, DynamicObjectCollection> bizEntry : allSelectBills.entrySet()) {
            String bizBillKey = bizEntry.getKey();
            // The map is keyed by the list form key, and the first entry of the pair's left list
            // names the unmatched-amount field passed to the helper.
            Pair<List<String>, String> pair = ManualMatchPlugin.matchFieldMap.get(bizBillKey);
            DynamicObjectCollection bizBills = bizEntry.getValue();
            String unMatchAmtField = pair.getLeft().get(0);
            // 匹配收款的单据匹配未匹配收款金额
            Map<String, BigDecimal> unMatchAmtRec = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillKey, true, unMatchAmtField, agentEntrySelected);
            Map<String, BigDecimal> unMatchAmtPay = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillKey, false, unMatchAmtField, agentEntrySelected);
            for (DynamicObject bizBill : bizBills) {
                // substring(5) drops the first five characters, so "list_cas_recbill" becomes
                // "cas_recbill"; click compares this stored value against "cas_exchangebill".
                model.setValue("bizbilltype", bizBillKey.substring(5), bizRowIndex);
                model.setValue("bizbillid", bizBill.get("id"),bizRowIndex);
                String unMatchAmtIdKey = bizBill.getString("id");
                // Agent pay bills always store their entry id, but they use the composite amount
                // key only when chosen by entry. Transfer up/down bills always use the composite
                // key built from "entrys.id".
                if ("list_cas_agentpaybill".equals(bizBillKey)) {
                    model.setValue("bizbillentryid", bizBill.get("entry.id"),bizRowIndex);
                    // 按分录选择时，未匹配金额按 单据id,分录id 取值
                    if (agentEntrySelected) {
                        unMatchAmtIdKey = unMatchAmtIdKey + "," + bizBill.getString("entry.id");
                    }
                } else if ("list_fca_transupbill".equals(bizBillKey) || "list_fca_transdownbill".equals(bizBillKey)) {
                    unMatchAmtIdKey = unMatchAmtIdKey + "," + bizBill.getString("entrys.id");
                    model.setValue("bizbillentryid", bizBill.get("entrys.id"), bizRowIndex);
                }
                setBizCurrency(model, bizBill, bizBillKey, bizRowIndex);
                model.setValue("bizbillno",bizBill.getString("billno"),bizRowIndex);
                model.setValue("unmatchrecamount", unMatchAmtRec.get(unMatchAmtIdKey),bizRowIndex);
                model.setValue("unmatchpayamount", unMatchAmtPay.get(unMatchAmtIdKey),bizRowIndex);
                // Only these three columns are disabled per row, leaving the match credit and
                // debit columns editable.
                this.getView().setEnable(false, bizRowIndex, "bizbillno", "unmatchrecamount", "unmatchpayamount");
                bizRowIndex++;
            }
        }
        model.setValue("bizbillno", ResManager.loadKDString("合计", "DifferMatchPlugin_0", "fi-cas-formplugin", new Object[0]), bizRowIndex);
        model.setValue("bizsumrow", true, bizRowIndex);
        this.setSumRowBackColor(bizRowIndex, "bizbillentry");
        EntryGrid bizEntryGrid = getControl("bizbillentry");
        // Only the total row is locked here, because users type match amounts into the other rows.
        bizEntryGrid.setRowLock(true, new int[]{bizRowIndex});
        // calcMatchCreditAmtSum and beforeClick both use this index to find the business total
        // row.
        this.getPageCache().put("totalBizIndex", String.valueOf(bizRowIndex));
    }

    /**
     * 根据单据类型不同，币别字段不一样，所以分情况取
     */
    private void setBizCurrency(IDataModel model, DynamicObject bizBill, String bizBillKey, int bizRowIndex) {
        if(Arrays.asList("list_cas_recbill", "list_fca_transupbill", "list_fca_transdownbill", "list_ifm_transhandlebill").contains(bizBillKey)) {
            // 收款单和转账单的币别字段都是currency
            model.setValue("bizcreditcurrency", bizBill.getLong("currency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("currency"), bizRowIndex);
        } else if(Arrays.asList("list_cas_paybill", "list_cas_agentpaybill").contains(bizBillKey)) {
            // 付款单币别字段是dpcurrency
            model.setValue("bizcreditcurrency", bizBill.getLong("dpcurrency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("dpcurrency"), bizRowIndex);
        } else {
            // Any other bill key reads separate buying and selling currency fields, so the credit
            // and debit currency columns can differ on one row.
            model.setValue("bizcreditcurrency", bizBill.getLong("buyingcurrency"), bizRowIndex);
            model.setValue("bizdebitcurrency", bizBill.getLong("sellingcurrency"), bizRowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Both match columns go to the same recalculation, which totals whichever property name it
        // is given.
        switch (key) {
            case "matchcreditamount":
                this.calcMatchCreditAmtSum("matchcreditamount");
                break;
            case "matchdebitamount":
                this.calcMatchCreditAmtSum("matchdebitamount");
                break;
        }
    }



    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // These indexes were cached in afterCreateNewData when the total rows were written.
            String totalDetailIndex = this.getPageCache().get("totalDetailIndex");
            String totalBizIndex = this.getPageCache().get("totalBizIndex");
            BigDecimal creditAmtSum = (BigDecimal) this.getModel().getValue("creditamount", Integer.parseInt(totalDetailIndex));
            BigDecimal debitAmtSum = (BigDecimal) this.getModel().getValue("debitamount", Integer.parseInt(totalDetailIndex));
            BigDecimal matchCreditAmtSum = (BigDecimal) this.getModel().getValue("matchcreditamount", Integer.parseInt(totalBizIndex));
            BigDecimal matchDebitAmtSum = (BigDecimal) this.getModel().getValue("matchdebitamount", Integer.parseInt(totalBizIndex));
            // 不满足交易明细收款金额合计-付款金额合计 = 业务单据未匹配收款金额合计-未匹配付款金额合计的退出
            if (creditAmtSum.subtract(debitAmtSum).compareTo(matchCreditAmtSum.subtract(matchDebitAmtSum)) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配失败。不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。", "DifferMatchPlugin_1", "fi-cas-formplugin", new Object[0]));
                // Cancelling stops the OK click, so click never builds match data from an entry
                // that failed.
                evt.setCancel(true);
                return;
            }
            //业务单据信息校验，单行要么收款侧有值，要么付款侧有值
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
            // The total row is excluded, so only real bill rows are checked.
            List<DynamicObject> entrys = entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow")).collect(Collectors.toList());
            for (DynamicObject bizEntry : entrys) {
                BigDecimal matchCreditAmount = bizEntry.getBigDecimal("matchcreditamount");
                BigDecimal matchDebitAmount = bizEntry.getBigDecimal("matchdebitamount");
                // Each bill row may take a match amount on only one side, receipt or payment.
                if (EmptyUtil.isNoEmpty(matchCreditAmount) && EmptyUtil.isNoEmpty(matchDebitAmount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("匹配失败。同一行中本次参与匹配收款金额与本次参与匹配付款金额不允许同时有值。", "DifferMatchPlugin_2", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 本次参与本行匹配收款金额必须等于业务单据本行未匹配收款金额
                BigDecimal unMatchRecAmount = bizEntry.getBigDecimal("unmatchrecamount");
                // compareTo ignores scale, so 100.00 equals 100 here.
                if (EmptyUtil.isNoEmpty(matchCreditAmount) && matchCreditAmount.compareTo(unMatchRecAmount) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("匹配失败。本次参与匹配收款金额必须等于未匹配收款金额。", "DifferMatchPlugin_3", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // 本次参与本行匹配付款金额必须等于业务单据本行未匹配付款金额
                BigDecimal unMatchPayAmount = bizEntry.getBigDecimal("unmatchpayamount");
                if (EmptyUtil.isNoEmpty(matchDebitAmount) && matchDebitAmount.compareTo(unMatchPayAmount) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("匹配失败。本次参与匹配付款金额必须等于未匹配付款金额。", "DifferMatchPlugin_4", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        // Stays empty unless OK was clicked, and the empty list is still returned to the parent.
        List<String> bizBIllKeyList = new ArrayList<>(10);
        if ("btnok".equals(key)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String transDetailsStr = (String) customParams.get("transdetails");
            String bizBillStr = (String) customParams.get("bizBills");
            if(EmptyUtil.isEmpty(transDetailsStr) || EmptyUtil.isEmpty(bizBillStr)){
                return;
            }
            // 是否自动确认
            boolean autoConfirm = (boolean) customParams.get("autoConfirm");
            DynamicObjectCollection transDetails = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(transDetailsStr);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
            List<DynamicObject> entrys = entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow")).collect(Collectors.toList());
            Map<String, DynamicObjectCollection> allSelectBills = (Map<String, DynamicObjectCollection>) SerializationUtils.deSerializeFromBase64(bizBillStr);
            // The capacity is only a starting hint: the real count is details times bill rows, not
            // details times bill groups.
            List<AutoMatchInfoParam> tAutoMatchInfoList  = new ArrayList<>(transDetails.size() * allSelectBills.size());
            bizBIllKeyList.addAll(allSelectBills.keySet());
            // One globally generated id is shared as the operation number by every parameter in
            // this submission.
            String thisOpnumber = DB.genGlobalLongId() + "";
            // 需自动确认的业务单据id
            Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
            for (DynamicObject transDetail : transDetails) {
                // 交易明细收款金额不为空时取 intelrec，否则取 intelpay
                String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelrec" : "bei_intelpay";
                // The same bill id set is added once per detail. The Set removes the duplicates,
                // and the set stays empty when auto-confirm is off.
                if (autoConfirm) {
                    autoRecPayBizBillIdSet.addAll(
                        entrys.stream().map(v -> v.get("bizbillid")).collect(Collectors.toSet())
                    );
                }
                // Every detail is paired with every bill row; for example, 2 details and 3 rows
                // produce 6 parameters.
                for (DynamicObject bizEntry : entrys) {
                    // 本次参与匹配收款金额有值时取收款金额，否则取付款金额
                    BigDecimal amount = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount")) ? bizEntry.getBigDecimal("matchcreditamount") : bizEntry.getBigDecimal("matchdebitamount");
                    String tDataEntityType = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount")) ? "bei_intelrec" : "bei_intelpay";
                    String tradeType = "";
                    String bizBillType = (String)bizEntry.get("bizbilltype");
                    // Only exchange bills get a trade type, "buy" for the receipt side and "sell"
                    // for the payment side; other types pass an empty string.
                    if ("cas_exchangebill".equals(bizBillType)) {
                        tradeType = EmptyUtil.isNoEmpty(bizEntry.getBigDecimal("matchcreditamount")) ? "buy" : "sell";
                    }
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(tDataEntityType, transDetail.getString("billno"), transDetail.getLong("id"),
                        (String) bizEntry.get("bizbilltype"), (String) bizEntry.get("bizbillno"), bizEntry.getLong("bizbillid"), bizEntry.getLong("bizbillentryid"),
                        transDetail.getLong("currency"), tradeType, amount, transDetail.getString("bankcheckflag"), transDetail.getDate("bizdate"), thisOpnumber, "");
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);
                    tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
            // All pairs go to the remote service in one call, together with the difference-match
            // way value and the auto-confirm bill ids.
            DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(), null, true, autoRecPayBizBillIdSet});
            // 保存差异匹配确认日志
            CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        }
        // 将业务单据标识返回给父界面
        this.getView().returnDataToParent(bizBIllKeyList);
        this.getView().close();
    }

    // 汇总业务单据分录的匹配金额到合计行
    private void calcMatchCreditAmtSum(String amtProp) {
        // Writing the total between beginInit and endInit keeps the setValue from firing
        // propertyChanged again. updateView then pushes the new total cell to the client.
        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("bizbillentry");
        // Only non-total rows are summed; if there are none the total is ZERO.
        BigDecimal totalAmt = entryEntity.stream().filter(o -> !o.getBoolean("bizsumrow"))
                .map(v -> v.getBigDecimal(amtProp)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        //合计行
        String totalBizIndex = this.getPageCache().get("totalBizIndex");
        this.getModel().setValue(amtProp, totalAmt, Integer.parseInt(totalBizIndex));
        this.getModel().endInit();
        this.getView().updateView(amtProp, Integer.parseInt(totalBizIndex));
    }

    /**
     * 设置合计行的前景色和背景色
     * @param rowIndex 合计行所在的行
     */
    private void setSumRowBackColor(int rowIndex, String entryName) {
        // Builds a style for the single given row with fixed foreground and background colours,
        // then sends it to the named grid through the client view proxy.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ListRowStyleBuilder rowStyleBuilder = ClientActions.createRowStyleBuilder();
        rowStyleBuilder.setRows(new int[]{rowIndex});
        rowStyleBuilder.setForeColor("#45cdff");
        rowStyleBuilder.setBackColor("#fff4d9");
        rowStyleBuilder.buildStyle();
        rowStyleBuilder.build();
        rowStyleBuilder.invokeControlMethod(proxy, entryName);
    }
}
