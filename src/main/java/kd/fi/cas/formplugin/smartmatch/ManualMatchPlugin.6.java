/*
 * Runs single-sided manual matching on a list form that shows bank transaction details next to
 * several business bill lists. singleMatch takes the selection from either the transaction detail
 * list or the business bill lists, never both, and checks it. It then builds AutoMatchInfoParam
 * records, sends them to the remote AutoMatchHelperService and saves a match log. matchFieldMap,
 * keyed by bill list key, gives the unmatched-amount field used when totalling bills. After a
 * successful match, the touched list keys are stored as JSON in the operate option variable
 * "refreshBizList".
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 智能匹配插件
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {
    /**
     * key为单据列表标识，value左侧首个字段为未匹配金额字段
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);
    /**
     * Bills from these two lists have their unmatched amounts looked up by an "id,entrys.id" key
     * rather than by bill id alone, so each entry row is matched on its own amount.
     */
    private static final Set<String> FCA_BILL_LIST = Stream.of("list_fca_transupbill", "list_fca_transdownbill").collect(Collectors.toSet());

    /**
     * 单边匹配
     *
     * @param operate 当前操作
     */
    private boolean singleMatch(AbstractOperate operate) {
        // Collects the list keys whose data this match changes; it is serialized into
        // refreshBizList only when the match is dispatched.
        List<String> bizBIllKeyList = new ArrayList<>(10);
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
        // Keyed by business bill list key; only its size and keys are used here, and an empty map
        // means no business bill is selected.
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();
        // Returning true tells the caller to stop the operation. Every failed check shows a
        // message and returns true, and only a dispatched match returns false.
        if (detailSelectedRows.size() == 0 && bizBillIdMap.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择交易明细或业务单据。", "ManualMatchPlugin_41", "fi-cas-formplugin", new Object[0]));
            return true;
        }
        if (detailSelectedRows.size() > 0 && bizBillIdMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据要么全部是流水、要么全部是单据。", "ManualMatchPlugin_32", "fi-cas-formplugin", new Object[0]));
            return true;
        }

        // One generated id per operation is stamped on every AutoMatchInfoParam as its operation
        // number, so all records sent in this call share it.
        String thisOpnumber = DB.genGlobalLongId() + "";
        if (detailSelectedRows.size() > 0) {
            // 交易明细
            List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());

            // The selected rows carry only primary keys, so the amounts, currency, status and
            // dates needed by the checks below are queried again.
            DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,writeoffstatus,claimnoticebillno,currency,creditamount,debitamount,bankcheckflag,bizdate",
                    new QFilter[]{new QFilter("id", "in", transDetailIdList)});
            // Details that already have a claim notice are listed one bill number per line in a
            // confirm box with callback key "hadNoticeConfirm", and matching stops.
            Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetails.toArray(new DynamicObject[0]));
            if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet)) {
                String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44", "fi-cas-formplugin", new Object[0]);
                this.getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet), MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("hadNoticeConfirm", this));
                return true;
            }


            // Details already written off are rejected before any amounts are summed.
            List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetails.toArray(new DynamicObject[0]));
            if (!detailNos.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43", "fi-cas-formplugin", new Object[]{String.join(",", detailNos)}));
                return true;
            }
            bizBIllKeyList.add("list_bei_transdetail_cas");
            // Null-free sums: with no rows the reduce is empty and orElse gives zero.
            BigDecimal creditAmtSum = transDetails.stream().map(v -> v.getBigDecimal("creditamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmtSum = transDetails.stream().map(v -> v.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Receipts must offset payments exactly. For example, a detail with credit 100 plus
            // one with debit 60 and one with debit 40 gives 100 = 100 and passes, while 100
            // against 90 is rejected.
            if (creditAmtSum.compareTo(debitAmtSum) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足“收款金额合计=付款金额合计”。", "ManualMatchPlugin_33", "fi-cas-formplugin", new Object[0]));
                return true;
            }
            List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size());

            // Every detail is paired with each other selected detail, so n details give n*(n-1)
            // records. For example, 3 details give 6.
            for (DynamicObject transDetail : transDetails) {
                // A detail whose credit amount EmptyUtil reports as non-empty is sent as a
                // receipt, and any other detail as a payment.
                String tDataEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ?
                        "bei_intelrec" : "bei_intelpay";
                List<DynamicObject> others = transDetails.stream().filter(v -> v.getLong("id") != transDetail.getLong("id")).collect(Collectors.toList());
                for (DynamicObject otherDetail : others) {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType,
                            transDetail.getString("billno"), transDetail.getLong("id"), "bei_transdetail",
                            otherDetail.getString("billno"), otherDetail.getLong("id"), 0L,
                            transDetail.getLong("currency"), "", BigDecimal.ZERO, transDetail.getString("bankcheckflag"),
                            transDetail.getDate("bizdate"), thisOpnumber, ""));
                }
            }
            // 调用自动匹配服务
            DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true,
                    null});
            // The log is written after the service call returns, from the same record list that
            // was sent.
            CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
            operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
            return false;
        }
        // 业务单据
        BigDecimal recUnMatchAmtSum, payUnMatchAmtSum;
        // Both running totals start at zero and are added to for each selected bill list.
        recUnMatchAmtSum = payUnMatchAmtSum = BigDecimal.ZERO;
        Map<String, DynamicObjectCollection> selectedBizBillMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedRecUnMatchMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Map<String, BigDecimal>> selectedpayUnMatchMap = new HashMap<>(bizBillIdMap.size());
        Map<String, Boolean> entrySelectedMap = new HashMap<>(bizBillIdMap.size());
        // Always true at this point, because an empty selection returned above and a detail
        // selection returned after dispatch.
        if (bizBillIdMap.size() > 0) {
            Map<String, Boolean> bizBillEntryIdMap = this.getBizBillEntrySelectedCountMap();
            // Any entry-level selection in a bill list fails the whole match, since single-sided
            // matching works on bill headers only.
            if (bizBillEntryIdMap.values().stream().anyMatch(v -> v)) {
                this.getView().showTipNotification(ResManager.loadKDString("匹配失败。单边匹配时，只能选择单据头数据进行匹配。", "ManualMatchPlugin_45", "fi-cas-formplugin", new Object[0]));
                return true;
            }
            for (String bizBillListKey : bizBillIdMap.keySet()) {
                // 查询所选业务单据数据
                DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
                selectedBizBillMap.put(bizBillListKey, bizBills);

                // 校验两方向金额
                String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
                BillList bizBillList = this.getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();

                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                // Only the first selected row is checked: a non-null entry key there marks the
                // whole list as entry-selected.
                boolean entrySelected = entryPKValues[0] != null;
                entrySelectedMap.put(bizBillListKey, entrySelected);

                // Receipt-side and payment-side unmatched amounts are built separately for the
                // same bills. Their keys are bill ids, or "id,entryid" where amounts are kept per
                // entry.
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                selectedRecUnMatchMap.put(bizBillListKey, recUnMatchAmtMap);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                selectedpayUnMatchMap.put(bizBillListKey, payUnMatchAmtMap);

                recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            }
        }

        // The totals are compared with compareTo, so 100.0 and 100.00 count as equal.
        if (recUnMatchAmtSum.compareTo(payUnMatchAmtSum) != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("匹配失败。所选数据不满足未匹配收款金额合计=未匹配付款金额合计。", "ManualMatchPlugin_34", "fi-cas-formplugin",
                    new Object[0]));
            return true;
        }

        // 封装待匹配信息
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        // When auto-confirm is ticked on the form, the ids of all selected bills are passed to the
        // service as its fifth argument. Otherwise an empty set is passed.
        boolean autoConfirm = (boolean) this.getModel().getValue("matchautoconfirm");
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(10);
        for (Map.Entry<String, DynamicObjectCollection> entry : selectedBizBillMap.entrySet()) {
            String bizBillKey = entry.getKey();
            bizBIllKeyList.add(bizBillKey);
            // Drops the five-character list prefix, so "list_cas_exchangebill" becomes the type
            // "cas_exchangebill".
            String bizBillType = bizBillKey.substring(5);
            Map<String, BigDecimal> recUnMatchAmtMap = selectedRecUnMatchMap.get(bizBillKey);
            Map<String, BigDecimal> payUnMatchAmtMap = selectedpayUnMatchMap.get(bizBillKey);

            if (autoConfirm) {
                autoRecPayBizBillIdSet.addAll(entry.getValue().stream().map(v -> v.get("id")).collect(Collectors.toSet()));
            }

            for (DynamicObject bizBill : entry.getValue()) {
                String traceType = "";
                // Lookups default to the bill id. The branches below switch to an "id,entry id"
                // key for the per-entry lists. For agent pay bills this happens only when an entry
                // was selected, using "entry.id" instead of "entrys.id".
                BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id"));
                BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id"));
                if ("list_cas_exchangebill".equals(bizBillKey)) {
                    // For an exchange bill, a non-empty receipt amount marks a buy, and anything
                    // else marks a sell.
                    traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                } else if (FCA_BILL_LIST.contains(bizBillKey)) {
                    recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id") + "," + bizBill.getString("entrys.id"));
                    payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id") + "," + bizBill.getString("entrys.id"));
                } else if ("list_cas_agentpaybill".equals(bizBillKey) && entrySelectedMap.getOrDefault(bizBillKey, false)) {
                    recUnMatchAmt = recUnMatchAmtMap.get(bizBill.getString("id") + "," + bizBill.getString("entry.id"));
                    payUnMatchAmt = payUnMatchAmtMap.get(bizBill.getString("id") + "," + bizBill.getString("entry.id"));
                }
                // The receipt amount wins when present; otherwise the payment amount is sent, with
                // the record typed as a payment to match.
                BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ?
                        recUnMatchAmt : payUnMatchAmt;
                String tDataEntityType = EmptyUtil.isNoEmpty(recUnMatchAmt) ?
                        "bei_intelrec" : "bei_intelpay";

                // Each bill is paired with itself, with the same bill number and id on both sides,
                // and the current time is used as its date.
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType,
                        bizBill.getString("billno"), bizBill.getLong("id"), bizBillType,
                        bizBill.getString("billno"), bizBill.getLong("id"), 0L,
                        0L, traceType, amount, "", new Date(), thisOpnumber, ""));
            }
        }

        // 调用自动匹配服务
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
                new Object[]{tAutoMatchInfoList, ReceredWayEnum.SINGLEMATCH.getValue(), null, true,
                        autoRecPayBizBillIdSet});
        // As in the detail path, the log is written only after the service call, and then the
        // touched list keys are recorded for refresh.
        CasFlowConfirmLogHelper.saveSingleMatchLog(tAutoMatchInfoList);
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
        return false;
    }

}
