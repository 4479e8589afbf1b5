package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.dao.MatchRangeInfo;

/**
 * Manual matching of business bills with bank transaction details: checks a selection of bills
 * in a bill list, opens the manual matching page ("cas_manualmatch") pinned to those bills, and
 * gives the matching page the unmatched amounts and the matchable range of each bill list.
 */
public class ManualMatchHelper {

    /** Form id of the manual matching page. */
    public static final String MANUAL_MATCH_FORM = "cas_manualmatch";

    /** Page-cache key holding the bills waiting for the user's confirmation. */
    private static final String CACHE_PENDING = "manualmatch_pending";

    /** Bill lists whose single unmatched amount is a receipt; the others are payments. */
    private static final Set<String> REC_SIDE_LISTS = new HashSet<>(Arrays.asList("list_cas_recbill", "list_fca_transupbill"));

    private static final Set<String> FCA_LISTS = new HashSet<>(Arrays.asList("list_fca_transupbill", "list_fca_transdownbill"));

    /**
     * The date field bounding each matchable bill list and the status a bill must have reached to
     * be matched; bills not listed have no rule of their own.
     */
    private static final Map<String, String[]> RANGE_RULES = new HashMap<>();

    static {
        RANGE_RULES.put("cas_paybill", new String[]{"paydate", "D"});
        RANGE_RULES.put("cas_recbill", new String[]{"payeedate", "D"});
        RANGE_RULES.put("cas_agentpaybill", new String[]{"paydate", "D"});
        RANGE_RULES.put("cas_exchangebill", new String[]{"bizdate", "C"});
    }

