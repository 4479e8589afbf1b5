/*
 * Supports a page where bank transaction details and bills from several business lists are matched
 * by hand. Each business list is a BillList control keyed in matchFieldMap, and every per-list
 * loop walks those keys. Selected rows are read from a control, queried through
 * QueryServiceHelper, turned into per-bill unmatched amounts plus a debit/credit direction, and
 * checked for whether entry-level matching is allowed. When a matching dialog closes,
 * closedCallBack reloads the transaction list and the affected business lists from id lists held
 * in the page cache. It then clears the totals and the cached selections.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 手工匹配form插件
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    /**
     * Static, so every plugin instance shares it. The key is a list control key, and the right
     * side of the pair is the comma-separated field list that getBizBillSelectedData queries.
     * LinkedHashMap keeps the insertion order, so the loops always visit the lists in the same
     * order.
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap(16);

    /**
     * Bills in these lists are always queried and keyed per entry through "entrys.id".
     */
    private static final Set<String> FCA_BILL_LIST = Stream.of(new String[]{"list_fca_transupbill",
            "list_fca_transdownbill"}).collect(Collectors.toSet());

    /**
     * description: 判断单据是否已经分录匹配/数据问题
     */
    private List<String> checkSelectBill(String billtype, DynamicObject busnessBill, boolean fieldInEntry) {
        // An empty result means the bill passes. The checks are independent, so one bill can
        // collect several messages.
        List<String> errMsg = new ArrayList<>(2);
        if ((SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))
                && busnessBill.getBoolean("ismatchbyhead")
                && fieldInEntry) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”已经按头匹配，不支持按分录匹配。", "ManualMatchPlugin_12", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        // Relies on the queried row carrying "entrys.state" of the selected entry. Any state other
        // than "normal" is rejected.
        if (fieldInEntry && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype))
                && !"normal".equals(busnessBill.getString("entrys.state"))) {
            errMsg.add(String.format(ResManager.loadKDString("单据“%s”所选分录状态有误，请检查分录状态。", "ManualMatchPlugin_13", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        // Agent payment bills matched by entry reject encrypted amounts and different-currency
        // payments, each with its own message.
        if (fieldInEntry && SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            if (busnessBill.getBoolean("isencryption")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）所选分录金额加密，不支持按分录匹配。", "ManualMatchPlugin_14", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
            if (busnessBill.getBoolean("isdiffcur")) {
                errMsg.add(String.format(ResManager.loadKDString("单据（%s）为异币种付款单据，不支持按分录匹配。", "ManualMatchPlugin_15", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
        }
        return errMsg;
    }

    /**
     * Only lists with at least one selected row get a key, so a missing key means nothing is
     * selected and the map is empty when no list has a selection.
     */
    private Map<String, Integer> getBizBillSelectedCountMap() {
        Map<String, Integer> bizBillCnt = new HashMap<>(16);
        // 获取勾选的业务单据数量
        for (String listKey : matchFieldMap.keySet()) {
            BillList listBizBill = this.getControl(listKey);
            int size = listBizBill.getSelectedRows().getPrimaryKeyValues().length;
            if (size > 0) {
                bizBillCnt.put(listKey, size);
            }
        }
        return bizBillCnt;
    }

    /**
     * Unlike the count map, every list key is present, with false when no entry is selected.
     */
    private Map<String, Boolean> getBizBillEntrySelectedCountMap() {
        Map<String, Boolean> bizBillCnt = new HashMap<>(16);
        // 获取各业务单据列表是否勾选了分录
        for (String listKey : matchFieldMap.keySet()) {
            BillList listBizBill = this.getControl(listKey);
            Object[] entryPkValues = listBizBill.getSelectedRows().getEntryPrimaryKeyValues();
            // A selection counts as entry-level only when the first entry key is non-null.
            // Whole-bill selections can yield null entry keys.
            boolean entrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;
            bizBillCnt.put(listKey, entrySelected);
        }
        return bizBillCnt;
    }

    /**
     * description: 获取未匹配业务单据及金额A
     *
     */
    private Map<String, BigDecimal> getUnMatchBizAmtList(DynamicObjectCollection bizBills, String bizBillListKey, boolean recFlag,
                                                         String unMatchAmtField, boolean entrySelected, ManualMatchCheck checkInfo) {
        // Keys are the bill id, or "billId,entryId" for entry-level rows. A repeated key keeps
        // only the last row's amount. unMatchAmtField holds one field name or two joined by '#',
        // and the list key and recFlag pick the half. For example, with "a#b", a pay list and
        // recFlag false, field b is read.
        Map<String, BigDecimal> idToAmtMap = new HashMap(bizBills.size());
        String bizAmtFieldDir = null;
        for (DynamicObject bill : bizBills) {
            String id = bill.getString("id");
            String bizAmtField;
            if ("list_cas_paybill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                // Pay bills on the credit side always read the second field. On the debit side
                // they count only when relateotherflow is set.
                if (!recFlag) { // 只能贷方匹配
                    bizAmtField = unMatchAmtField.split("#")[1];
                } else if (recFlag && relateOtherFlow) { // 关联业务流程单据才能算做借方
                    bizAmtField = unMatchAmtField.split("#")[0];
                } else {
                    // 未关联业务流程的付款单不能做借方
                    idToAmtMap.put(id, BigDecimal.ZERO);
                    // Skipping here also skips the bizAmtFieldDir update. If every bill is
                    // skipped, the field stays null and the direction below falls to "pay".
                    continue;
                }

            } else if ("list_cas_recbill".equals(bizBillListKey)) {
                boolean relateOtherFlow = bill.getBoolean("relateotherflow");
                // Mirror of the pay list: receipt bills always read the first field on the debit
                // side and count on the credit side only with relateotherflow.
                if (recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[0];
                } else if (!recFlag && relateOtherFlow) {
                    bizAmtField = unMatchAmtField.split("#")[1];
                } else {
                    // 未关联业务流程的收款单不能做贷方
                    idToAmtMap.put(id, BigDecimal.ZERO);
                    continue;
                }
            } else if ("list_cas_agentpaybill".equals(bizBillListKey)) {
                // 没选择分录，则获取各组付款总额，选择了分录，则获取分录单据匹配金额
                bizAmtField = entrySelected ? unMatchAmtField.split("#")[0] : unMatchAmtField.split("#")[1];
                // The composite key stops several selected entries of one bill from overwriting
                // each other in the map.
                if (entrySelected) {
                    String entryId = bill.getString("entry.id");
                    id = id + "," + entryId;
                }
            } else if (FCA_BILL_LIST.contains(bizBillListKey)) {
                // 按分录取金额，只取第一个金额字段
                bizAmtField = unMatchAmtField.split("#")[0];
                // FCA lists always build the composite key, whether or not entries were selected.
                String entryId = bill.getString("entrys.id");
                id = id + "," + entryId;
            } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
                // Exchange bills take the first field when recFlag is set and the second
                // otherwise.
                if (recFlag) {
                    bizAmtField = unMatchAmtField.split("#")[0];
                } else {
                    bizAmtField = unMatchAmtField.split("#")[1];
                }
            } else {
                // Other lists use the whole string as a field name, so it must contain no '#'.
                bizAmtField = unMatchAmtField;
            }
            // Only the last bill's field survives the loop, and it decides the direction.
            bizAmtFieldDir = bizAmtField;
            BigDecimal unMatchAmt = bill.getBigDecimal(bizAmtField);
            idToAmtMap.put(id, unMatchAmt);
        }
        // 根据最后使用的金额字段确定借贷方向
        String direction = "";
        if ("list_cas_paybill".equals(bizBillListKey) || "list_cas_recbill".equals(bizBillListKey)) {
            // "rec" only when the last field read is "unmatchamountrec". Anything else, including
            // no bill read at all, gives "pay".
            direction = "unmatchamountrec".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_exchangebill".equals(bizBillListKey)) {
            direction = "buyunmatchamount".equals(bizAmtFieldDir) ? "rec" : "pay";
        } else if ("list_cas_agentpaybill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)
                || "list_ifm_transhandlebill".equals(bizBillListKey)) {
            // These lists have a fixed direction whatever field was read. Lists not named here
            // leave the direction as "".
            direction = "pay";
        } else if ("list_fca_transupbill".equals(bizBillListKey)) {
            direction = "rec";
        }
        // The direction is returned through checkInfo as a side effect, next to the amount map.
        checkInfo.setDirection(direction);
        return idToAmtMap;
    }

    private DynamicObjectCollection getBizBillSelectedData(String listKey, String dateField) {
        // listKey must be a key of matchFieldMap, and the optional date field is appended to its
        // query fields.
        String queryField = matchFieldMap.get(listKey).getRight();
        if (dateField != null) {
            queryField = queryField + "," + dateField;
        }
        // Drops the five-character "list_" prefix, e.g. "list_cas_paybill" becomes entity
        // "cas_paybill".
        String entityId = listKey.substring(5);
        BillList billList = this.getControl(listKey);
        Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter queryFilter = new QFilter("id", "in", pkValues);
        Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
        boolean entrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;
        if ("list_cas_agentpaybill".equals(listKey)) {
            if (entrySelected) {
                // Limiting to the selected entries makes the query return one row per chosen
                // entry.
                queryFilter.and("entry.id", "in", entryPkValues);
            } else {
                // Without selected entries the "entry." fields are removed, so the rows stay at
                // bill level. The Set drops duplicate field names and does not keep their order.
                Set<String> queryFieldSet = Stream.of(queryField.split(",")).map(String::trim).filter(f -> !f.startsWith("entry.")).collect(Collectors.toSet());
                queryField = String.join(",", queryFieldSet);
            }
        } else if (FCA_BILL_LIST.contains(listKey)) {
            // FCA lists are always filtered by the selected entry keys, with no whole-bill branch.
            queryFilter.and("entrys.id", "in", entryPkValues);
        }
        return QueryServiceHelper.query(entityId, queryField, new QFilter[]{queryFilter});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // Regular matching returns a single list key string. An empty return is ignored.
        if ("partAmtAllotConfirm".equals(actionId) && StringUtils.isNotEmpty((String) args.getReturnData())) {
            // 常规匹配
            String refreshBizList = (String) args.getReturnData();
            successCallBackRefresh(refreshBizList);
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（常规匹配）成功。", "ManualMatchPlugin_16", "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("differMatchConfirm".equals(actionId) && EmptyUtil.isNoEmpty(args.getReturnData())) {
            // 差额匹配
            List<String> refreshBizListStr = (List<String>) args.getReturnData();
            successCallBackRefresh(refreshBizListStr.toArray(new String[0]));
            this.getView().showSuccessNotification(ResManager.loadKDString("手工匹配（差额匹配）成功。", "ManualMatchPlugin_37", "fi-cas-formplugin", new Object[0]), 4000);
        } else if ("automatch_callback".equals(actionId)) {
            // 自动匹配成功后全局刷新
            BillList detailList = this.getControl("list_bei_transdetail_cas");
            detailList.clearSelection();
            queryBillListByQFilter("list_bei_transdetail_cas", null, null);
            clearAllBizBillSelected();
            queryBizBillList();
        }
    }

    private void successCallBackRefresh(String... bizListKey) {
        // 控制权后台转移
        try {
            // 给300ms的控制权转移体验
            Thread.sleep(300);
        } catch (InterruptedException e) {
        }
        // 已勾选流水
        String transDetailNoQuery = getPageCache().get("transDetailNoQuery");
        // Without cached transaction ids the filter stays null and the list reloads unrestricted.
        QFilter detailAnd = null;
        if (StringUtils.isNotEmpty(transDetailNoQuery)) {
            List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
            detailAnd = new QFilter("id", "in", transDetailId);
        }
        BillList detailList = this.getControl("list_bei_transdetail_cas");
        detailList.clearSelection();
        queryBillListByQFilter("list_bei_transdetail_cas", detailAnd, null);

        // 上次查询的业务单据恢复刷新
        String bizBillNoQuery = getPageCache().get("bizBillNoQuery");
        Map<String, JSONArray> bizIdMap = new HashMap<>(5);
        // bizBillNoQuery is a JSON object from list key to id array. A list with no cached entry
        // reloads unfiltered.
        if (StringUtils.isNotEmpty(bizBillNoQuery)) {
            bizIdMap = JSON.parseObject(bizBillNoQuery, Map.class);
        }
        for (String listKey : bizListKey) {
            JSONArray idArr = bizIdMap.get(listKey);
            QFilter bizAnd = null;
            if (idArr != null) {
                bizAnd = new QFilter("id", "in", idArr.toArray());
            }
            // The selection is cleared before the requery, so rows that were just matched are no
            // longer checked.
            clearBizBillSelected(listKey);
            queryBillListByQFilter(listKey, bizAnd, null);
        }
        // The totals and the cached multi-selections are reset, so the next selection recomputes
        // them from scratch.
        this.getModel().setValue("unmatchrecamtsum", "");
        this.getModel().setValue("unmatchpayamtsum", "");
        this.getView().getPageCache().remove("multipleSelectedDetail");
        this.getView().getPageCache().remove("multipleSelectedBizBill");
    }
}