    /**
     * Cancels the operation with a tip when nothing is selected or when the selected bills belong
     * to more than one organisation.
     */
    public static void verifySameOrg(ListSelectedRowCollection selectedRows, String entityName, IFormView view,
                                     BeforeDoOperationEventArgs args) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要匹配的单据。", "ManualMatchHelper_0", "fi-cas-business"));
            args.setCancel(true);
            return;
        }
        Set<Object> ids = new LinkedHashSet<>(Arrays.asList(selectedRows.getPrimaryKeyValues()));
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, "id,org", new QFilter[]{new QFilter("id", "in", ids)});
        Set<Object> orgs = new HashSet<>();
        for (DynamicObject bill : bills) {
            orgs.add(bill.get("org"));
        }
        if (orgs.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("请选择同一资金组织的单据进行匹配。", "ManualMatchHelper_1", "fi-cas-business"));
            args.setCancel(true);
        }
    }

    /**
     * After the match operation: opens the manual matching page for the selected bills. When the
     * bills use more than one account or currency of the given fields, the user first confirms
     * (callback "CONFIRM_MANUALMATCH" to the plug-in) that details of all of them are shown.
     *
     * @param fields the organisation field, then the account and currency fields of the bill
     */
    public static void bizBillMatchDetail(IFormView view, AfterDoOperationEventArgs args, ListSelectedRowCollection selectedRows,
                                          AbstractFormPlugin plugin, String entityName, String fields) {
        OperationResult result = args.getOperationResult();
        if (result != null && !result.isSuccess()) {
            return;
        }
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要匹配的单据。", "ManualMatchHelper_0", "fi-cas-business"));
            return;
        }
        Set<Object> ids = new LinkedHashSet<>(Arrays.asList(selectedRows.getPrimaryKeyValues()));
        JSONObject pending = new JSONObject();
        pending.put("entity", entityName);
        pending.put("ids", new JSONArray(new ArrayList<>(ids)));
        view.getPageCache().put(CACHE_PENDING, pending.toJSONString());
        Map<String, Set<Object>> values = collectFieldValues(entityName, ids, fields);
        boolean oneAccount = values.get("account").size() <= 1;
        boolean oneCurrency = values.get("currency").size() <= 1;
        if (oneAccount && oneCurrency) {
            confirmBizBillMatchDetail(view, fields);
        } else {
            view.showConfirm(ResManager.loadKDString("所选单据的银行账户或币别不同，将按全部账户和币别查询交易明细，是否继续？",
                    "ManualMatchHelper_2", "fi-cas-business"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("CONFIRM_MANUALMATCH", plugin));
        }
    }

    /** Opens the manual matching page for the bills kept by {@link #bizBillMatchDetail}. */
    public static void confirmBizBillMatchDetail(IFormView view, String fields) {
        String pendingStr = view.getPageCache().get(CACHE_PENDING);
        if (pendingStr == null || pendingStr.isEmpty()) {
            return;
        }
        view.getPageCache().remove(CACHE_PENDING);
        JSONObject pending = JSON.parseObject(pendingStr);
        String entityName = pending.getString("entity");
        Set<Object> ids = new LinkedHashSet<>();
        for (Object id : pending.getJSONArray("ids")) {
            ids.add(id instanceof Number ? ((Number) id).longValue() : id);
        }
        Map<String, Set<Object>> values = collectFieldValues(entityName, ids, fields);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(MANUAL_MATCH_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Set<Object> orgs = values.get("org");
        parameter.setCustomParam("filter_org", orgs.isEmpty() ? null : orgs.iterator().next());
        parameter.setCustomParam("filter_accountbank", new JSONArray(new ArrayList<>(values.get("account"))));
        parameter.setCustomParam("filter_currency", new JSONArray(new ArrayList<>(values.get("currency"))));
        parameter.setCustomParam("bizbillname", entityName);
        parameter.setCustomParam("bizbillid", new JSONArray(new ArrayList<>(ids)));
        view.showForm(parameter);
    }

    /**
     * The matchable range of a bill list for an organisation: the date field the list is bounded
     * by, the status bills must have reached (for agent payments matched by entry, a successful
     * entry) and the start date of the organisation's cash management.
     */
    public static MatchRangeInfo getBizBillQFilter(Long orgId, String entityName, Boolean headMatch) {
        String[] rule = RANGE_RULES.get(entityName);
        if (rule == null) {
            return new MatchRangeInfo(null, null, null);
        }
        QFilter range = new QFilter("billstatus", "=", rule[1]);
        if ("cas_agentpaybill".equals(entityName) && !Boolean.TRUE.equals(headMatch)) {
            range.and(new QFilter("entry.e_issuccess", "=", true));
        }
        Date enableDate = null;
        if (orgId != null) {
            DynamicObject init = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,startperiod.begindate",
                    new QFilter[]{new QFilter("org", "=", orgId)});
            if (init != null) {
                enableDate = init.getDate("startperiod.begindate");
            }
        }
        return new MatchRangeInfo(rule[0], range, enableDate);
    }

    /** The numbers of the transaction details that already carry a claim notice. */
    public static Set<String> getHadClaimNoticeDetailNoSet(DynamicObject[] transDetails) {
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject detail : transDetails) {
            String noticeNo = detail.getString("claimnoticebillno");
            if (noticeNo != null && !noticeNo.trim().isEmpty()) {
                numbers.add(detail.getString("billno"));
            }
        }
        return numbers;
    }

    /**
     * The unmatched amount of each selected bill (or entry) on the receipt side or the payment
     * side. Keys are the bill id, or "billId,entryId" for transfer bills and for agent payments
     * selected by entry. A field pair "a#b" names the receipt and payment amounts, or for entry
     * lists the entry and head amounts; a list with a single amount counts it on its own side
     * only, the other side getting zero.
     */
    public static Map<String, BigDecimal> getUnMatchAmtMap(DynamicObjectCollection bizBills, String listKey, boolean isRec,
                                                           String unMatchAmtField, boolean entrySelected) {
        Map<String, BigDecimal> amounts = new LinkedHashMap<>();
        String[] fields = unMatchAmtField.split("#");
        boolean fca = FCA_LISTS.contains(listKey);
        boolean entryList = fields[0].startsWith("entry.") || fields[0].startsWith("entrys.");
        boolean recSide = REC_SIDE_LISTS.contains(listKey);
        for (DynamicObject bill : bizBills) {
            String key = bill.getString("id");
            if (fca) {
                key = key + "," + bill.getString("entrys.id");
            } else if (entrySelected && "list_cas_agentpaybill".equals(listKey)) {
                key = key + "," + bill.getString("entry.id");
            }
            BigDecimal amount;
            if (entryList) {
                String field = (fca || entrySelected) ? fields[0] : fields[fields.length - 1];
                amount = isRec == recSide ? bill.getBigDecimal(field) : BigDecimal.ZERO;
            } else if (fields.length > 1) {
                amount = bill.getBigDecimal(isRec ? fields[0] : fields[1]);
            } else {
                amount = isRec == recSide ? bill.getBigDecimal(fields[0]) : BigDecimal.ZERO;
            }
            amounts.put(key, amount == null ? BigDecimal.ZERO : amount);
        }
        return amounts;
    }

    /** The organisation, account and currency ids the bills hold in the given fields. */
    private static Map<String, Set<Object>> collectFieldValues(String entityName, Set<Object> ids, String fields) {
        Map<String, Set<Object>> values = new HashMap<>();
        values.put("org", new LinkedHashSet<>());
        values.put("account", new LinkedHashSet<>());
        values.put("currency", new LinkedHashSet<>());
        List<String> fieldList = Arrays.asList(fields.split(","));
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id," + fields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            for (String field : fieldList) {
                String name = field.trim();
                DynamicObject ref = bill.getDynamicObject(name);
                if (ref == null) {
                    continue;
                }
                String kind = "org".equals(name) ? "org" : (name.contains("currency") ? "currency" : "account");
                values.get(kind).add(ref.getPkValue());
            }
        }
        return values;
    }
}
