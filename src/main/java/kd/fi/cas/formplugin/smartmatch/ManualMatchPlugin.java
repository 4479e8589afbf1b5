/*
 * Drives a manual matching page that shows business-bill lists on tabs next to a bank transaction
 * detail list. registerListener wires the buttons, tabs, lists and F7 fields. afterBindData then
 * fills the filter fields from the caller's custom parameters. If the caller passed bill ids or
 * transaction detail ids, it pins the lists to those ids; otherwise it shows empty lists. The page
 * cache carries state between events: the active tab, the pinned bill ids and detail ids, and the
 * agent list's row type. setFilter reads these on every list refresh to choose the single filter
 * it adds for that list.
 *
 * Drives a manual matching list page that pairs bank transaction details with business bills such
 * as pay, receive, agent pay, transfer and exchange bills. Button clicks, tab switches and row
 * clicks read and write page cache keys. "selectedTab" lists the tabs already loaded since the
 * last query, the two query flags choose which lists a query reloads, and the per-list
 * "sumamt"/"sumcny" keys let totals from several lists be combined. Row clicks on business lists
 * update the tab badge and the unmatched receipt and payment totals. Match operations are checked
 * for transfer entry selection and then handed to their own method, whose result decides whether
 * the operation is cancelled.
 *
 * Pairs bank transaction details with business bills on a manual matching list page.
 * afterDoOperation routes each operation key to a follow-up: refreshing lists after a match,
 * running auto-match, opening rule settings, or refreshing the page. Auto-match checks the
 * selected details, calls a remote service, and shows the results in a modal form. The filter
 * helpers limit the org and currency pickers, check the required filters, and build a QFilter for
 * the current tab's business list from the selected detail's amount, date and counterparty. The
 * static maps keyed by list key are read by all of these steps, so every list key used must have
 * an entry; otherwise get() returns null.
 *
 * Builds query filters that pair bank transaction details (the list_bei_transdetail_cas list) with
 * selected business bills on a manual matching list page, and switches the matching toggles on or
 * off. Four model toggles control which conditions apply: amtprecisematch, agentamtfilter,
 * bizdateprecisematch and targetacctprecisematch. On a multi-row selection the toggles stay
 * enabled only if all rows share direction, counterparty, account and business date; otherwise
 * they are cleared and disabled. filterByBizBill checks the selection, and
 * filterByBizBillBySelected then combines amount, counterparty and date conditions and reloads the
 * detail list. The page cache holds the multi-selection flags and, under "date_" + listKey +
 * orgId, each list's date field.
 *
 * Builds query filters for a manual matching page that shows bank transaction details next to
 * tabbed business bill lists, then applies them to those lists and refreshes them. The current
 * tab, read from the page cache, picks which bill list is refreshed. Each filter starts from the
 * organization, bank account, currency and business date fields on the model and adds conditions
 * specific to each list. A bill list's date field, range filter and enable date are fetched once
 * per organization and kept in the page cache, and the transaction list later reads the cached
 * enable dates as its lower date bound. After matching, list selections, tab badges and cached
 * selection sums are reset.
 *
 * Runs single-sided manual matching on a list form that shows bank transaction details next to
 * several business bill lists. singleMatch takes the selection from either the transaction detail
 * list or the business bill lists, never both, and checks it. It then builds AutoMatchInfoParam
 * records, sends them to the remote AutoMatchHelperService and saves a match log. matchFieldMap,
 * keyed by bill list key, gives the unmatched-amount field used when totalling bills. After a
 * successful match, the touched list keys are stored as JSON in the operate option variable
 * "refreshBizList".
 *
 * Checks and dispatches manual matching between the selected bank transaction details and the
 * selected business bills on this list page, in three modes: difference, routine and reverse.
 * differMatch totals the credit and debit amounts of the details and the unmatched receipt and
 * payment amounts of the bills in each list. It then rejects the match, opens a modal dialog, or
 * hands off to difference confirmation. routineMatch and reverseMatch take their results from
 * matchValidate and compare the signs and absolute totals. They then reject, open an allocation
 * dialog, or call equalAmtMatch, which posts the match to a remote service, logs it and tells the
 * operation which lists to refresh. Each mode returns true when it rejects the match and false
 * when processing went on or was passed to a dialog.
 *
 * Builds bank-match records that pair selected bank transaction details with selected business
 * bills on a manual matching list page. equalAmtConfirmToAcct turns already-normalized bill maps
 * into AutoMatchInfoParam rows for one-to-many, many-to-one or many-to-many matching.
 * differAmtConfirmToAcct builds rows straight from the bill lists, hands them to the remote match
 * service and then logs them. bizBillToSameDynObj produces the normalized maps that the
 * equal-amount path reads. selectValidate and checkMaxCountSelected check the selections first and
 * cap the product of detail and bill counts at maxSizeHandMatch.
 *
 * Checks whether the bank transaction details and business bills picked on a list form can be
 * matched by hand, before any matching takes place. matchValidate first runs selectValidate, then
 * queries the chosen transaction details once. It then loops over each business bill list that has
 * selected rows and checks direction, bank account, currency, bill state and unmatched amounts;
 * the first failing check shows a tip and returns at once. Each list gets a ManualMatchCheck,
 * which is filled with the bills, details, amount map, direction flag and detail total only when
 * every check passes. The two static maps are read by list key, so they need an entry for every
 * bill list that can be selected.
 *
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.consts.ManualMatchModel;
import kd.fi.cas.dao.ManualMatchCheck;
import kd.fi.cas.dao.MatchRangeInfo;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.formplugin.smartmatch.provider.ManualMatchAgentProvider;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ManualWriteOffHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Besides list events, it receives tab selection and toolbar item clicks through the listener
 * interfaces it implements.
 *
 * 智能匹配插件
 *
 * 手动匹配
 *
 * description: 手工匹配form插件
 *
 * @Description 手工匹配
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener,
        SetFilterListener, BeforeF7SelectListener {

    /**
     * Page cache key for the active tab key; afterBindData writes it on every return path.
     */
    private static final String CURR_TAB_NAME_KEY = "currTabName";

    private static final String SELECTED_TAB_KEY = "selectedTab";

    /**
     * Page cache key for a JSON map with exactly one entry, from one bill list key to the bill ids
     * passed in; setFilter pins that list to those ids and empties the other bill lists.
     */
    private static final String BIZ_BILL_NO_QUERY = "bizBillNoQuery";

    /**
     * Page cache key for a JSON array of transaction detail ids; setFilter pins
     * list_bei_transdetail_cas to them.
     */
    private static final String TRANS_DETAIL_NO_QUERY = "transDetailNoQuery";

    private static final String MULTIPLESELECTEDDETAIL = "multipleSelectedDetail";

    private static final String MULTIPLESELECTEDBIZBILL = "multipleSelectedBizBill";

    private static final String PREFIX_DATE = "date_";

    private static final String PREFIX_RANGE_QFILTER = "range_qfilter_";

    private static final String DETAIL_DATE = "date_list_bei_transdetail_cas_";

    /**
     * Page cache key holding "true" or "false" as a string; "true" means the agent pay list is not
     * showing entry-level fields.
     */
    private static final String AGENTSELECTEDTYPE = "agent_selected_type";

    private static final String CONFIRM_HAD_NOTICE_KEY = "hadNoticeConfirm";

    /**
     * Page cache key set to "true" only when the filter button is clicked in transdetail mode.
     */
    private static final String BTN_FILTER_CLICK_CACHE = "btn_filter_click";

    private static final String SUM_AMT_PAY = "sumamtpay_";

    private static final String SUM_AMT_REC = "sumamtrec_";

    private static final String SUM_CNY_REC = "sumcnyrec_";

    private static final String SUM_CNY_PAY = "sumcnypay_";

    /**
     * Upper bound, exclusive, on the detail count times the bill count; every guard below throws
     * once the product reaches it.
     */
    public static final Long maxSizeHandMatch = 500000L;

	/**
	 * Keyed by bill list control key; elements 1 and 2 of each list name the bank account and
	 * currency fields read from that list's bill rows.
	 */
	public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
    static {
        // The four fields per list are, in order, org, bank account, currency and date. The
        // LinkedHashMap keeps insertion order, so loops over the key set visit the bill lists
        // first and the bank transaction detail list last.
        billListFieldMap.put("list_cas_paybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_cas_recbill", Arrays.asList("org", "accountbank", "currency", "bizdate"));
        billListFieldMap.put("list_cas_agentpaybill", Arrays.asList("org", "payeracctbank", "dpcurrency", "bizdate"));
        billListFieldMap.put("list_fca_transupbill",
                Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_fca_transdownbill",
                Arrays.asList("company", "accountbank", "currency", "transbilldate"));
        billListFieldMap.put("list_ifm_transhandlebill",
                Arrays.asList("org", "agentpayeraccount", "currency", "bizdate"));
        // Exchange bills leave the account and currency slots empty; their query columns below
        // have buying and selling accounts and currencies, not a single one.
        billListFieldMap.put("list_cas_exchangebill", Arrays.asList("org", "", "", "bizdate"));
        billListFieldMap.put("list_bei_transdetail_cas", Arrays.asList("company", "accountbank", "currency", "bizdate"));
    }

    /**
     * Static, so every plugin instance shares it. The key is a list control key, and the right
     * side of the pair is the comma-separated field list that getBizBillSelectedData queries.
     * LinkedHashMap keeps the insertion order, so the loops always visit the lists in the same
     * order.
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap(16);

    static {
        // Left side of each Pair is three match slots (amount, counterparty name, account number),
        // where "#" joins two field names in one slot; right side is a comma-separated select
        // string. The transaction detail list has no entry here, which is why only business bills
        // can switch the tab.
        matchFieldMap.put("list_cas_paybill",
                Pair.of(Arrays.asList("unmatchamountrec#unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                        "id, billno, dpcurrency, payeracctbank, billtype, unmatchamountrec, unmatchamountpay, payeename, "
                                + "recaccbankname, payeebanknum, relateotherflow, org.name, payeracctbank.bankaccountnumber"));

        matchFieldMap.put("list_cas_recbill", Pair.of(
                Arrays.asList("unmatchamountrec#unmatchamountpay", "payername", "payeracctbanknum"),
                "id, billno, currency, accountbank, unmatchamountrec, unmatchamountpay, payername, payeracctbanknum, relateotherflow, org.name,accountbank.bankaccountnumber"));

        // Agent pay and fca bills also select entry columns (entry.* or entrys.*) plus
        // ismatchbyhead, so their rows can be entry-level rather than head-level.
        matchFieldMap.put("list_cas_agentpaybill",
                Pair.of(Arrays.asList("entry.entryunmatchamount#unmatchamount", "entry.payeename#entry.payee",
                        "entry.payeeacctbank"),
                        "id, billno, dpcurrency, payeracctbank, ismatchbyhead, isdiffcur, entry.id, entry.seq, isencryption, entry.entryunmatchamount, "
                                + "unmatchamount, entry.payeename, entry.payee, entry.payeeacctbank"));

        matchFieldMap.put("list_fca_transupbill", Pair.of(
                Arrays.asList("entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name",
                        "entrys.subacct.bankaccountnumber"),
                "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount,"
                        + "unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));

        matchFieldMap.put("list_fca_transdownbill",
                Pair.of(Arrays.asList("entrys.entryunmatchamount#unmatchamount", "entrys.subacct_company.name",
                        "entrys.subacct.bankaccountnumber"),
                        "id, billno, currency, accountbank, ismatchbyhead, entrys.id, entrys.seq, entrys.state, entrys.entryunmatchamount, "
                                + "unmatchamount, entrys.subacct_company.name, entrys.subacct.bankaccountnumber"));

        matchFieldMap.put("list_ifm_transhandlebill", Pair.of(
                Arrays.asList("unmatchamountpay", "payeename#recaccbankname", "payeebanknum"),
                "id, billno, unmatchamountpay, payeename, recaccbankname, currency, payeracctbank, agentpayeraccount, payeebanknum"));

        // Exchange bills use org.name for the name slot and an empty account-number slot.
        matchFieldMap.put("list_cas_exchangebill",
                Pair.of(Arrays.asList("buyunmatchamount#sellunmatchamount", "org.name", ""),
                        "id, billno, buyingcurrency, sellingcurrency, buyingaccount,"
                                + "sellingaccount, buyunmatchamount, sellunmatchamount, org.name"));

    }

    /**
     * List keys matched with the detail's own amount sign when it is a receipt (credit).
     * list_cas_paybill and list_cas_exchangebill also appear in REC_FLOW_DIRECTION_DIFF, so those
     * lists get both filters OR-ed together.
     */
    private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream.of(
            //收款流水
            "list_cas_recbill",
            //转入流水
            "list_fca_transupbill",
            //汇兑流水
            "list_cas_exchangebill",
            //付款流水
            "list_cas_paybill"
    ).collect(Collectors.toSet());

    /**
     * List keys matched with the reversed amount sign when the detail is a receipt.
     */
    private static final Set<String> REC_FLOW_DIRECTION_DIFF = Stream.of(
            //付款流水
            "list_cas_paybill",
            //代发流水
            "list_cas_agentpaybill",
            //转账流水
            "list_ifm_transhandlebill",
            //转出流水
            "list_fca_transdownbill",
            //汇兑流水
            "list_cas_exchangebill"
    ).collect(Collectors.toSet());

    /**
     * List keys matched with the detail's own sign when it is a payment (debit). list_cas_recbill
     * and list_cas_exchangebill also appear in PAY_FLOW_DIRECTION_DIFF.
     */
    private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream.of(
            //付款流水
            "list_cas_paybill",
            //代发流水
            "list_cas_agentpaybill",
            //转账流水
            "list_ifm_transhandlebill",
            //转出流水
            "list_fca_transdownbill",
            //汇兑流水
            "list_cas_exchangebill",
            //收款流水
            "list_cas_recbill"
    ).collect(Collectors.toSet());

    /**
     * List keys matched with the reversed amount sign when the detail is a payment.
     */
    private static final Set<String> PAY_FLOW_DIRECTION_DIFF = Stream.of(
            //收款流水
            "list_cas_recbill",
            //转入流水
            "list_fca_transupbill",
            //汇兑流水
            "list_cas_exchangebill"
    ).collect(Collectors.toSet());

    /**
     * 当前匹配操作的类型
     */
    private static final Set<String> MATCH_OPS = Stream
            .of("routinematch", "reversematch", "differmatch",
                    "singlematch")
            .collect(Collectors.toSet());

    /**
     * Bills from these two lists have their unmatched amounts looked up by an "id,entrys.id" key
     * rather than by bill id alone, so each entry row is matched on its own amount.
     */
    private static final Set<String> FCA_BILL_LIST = Stream.of("list_fca_transupbill", "list_fca_transdownbill").collect(Collectors.toSet());

    /**
     * Maps tab key to list key using the convention "tab_"+X to "list_"+X, the same convention
     * fromBillToHere uses to build a tab key from bizbillname; the transaction detail list has no
     * tab entry.
     */
    private static final Map<String, String> TAB_BILLLIST_MAP = new HashMap<>();
    static {
        TAB_BILLLIST_MAP.put("tab_cas_paybill", "list_cas_paybill");
        TAB_BILLLIST_MAP.put("tab_cas_recbill", "list_cas_recbill");
        TAB_BILLLIST_MAP.put("tab_cas_agentpaybill", "list_cas_agentpaybill");
        TAB_BILLLIST_MAP.put("tab_fca_transupbill", "list_fca_transupbill");
        TAB_BILLLIST_MAP.put("tab_fca_transdownbill", "list_fca_transdownbill");
        TAB_BILLLIST_MAP.put("tab_ifm_transhandlebill", "list_ifm_transhandlebill");
        TAB_BILLLIST_MAP.put("tab_cas_exchangebill", "list_cas_exchangebill");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_reset", "btn_query", "btn_filter");
        this.addItemClickListeners("toolbarap");
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        // Every list, including the transaction detail list, gets a set-filter listener, so
        // setFilter decides the filter of all eight lists.
        for (String listBill : billListFieldMap.keySet()) {
            BillList billList = this.getControl(listBill);
            billList.addSetFilterListener(this);
            billList.addListRowClickListener(this);
            if ("list_cas_agentpaybill".equals(listBill)) {
                // Only the agent pay list gets a custom data provider for its list model.
                billList.getListModel().setProvider(new ManualMatchAgentProvider());
            }
        }
        // F7 listeners let beforeF7Select limit account choices by org, and currency choices by
        // the chosen accounts.
        BasedataEdit accountBankCtrl = this.getControl("filter_accountbank");
        accountBankCtrl.addBeforeF7SelectListener(this);
        BasedataEdit currencyBankCtrl = this.getControl("filter_currency");
        currencyBankCtrl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFilterOrgF7();
        BillList billList = this.getControl("list_cas_agentpaybill");
        // The agent list has entry-level rows when its cached fields include entry.id; the cache
        // stores the negation.
        boolean selectEntry = billList.getCachedListFields().contains("entry.id");
        this.getPageCache().put(AGENTSELECTEDTYPE, Boolean.toString(!selectEntry));
        String currTabName = "tab_cas_paybill";

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // filter_org is set even when the parameter is absent, so it may become null. Account and
        // currency parameters must be JSON arrays of ids, or the cast throws.
        this.getModel().setValue("filter_org", customParams.get("filter_org"));
        Object acctBankParam = customParams.get("filter_accountbank");
        if (acctBankParam != null) {
            Object[] acctBankId = ((JSONArray) acctBankParam).toArray();
            this.getModel().setValue("filter_accountbank", acctBankId);
        }
        Object currencyParam = customParams.get("filter_currency");
        if (currencyParam != null) {
            Object[] currencyId = ((JSONArray) currencyParam).toArray();
            this.getModel().setValue("filter_currency", currencyId);
        }
        this.getModel().setValue("bizstartdate", customParams.get("bizstartdate"));
        this.getModel().setValue("bizenddate", customParams.get("bizenddate"));

        String bizBillName = (String) customParams.get("bizbillname");
        Object transDetailParam = customParams.get("transdetailid");
        // Validation runs before the branch. Its message only decides the second branch, where
        // parameters were passed but the filters are invalid.
        String errorMsg = validateFilterField(true);
        // No bill name and no detail ids means a plain open: lists are emptied and the pay bill
        // tab stays active.
        if (!StringUtils.isNotEmpty(bizBillName) && transDetailParam == null) {
            queryNoDataList();
            this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
            return;
        } else if ((StringUtils.isNotEmpty(bizBillName) || transDetailParam != null)
                && StringUtils.isNotEmpty(errorMsg)) {
            this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
            queryNoDataList();
            return;
        }
        // Both handlers run in turn. If both parameters are passed, fromTransDetail runs last, so
        // autofilter ends as "transdetail" and it sets the 1!=1 filter on the bill lists after
        // fromBillToHere has queried them.
        currTabName = fromBillToHere(customParams, currTabName);

        fromTransDetail(customParams);

        // The tab key is cached before the tab is activated, so the cache and the visible tab
        // agree.
        this.getPageCache().put(CURR_TAB_NAME_KEY, currTabName);
        Tab tab = this.getControl("tabap");
        tab.activeTab(currTabName);
        // 更新视图
        this.getView().updateView("filter_org");
        this.getView().updateView("filter_accountbank");
        this.getView().updateView("filter_currency");
        this.getView().updateView("bizstartdate");
        this.getView().updateView("bizenddate");
        this.getView().updateView("autofilter");
    }

    /**
     * Example: bizbillname "cas_paybill" gives list key "list_cas_paybill", which is in
     * matchFieldMap, so the tab becomes "tab_cas_paybill". A name whose list key is not in
     * matchFieldMap keeps the incoming tab.
     */
    private String fromBillToHere(Map<String, Object> customParams, String currTabName) {
        String curListKey = null;
        Object[] bizBillId = null;
        String bizBillName = (String) customParams.get("bizbillname");
        if (StringUtils.isNotEmpty(bizBillName)) {

            curListKey = "list_" + bizBillName;
            if (matchFieldMap.containsKey(curListKey)) {
                currTabName = "tab_" + bizBillName;
            }
            Object bizBillIdParam = customParams.get("bizbillid");
            // The bill ids are optional; without them bizBillId stays null and the cached map
            // stores a null value.
            if (bizBillIdParam != null) {
                bizBillId = ((JSONArray) bizBillIdParam).toArray();
            }
            getModel().setValue("autofilter", "bizbill");

            // 置灰过滤条件
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency","autofilter");

            // 业务单据不再查询
            Map<String, Object[]> noQueryBizBillMap = new HashMap<>();
            // The map holds exactly one entry; setFilter depends on this by reading whichever
            // entry its loop ends on.
            noQueryBizBillMap.put(curListKey, bizBillId);
            this.getPageCache().put(BIZ_BILL_NO_QUERY, JSON.toJSONString(noQueryBizBillMap));

            // 对业务单据进行过滤
            for (String listKey : billListFieldMap.keySet()) {
                QFilter qFilter;
                // Bank transaction details are left unfiltered (null) so any detail can be matched
                // against the passed bills.
                if ("list_bei_transdetail_cas".equals(listKey) && StringUtils.isNotEmpty(bizBillName)) {
                    // 业务单据来源时，银行流水不加过滤
                    qFilter = null;
                } else if (listKey.equals(curListKey) && null != bizBillId && bizBillId.length > 0) {
                    // 业务单据对应单据列表
                    qFilter = new QFilter("id", "in", bizBillId);
                } else {
                    // id = 0 is the filter used throughout this class to make a list come back
                    // empty.
                    qFilter = new QFilter("id", "=", 0);
                }
                queryBillListByQFilter(listKey, qFilter, null);
            }
        }
        return currTabName;
    }

    private void fromTransDetail(Map<String, Object> customParams) {
        Object[] transDetailId = null;
        Object transDetailParam = customParams.get("transdetailid");
        if (transDetailParam != null) {
            transDetailId = ((JSONArray) transDetailParam).toArray();
            getModel().setValue("autofilter", "transdetail");
            this.getView().setEnable(false, "filter_org", "filter_accountbank", "filter_currency","autofilter");
            // 银行流水不再查询
            this.getPageCache().put(TRANS_DETAIL_NO_QUERY, JSON.toJSONString(transDetailId));
            // With an empty id array the detail list is not refreshed here, but the cache still
            // holds "[]", so setFilter later builds an "id in" filter over an empty list.
            if (transDetailId.length > 0) {
                BillList billList = this.getControl("list_bei_transdetail_cas");
                QFilter qFilter = new QFilter("id", "in", transDetailId);
                billList.setFilter(qFilter);
                billList.refresh();
            }
            // Runs after the detail list has been pinned, so only the business-bill lists are
            // emptied.
            initBizListFilter();
        }
    }

    /**
     * 过滤掉默认的全量查询。
     */
    private void initBizListFilter() {
        // matchFieldMap has no entry for the transaction detail list, so the filter just set on
        // that list is left alone.
        for (String listKey : matchFieldMap.keySet()) {
            BillList listBizBill = this.getControl(listKey);
            // 转入默认不要查数据
            listBizBill.setFilter(QFilter.of("1!=1", new Object[0]));
            listBizBill.refresh();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String f7Name = evt.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("filter_org");
        QFilter qFilter = null;
        // An account F7 needs an org. A currency F7 needs an org and at least one account; each
        // missing step shows a tip and cancels the popup.
        switch (f7Name) {
            case "filter_accountbank":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择资金组织。", "ManualMatchPlugin_0", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Limits the choices to the org's bank accounts, excluding virtual ones
                // ("isvirtual" = "0").
                qFilter = AccountBankHelper.getAccountBankFilterByOrg(org.getLong("id")).and("isvirtual", "=", "0");
                break;
            case "filter_currency":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择资金组织。", "ManualMatchPlugin_0", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel()
                        .getValue("filter_accountbank");
                if (null == accountBank || accountBank.isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选择银行账号。", "ManualMatchPlugin_5", "fi-cas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // Currencies are limited to those returned for the selected accounts; the helper
                // is given the whole selected collection.
                Set<Long> currencyIdSet = getAcctBankCurrencyId(accountBank);
                qFilter = new QFilter("id", "in", currencyIdSet);
                break;
            default:
                break;
        }
        // Adding to the show parameter's filter list narrows the popup's rows. Other F7 fields
        // leave qFilter null and are not changed.
        if (qFilter != null) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        String listKey = ((BillList) evt.getSource()).getKey();
        List<QFilter> qFilters = evt.getQFilters();

        // Exactly one filter is added per refresh. Order of precedence: a validation error empties
        // every list; then the pinned-bill cache for non-detail lists; then the pinned-detail
        // cache for the detail list; otherwise the normal filter.
        QFilter queryFilter;
        String errorMsg = this.validateFilterField(false);
        if (StringUtils.isNotEmpty(errorMsg)) {
            queryFilter = new QFilter("id", "=", 0);
        } else {
            String bizBillNoQuery = this.getPageCache().get(BIZ_BILL_NO_QUERY);
            String transDetailNoQuery = this.getPageCache().get(TRANS_DETAIL_NO_QUERY);
            // While bills are pinned, the detail list skips this branch; unless detail ids are
            // also cached, it reaches the normal filter.
            if (StringUtils.isNotEmpty(bizBillNoQuery) && !"list_bei_transdetail_cas".equals(listKey)) {

                Map<String, JSONArray> map = JSON.parseObject(bizBillNoQuery, Map.class);
                String key = null;
                Object[] value = null;
                // The loop keeps only the last entry, which matches the single entry written by
                // fromBillToHere.
                for (Map.Entry<String, JSONArray> m : map.entrySet()) {
                    key = m.getKey();
                    value = m.getValue().toArray();
                }

                if (listKey.equals(key)) {
                    queryFilter = new QFilter("id", "in", value);
                } else {
                    queryFilter = new QFilter("id", "=", 0);
                }

                // When the agent list shows entry-level fields, an extra condition restricts
                // entries to entrymatchflag "0" or "2".
                if ("list_cas_agentpaybill".equals(listKey) && this.agentListIsShowEntry()) {
                    queryFilter.and("entry.entrymatchflag", "in",
                            Stream.of("0", "2").collect(Collectors.toSet()));
                }
            } else if (StringUtils.isNotEmpty(transDetailNoQuery)
                    && "list_bei_transdetail_cas".equals(listKey)) {
                List<Long> transDetailId = JSON.parseObject(transDetailNoQuery, List.class);
                queryFilter = new QFilter("id", "in", transDetailId);
            } else {
                if ("list_cas_agentpaybill".equals(listKey)) {
                    // Refreshes the cached agent row type on each normal query, so it follows the
                    // list's current field layout; "true" again means head-level.
                    this.getPageCache().put(AGENTSELECTEDTYPE, String.valueOf(!this.agentListIsShowEntry()));
                }
                queryFilter = getBillListQFilter(listKey, null, null);
            }
        }
        qFilters.add(queryFilter);
    }

    private boolean agentListIsShowEntry() {
        BillList agentBillList = this.getControl("list_cas_agentpaybill");
        List<ListField> listFields = agentBillList.getListFields();
        // Any field name starting with "entry." counts as entry level. This is broader than
        // afterBindData's exact entry.id check on cached fields.
        return listFields.stream().anyMatch(m -> m.getFieldName().startsWith("entry."));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "filter_org":
                // A new org invalidates the chosen accounts and currencies, since both F7 filters
                // depend on the org.
                this.getModel().setValue("filter_accountbank", null);
                this.getModel().setValue("filter_currency", null);
                break;
            case "filter_accountbank":
                filterAccountBankChg();
                break;
            case "autofilter":
                ChangeData[] changeData = e.getChangeSet();
                // Only the first change row is read. New values other than "bizbill" and
                // "transdetail" do nothing.
                Object newValue = changeData[0].getNewValue();
                if ("bizbill".equals(newValue)) {
                    filterByBizBillByMultipleChg();
                } else if ("transdetail".equals(newValue)) {
                    filterByTransDetailByMultipleChg();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case "btn_query":
                // A validation message cancels the query click, but beforeQueryAndRefresh still
                // runs in either case.
                String errorMsg = validateFilterField(true);
                if (StringUtils.isNotEmpty(errorMsg)) {
                    evt.setCancel(true);
                }
                beforeQueryAndRefresh();
                break;
            case "btn_filter":
                String autoFilter = (String) this.getModel().getValue("autofilter");
                if ("transdetail".equals(autoFilter)){
                    // The cache flag is set just before filterByTransDetail and only in
                    // transdetail mode; bizbill mode does not set it.
                    this.getPageCache().put(BTN_FILTER_CLICK_CACHE, "true");
                    filterByTransDetail();
                }else if ("bizbill".equals(autoFilter)){
                    filterByBizBill();
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Runs on the refresh operation before the query. It saves the agent pay list's
	 * header-or-entry mode, drops every selection, blanks both totals and re-enables the precise
	 * match controls.
	 */
	private void beforeQueryAndRefresh() {
		// 记录代发单是否为表头选中
		BillList billList = this.getControl("list_cas_agentpaybill");
		// Header mode holds when the cached fields lack "entry.id". If "entry.id" is present,
		// "false" is stored under agent_selected_type.
		Boolean headSelected =
				!new HashSet<>(billList.getCachedListFields()).contains("entry.id");
		getPageCache().put("agent_selected_type", headSelected.toString());
		this.clearAllBizBillSelected();
		BillList listBizBill = this.getControl("list_bei_transdetail_cas");
		listBizBill.clearSelection();
		// 清除统计金额信息
		this.getModel().setValue("unmatchrecamtsum", "");
		this.getModel().setValue("unmatchpayamtsum", "");
		this.getView()
				.setEnable(true, "amtprecisematch", "agentamtfilter", "bizdateprecisematch", "targetacctprecisematch");
	}

	/**
	 * Removing selectedTab lets tabSelected load every tab again on its next selection after this
	 * query.
	 */
	private void afterQueryAndRefresh() {
		this.getPageCache().remove("selectedTab");
		this.getPageCache().remove("btn_filter_click");
		String bizBillNoQuery = this.getPageCache().get("bizBillNoQuery");
		String transDetailNoQuery = this.getPageCache().get("transDetailNoQuery");
		// bizBillNoQuery wins when both flags are set: only the transaction detail list is
		// queried. Otherwise transDetailNoQuery queries the business lists, and with neither flag
		// set all lists are queried.
		if (StringUtils.isNotEmpty(bizBillNoQuery)) {
			queryBillListByQFilter("list_bei_transdetail_cas", null, null);
		} else if (StringUtils.isNotEmpty(transDetailNoQuery)) {
			queryBizBillList();
		} else {
			queryBillList();
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// The switch has no default, so other control keys do nothing after the superclass
		// handling.
		switch (key) {
			case "btn_reset":
				// Clears the organization, bank account, currency and date range filters, then
				// re-enables the fields that filtering may have locked.
				List<String> filterField =
						Arrays.asList("filter_org", "filter_accountbank", "filter_currency", "bizstartdate", "bizenddate");
				for (String ff : filterField) {
					this.getModel().setValue(ff, null);
				}
				this.getView()
						.setEnable(true, "filter_org", "filter_accountbank", "filter_currency", "autofilter");
				// Once both query flags are gone, the next btn_query falls through to the full
				// queryBillList branch.
				this.getPageCache().remove("bizBillNoQuery");
				this.getPageCache().remove("transDetailNoQuery");
				this.getPageCache().remove("selectedTab");
				this.getPageCache().remove("btn_filter_click");
				this.getModel().setValue("unmatchrecamtsum", "");
				this.getModel().setValue("unmatchpayamtsum", "");
				break;
			case "btn_query":
				afterQueryAndRefresh();
				break;
			case "btn_filter":
				// The autofilter value decides which side's selection is dropped. "transdetail"
				// clears the business selections and the tab memory, "bizbill" clears the detail
				// selection, and any other value changes nothing.
				String autoFilter = (String)this.getModel().getValue("autofilter");
				if ("transdetail".equals(autoFilter)) {
					this.getPageCache().remove("selectedTab");
					this.clearAllBizBillSelected();
				} else if ("bizbill".equals(autoFilter)) {
					BillList billList = this.getControl("list_bei_transdetail_cas");
					billList.clearSelection();
				}
				break;
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// currTabName is always updated, but a list is only filtered the first time its tab is
		// chosen since selectedTab was last cleared.
		String tabKey = evt.getTabKey();
		this.getPageCache().put("currTabName", tabKey);
		String selectedTabKey = this.getPageCache().get("selectedTab");
		if (EmptyUtil.isEmpty(selectedTabKey)) {
			this.getPageCache().put("selectedTab", tabKey);
			String billListKey = TAB_BILLLIST_MAP.get(tabKey);
			tabSelectedFilterList(billListKey);
		} else {
			// Split on commas and compared whole. Example: with cache "tab_a", choosing tab_b
			// stores "tab_a,tab_b" and filters tab_b's list, while choosing tab_a again reloads
			// nothing.
			List<String> selectedTabKeyList = Arrays.asList(selectedTabKey.split(","));
			if (!selectedTabKeyList.contains(tabKey)) {
				selectedTabKey = selectedTabKey + "," + tabKey;
				this.getPageCache().put("selectedTab", selectedTabKey);
				String billListKey = TAB_BILLLIST_MAP.get(tabKey);
				tabSelectedFilterList(billListKey);
			}
		}
	}

	// 当点击筛选单据按钮动态过滤、过滤银行流水单为一行但切换页签时执行
	private void tabSelectedFilterList(String billListKey) {
		String btn_filter_selected = this.getPageCache().get("btn_filter_click");
		BillList billList = this.getControl("list_bei_transdetail_cas");
		int detailSize = billList.getSelectedRows().size();
		String multipleSelected = this.getView().getPageCache().get("multipleSelectedDetail");
		// When the filter button flag is "true", the detail list's selected keys filter the list,
		// but only with exactly one detail row or the multipleSelectedDetail flag set. With the
		// flag on and neither condition true, nothing is queried.
		if (StringUtils.isNotEmpty(btn_filter_selected) && "true".equals(btn_filter_selected)) {
			if (detailSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
				Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
				filterByTransDetailBySelected(pkValue, billList.getEntityId());
			}
		} else {
			// Without the filter button flag, the tab's list is queried with both filter arguments
			// null.
			queryBillListByQFilter(billListKey, null, null);
		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		BillList billList = (BillList)evt.getSource();
		int size = billList.getSelectedRows().size();
		// table key
		String listKey = billList.getKey();
		// Tab key example: list_cas_paybill becomes tab_cas_paybill. The badge shows the selected
		// row count and is hidden at zero.
		if (matchFieldMap.containsKey(listKey)) {
			String tabKey = listKey.replace("list_", "tab_");
			TabPage tabPage = this.getControl(tabKey);
			BadgeInfo badgeInfo = new BadgeInfo();
			badgeInfo.setShowZero(false);
			badgeInfo.setCount(size);
			tabPage.setBadgeInfo(badgeInfo);
			// 汇总单据传递金额
			sumSelectedBizBillAmt(billList);
		}
		// Detail list clicks filter only in "transdetail" mode. In "bizbill" mode a click on any
		// list, the detail list included, runs filterByBizBillByMultipleChg.
		String autoFilter = (String)this.getModel().getValue("autofilter");
		if ("list_bei_transdetail_cas".equals(listKey) && "transdetail".equals(autoFilter)) {
			filterByTransDetailByMultipleChg();
		} else if ("bizbill".equals(autoFilter)) {
			filterByBizBillByMultipleChg();
		}
	}

	/**
	 * First totals the selected rows of the clicked list by bill type, then caches them and adds
	 * up the cached totals of every business list to fill both summary fields.
	 */
	private void sumSelectedBizBillAmt(BillList billList) {
		String listKey = billList.getKey();
		DynamicObjectCollection data = this.getBizBillSelectedData(listKey, null);
		// 收入金额与多币种
		BigDecimal recAmtSum = BigDecimal.ZERO;
		Set<String> recSumCnySet = new HashSet<>(5);
		// 付款金额与多币种
		BigDecimal payAmtSum = BigDecimal.ZERO;
		Set<String> paySumCnySet = new HashSet<>(5);
		// 币别字段
		String currencyField = billListFieldMap.get(listKey).get(2);
		// Pay bills: the payment total covers all rows, the receipt total only rows flagged
		// relateotherflow. Their currencies go into both sets, since either total may be shown.
		// Receive bills below mirror this.
		if ("list_cas_paybill".equals(listKey)) {
			payAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			recAmtSum = data.stream().filter(d -> d.getBoolean("relateotherflow"))
					.map(d -> d.getBigDecimal("unmatchamountrec"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			Set<String> payCnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(payCnySet);
			recSumCnySet.addAll(payCnySet);
		} else if ("list_cas_recbill".equals(listKey)) {
			recAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountrec"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			payAmtSum = data.stream().filter(d -> d.getBoolean("relateotherflow"))
					.map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			Set<String> recCnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(recCnySet);
			paySumCnySet.addAll(recCnySet);
		} else if ("list_cas_agentpaybill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			// A non-null first entry key means entry rows were picked, so the entry's unmatched
			// amount is summed. An empty array or a null first key sums the header amount.
			Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
			boolean entrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;
			String unMatchAmtKey = entrySelected ? "entry.entryunmatchamount" : "unmatchamount";
			payAmtSum = data.stream().map(d -> d.getBigDecimal(unMatchAmtKey))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_fca_transupbill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(cnySet);
			recAmtSum = data.stream().map(d -> d.getBigDecimal("entrys.entryunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_fca_transdownbill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("entrys.entryunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_ifm_transhandlebill".equals(listKey)) {
			Set<String> cnySet = data.stream().map(d -> d.getString(currencyField))
					.collect(Collectors.toSet());
			paySumCnySet.addAll(cnySet);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("unmatchamountpay"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		} else if ("list_cas_exchangebill".equals(listKey)) {
			// 付：卖出币别 rec：买入币别
			Set<String> recCnySet = data.stream().map(d -> d.getString("buyingcurrency"))
					.collect(Collectors.toSet());
			Set<String> PayCnySet = data.stream().map(d -> d.getString("sellingcurrency"))
					.collect(Collectors.toSet());
			recSumCnySet.addAll(recCnySet);
			paySumCnySet.addAll(PayCnySet);
			recAmtSum = data.stream().map(d -> d.getBigDecimal("buyunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			payAmtSum = data.stream().map(d -> d.getBigDecimal("sellunmatchamount"))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		}
		// 设置多币种分别写入
		this.setUnMatchAmtSum(recSumCnySet, "unmatchrecamtsum");
		this.setUnMatchAmtSum(paySumCnySet, "unmatchpayamtsum");
		// 收、付都为多币种时停止统计
		if (recSumCnySet.size() > 1 && paySumCnySet.size() > 1) {
			return;
		}
		// 币别id
		this.getPageCache().put("sumcnypay_" + listKey, JSON.toJSONString(paySumCnySet));
		this.getPageCache().put("sumcnyrec_" + listKey, JSON.toJSONString(recSumCnySet));
		// 付金额总和 收金额总和
		Set<String> recCnySet = new HashSet<>(8);
		Set<String> payCnySet = new HashSet<>(8);
		this.getPageCache().put("sumamtpay_" + listKey, payAmtSum.toString());
		this.getPageCache().put("sumamtrec_" + listKey, recAmtSum.toString());
		List<BigDecimal> payAmtList = new ArrayList<>(8);
		List<BigDecimal> recAmtList = new ArrayList<>(8);
		// Unions currencies and collects totals over all business lists. Example: pay bill pay
		// total 100.456 and receive bill pay total 0, both in currency 1, give payCnySet {1} and a
		// pay total of 100.456.
		for (String key : matchFieldMap.keySet()) {
			String sumPayAmt = this.getPageCache().get("sumamtpay_" + key);
			String sumRecAmt = this.getPageCache().get("sumamtrec_" + key);
			if (StringUtils.isNotEmpty(sumPayAmt)) {
				payAmtList.add(new BigDecimal(sumPayAmt));
			}
			if (StringUtils.isNotEmpty(sumRecAmt)) {
				recAmtList.add(new BigDecimal(sumRecAmt));
			}
			Set<String> sumPayCny = this.getJsonToSet("sumcnypay_" + key, String.class);
			Set<String> sumRecCny = this.getJsonToSet("sumcnyrec_" + key, String.class);
			if (sumPayCny != null) {
				payCnySet.addAll(sumPayCny);
			}
			if (sumRecCny != null) {
				recCnySet.addAll(sumRecCny);
			}
		}
		Map<String, List<DynamicObject>> currencyMap = new HashMap<>(5);
		// 当接收、付款 任意币种为1时
		if (recCnySet.size() == 1 || payCnySet.size() == 1) {
			Set<Long> cnySet = new HashSet<>();
			cnySet.addAll(recCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
			cnySet.addAll(payCnySet.stream().map(Long::valueOf).collect(Collectors.toSet()));
			QFilter cnyFilter = new QFilter("id", "in", cnySet);
			DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,amtprecision,sign",
					new QFilter[] {
							cnyFilter});
			currencyMap = bdCurrency.stream().collect(Collectors.groupingBy(c -> c.getString("id")));
		}
		// More than one currency shows the message. One currency rounds HALF_UP to its
		// amtprecision and prefixes its sign, so 100.456 at precision 2 becomes sign + "100.46".
		// No currency blanks the field.
		if (recCnySet.size() > 1) {
			this.setUnMatchAmtSum(recCnySet, "unmatchrecamtsum");
		} else if (recCnySet.size() == 1) {
			String recCnyId = recCnySet.toArray()[0].toString();
			DynamicObject currency = currencyMap.get(recCnyId).get(0);
			BigDecimal unRecAmtSum = recAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
					.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
			String value = currency.getString("sign") + unRecAmtSum;
			this.getModel().setValue("unmatchrecamtsum", value);
		} else {
			this.getModel().setValue("unmatchrecamtsum", "");
		}
		// 付款总和
		if (payCnySet.size() > 1) {
			this.setUnMatchAmtSum(payCnySet, "unmatchpayamtsum");
		} else if (payCnySet.size() == 1) {
			String payCnyId = payCnySet.toArray()[0].toString();
			DynamicObject currency = currencyMap.get(payCnyId).get(0);
			BigDecimal unPayAmtSum = payAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO)
					.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
			String value = currency.getString("sign") + unPayAmtSum;
			this.getModel().setValue("unmatchpayamtsum", value);
		} else {
			this.getModel().setValue("unmatchpayamtsum", "");
		}
	}

	/**
	 * With zero or one currency the field is left untouched, so callers write or clear
	 * single-currency values themselves.
	 */
	private void setUnMatchAmtSum(Set<String> sumCnySet, String amtSum) {
		if (sumCnySet.size() > 1) {
			this.getModel().setValue(amtSum, ResManager.loadKDString("所选数据包含多币种，无法统计。", "ManualMatchPlugin_31",
					"fi-cas-formplugin", new Object[0]));
		}
	}

	/**
	 * Reads the cached JSON text and parses it as a Set. Callers check the result for null before
	 * use.
	 */
	private <T> Set<T> getJsonToSet(String cacheKey, Class<T> clazz) {
		String listStr = this.getPageCache().get(cacheKey);
		return JSON.parseObject(listStr, Set.class);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// A single match with business bills selected and no detail rows asks for confirmation
		// first, because a one-sided business match cannot be cancelled. Any other selection
		// invokes singlematch directly.
		if ("beforesinglematch".equals(key)) {
			BillList detailList = this.getControl("list_bei_transdetail_cas");
			ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
			Map<String, Integer> bizBillIdMap = this.getBizBillSelectedCountMap();
			if (bizBillIdMap.size() > 0 && detailSelectedRows.size() == 0) {
				this.getView()
						.showConfirm(ResManager.loadKDString(
								"本次单边匹配的数据均为业务单据，业务单据单边匹配后暂不支持取消匹配，请务必谨慎操作。如确认无误点击确定，如返回检查点击取消。",
								"ManualMatchPlugin_40", "fi-cas-formplugin", new Object[0]),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("singlematchconfirm"));
			} else {
				this.getView().invokeOperation("singlematch");
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String id = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult res = messageBoxClosedEvent.getResult();
		// Only the Yes button on the single match dialog runs the operation. hadNoticeConfirm
		// refreshes the detail list whatever button was pressed.
		if ("singlematchconfirm".equals(id) && MessageBoxResult.Yes.equals(res)) {
			this.getView().invokeOperation("singlematch");
		} else if (StringUtils.equals("hadNoticeConfirm", id)) {
			successCallBackRefresh("list_bei_transdetail_cas");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// For match operations, every transfer list with selected rows must be in entry mode. The
		// first one in header mode cancels the operation with a tip and returns before any match
		// method runs.
		if (MATCH_OPS.contains(operateKey)) {
			List<String> selectFcaList =
					this.getBizBillSelectedCountMap().entrySet().stream()
							.filter(e -> FCA_BILL_LIST.contains(e.getKey()) && e.getValue() > 0)
							.map(Map.Entry::getKey).collect(Collectors.toList());
			for (String fcaListKey : selectFcaList) {
				BillList billList = this.getControl(fcaListKey);
				if (!billList.getCachedListFields().contains("entrys.id")) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString(
									"手工匹配关联选择了上划/下拨单，需选择分录行数据匹配。",
									"CAS-E-112027", "fi-cas-formplugin", new Object[0]));
					return;
				}
			}
		}
		// Each match method returns true when the operation must be cancelled, and that value is
		// passed on as is.
		switch (operateKey) {
			case "routinematch":
				boolean cancel = routineMatch(operate);
				args.setCancel(cancel);
				break;
			case "reversematch":
				cancel = reverseMatch(operate);
				args.setCancel(cancel);
				break;
			case "differmatch":
				cancel = differMatch(operate);
				args.setCancel(cancel);
				break;
			case "singlematch":
				cancel = singleMatch(operate);
				args.setCancel(cancel);
				break;
			case "refresh":
				// A non-empty validation message cancels the refresh, yet beforeQueryAndRefresh
				// still runs and clears selections and totals.
				String errorMsg = validateFilterField(true);
				if (StringUtils.isNotEmpty(errorMsg)) {
					args.setCancel(true);
				}
				this.beforeQueryAndRefresh();
				break;
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            // 匹配收款款流水、匹配付款流水、匹配异币种流水、多对一
            case "routinematch":
            case "reversematch":
            case "differmatch":
            case "singlematch":
                OperationResult opResult = args.getOperationResult();
                // The match operations may leave a JSON array of list keys in the option variable
                // refreshBizList, for example ["list_cas_paybill"], and each listed business list
                // is refreshed. Without that variable, the operation's result message is
                // suppressed.
                if (operate.getOption().containsVariable("refreshBizList")) {
                    String refreshBizListStr = operate.getOption().getVariableValue("refreshBizList");
                    List<String> bizListArr = JSON.parseArray(refreshBizListStr, String.class);
                    successCallBackRefresh(bizListArr.toArray(new String[]{}));
                } else {
                    opResult.setShowMessage(false);
                }
                break;
            // 自动匹配
            case "automatch":
                matchEnter();
                break;
            // 匹配规则设置
            case "matchrulesetting":
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_smartmatch");
                // 主页面作为单据页签打开
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showPara);
                break;
            case "refresh":
                afterQueryAndRefresh();
                break;
            default:
                break;
        }
    }

    /**
     * The steps run in a fixed order: require a selection, require a single direction, drop
     * details that already have a claim notice, call the service, then open the results. Each
     * failing step shows a tip and returns.
     */
    private void matchEnter() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的交易明细数据。", "ManualMatchPlugin_26", "fi-cas-formplugin"));
            return;
        }
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();

        // Reads the amount and claim-notice fields of the selected rows from bei_intelrec.
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "id,billno,currency,claimnoticebillno,creditamount,debitamount", new QFilter[]{new QFilter("id", "in", selectedPks)});

        // A row maps to "r" when creditamount is non-zero, else to "p" when debitamount is
        // non-zero, else to "". Credit is checked first, so credit 100 with debit 50 gives "r",
        // and credit 0 with debit 50 gives "p".
        Set<String> directionSet = transDetails.stream().map(o -> {
            BigDecimal creditAmount = o.getBigDecimal("creditamount");
            BigDecimal debitAmount = o.getBigDecimal("debitamount");
            if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
                return "r";
            }
            if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
                return  "p";
            }
            return "";
        }).collect(Collectors.toSet());
        // More than one distinct value stops the action. {"r","p"} has size 2, and so does
        // {"r",""}.
        if (directionSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请保证所选交易明细方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_10", "fi-cas-formplugin"));
            return;
        }

        if (transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                // Rows are removed from selectedRows itself. Both the service call and
                // selectedSize therefore see only the rows left, while directionSet still reflects
                // the full selection.
                if (StringUtils.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    // 交易流水已通知到业务流水，过滤掉
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有交易明细都已进行通知认领，请取消通知认领后再执行操作。", "ManualMatchPlugin_27", "fi-cas-formplugin"));
            return;
        }

        // The set now has exactly one element; any value other than "r" takes the payment branch.
        boolean recFlag = "r".equals(directionSet.toArray()[0].toString());

        // A globally unique operation number links the service's match results to the result form
        // opened below.
        String thisOpnumber = DB.genGlobalLongId() + "";
        List<String> bizTypeList;
        String direction;
        if (recFlag) { // 收款流水
            bizTypeList = Arrays.asList(new String[]{"transup", "rec", "pay", "exchange"});
            direction = "rec";
        } else { // 付款款流水
            bizTypeList = Arrays.asList(new String[]{"transdown", "pay", "rec", "exchange", "transhandle", "agentpay"});
            direction = "pay";
        }
        // 执行自动匹配
        boolean isHasMatch = (boolean) DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelper", "autoMatchByBizType", new Object[]{selectedRows, bizTypeList, thisOpnumber, direction});
        if (!isHasMatch) {
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。", "ManualMatchPlugin_28", "fi-cas-formplugin"));
            return;
        }
        // The result form receives the operation number and the count of remaining rows. Closing
        // it fires the callback keyed automatch_callback on this plugin.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        CloseCallBack callBack = new CloseCallBack(this, "automatch_callback");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }


    private void initFilterOrgF7() {
        // 设置资金组织过滤条件，只能选择：收款银行对账单读取到流水、付款银行对账单读取到流水 2合1 的授权资金组织。
        BasedataEdit orgCtrl = this.getControl("filter_org");
        String appId = this.getView().getFormShowParameter().getAppId();
        // When the view carries an app id, it is resolved through AppMetadataCache to its app info
        // id; otherwise the id of the "cas" app is used.
        if (EmptyUtil.isNotEmpty(appId)) {
            //如果是BOS平台ID，需要获取原始的应用ID
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        // Both lookups use the current user and the same permission item, once for bei_intelrec
        // and once for bei_intelpay.
        List<Long> recOrgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "bei_intelrec", "43IS9F077KJM");
        List<Long> payOrgIdList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "bei_intelpay", "43IS9F077KJM");

        // Takes the union of both org lists without duplicates, so an org authorized for only one
        // side is still selectable. For example, rec [1,2] and pay [2,3] give {1,2,3}.
        Set<Long> allOrgIdList = new HashSet<>(recOrgIdList);
        allOrgIdList.addAll(payOrgIdList);
        QFilter qFilter = new QFilter("id", "in", allOrgIdList);
        orgCtrl.setQFilter(qFilter);
    }

    /**
     * 过滤账户币种信息过滤
     */
    private void filterAccountBankChg() {
        DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("filter_accountbank");
        // Nothing changes when no bank account is selected; the currency picker keeps its current
        // filter and value.
        if (accountBank != null && !accountBank.isEmpty()) {
            // 账户币种下的币种 基础资料 集合
            Set<Long> currencyIdSet = getAcctBankCurrencyId(accountBank);

            // 币种过滤条件
            BasedataEdit currencyCtrl = this.getControl("filter_currency");
            currencyCtrl.setQFilter(new QFilter("id", "in", currencyIdSet));

            // 如果选择的账户币种 只有一个，那么直接赋值为该币种
            if (currencyIdSet.size() == 1) {
                // With exactly one currency across all selected accounts, that currency is written
                // straight into the filter.
                this.getModel().setValue("filter_currency", currencyIdSet.toArray());
            } else { // 如果选择的账户币种有多个
                // 获取 币种 MVC 集合
                DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
                // 币种 基础资料 集合
                Set<Long> frontCurrencySet = currency.stream().map(a -> ((DynamicObject) a.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());

                // 币种都在账户币种下存在的话，那么不会触发重复赋值的问题
                if (currencyIdSet.size() > 1 && frontCurrencySet.size() > 0 && !currencyIdSet.containsAll(frontCurrencySet)) {
                    // 获取已选币种 与 本次账户币种 的交集币种
                    Set<Long> retainCurrencyIdSet = new HashSet<>(frontCurrencySet);
                    retainCurrencyIdSet.retainAll(currencyIdSet);

                    this.getModel().setValue("filter_currency", retainCurrencyIdSet.toArray());
                }

            }
        }
    }

    /**
     * 获取账户币种下所有的币种基础资料集合
     *
     * @param accountBank 账户币种 MVC 集合
     * @return 币种id集合
     */
    private Set<Long> getAcctBankCurrencyId(DynamicObjectCollection accountBank) {
        // 账户币种 基础资料
        Set<DynamicObject> accountBankSet = accountBank.stream().map(a -> (DynamicObject) a.get("fbasedataid")).collect(Collectors.toSet());
        // 账户币种下的币种 MVC 集合
        Set<DynamicObjectCollection> acctBankCurrencySet = accountBankSet.stream()
                .map(a -> a.getDynamicObjectCollection("currency")).collect(Collectors.toSet());
        // 账户币种下的币种 基础资料 集合
        Set<DynamicObject> allCurrencySet = new HashSet<>(16);

        // Each selected row's fbasedataid is an account, and its currency collection rows in turn
        // hold a currency in fbasedataid. Gathering these into sets removes repeats, so two
        // accounts sharing a currency yield its id once.
        for (DynamicObjectCollection acctBankCurrency : acctBankCurrencySet) {
            Set<DynamicObject> currencySet = acctBankCurrency.stream()
                    .map(a -> (DynamicObject) a.get("fbasedataid")).collect(Collectors.toSet());
            allCurrencySet.addAll(currencySet);
        }
        return allCurrencySet.stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 验证过滤字段必填
     *
     * @param showErrorMsg 是否显示错误消息
     * @return 错误消息
     */
    private String validateFilterField(boolean showErrorMsg) {
        String errorMsg = null;
        // All three required filters are checked so that every missing one is reported together.
        // The messages are joined with CRLF, and when nothing is missing the result is an empty
        // string rather than null.
        List<String> errorMsgList = new ArrayList<>(4);

        DynamicObject filterOrg = (DynamicObject) this.getModel().getValue("filter_org");
        if (filterOrg == null) {
            // 请先选择资金组织
            errorMsgList.add(ResManager.loadKDString("请先选择资金组织。", "ManualMatchPlugin_0", "fi-cas-formplugin"));
        }

        DynamicObjectCollection accountBank = (DynamicObjectCollection) this.getModel().getValue("filter_accountbank");
        if (accountBank == null || accountBank.isEmpty()) {
            // 请选择银行账号
            errorMsgList.add(ResManager.loadKDString("请选择银行账号。", "ManualMatchPlugin_1", "fi-cas-formplugin"));
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
        if (currency == null || currency.isEmpty()) {
            // 请选择币种。
            errorMsgList.add(ResManager.loadKDString("请选择币种。", "ManualMatchPlugin_2", "fi-cas-formplugin"));
        }

        errorMsg = String.join("\r\n", errorMsgList);
        // The tip is shown only when something is missing and showErrorMsg is true; the joined
        // text is returned either way.
        if (errorMsgList.size() > 0 && showErrorMsg) {
            this.getView().showTipNotification(errorMsg);
        }

        return errorMsg;
    }

    /**
     * Filters the current business list from the selection only when exactly one detail is ticked,
     * or when the page cache holds the multipleSelectedDetail flag. With several rows and no flag,
     * nothing happens and no tip is shown.
     */
    private void filterByTransDetail() {
        BillList billList = this.getControl("list_bei_transdetail_cas");
        int detailSize = billList.getSelectedRows().size();

        if (detailSize == 0) {
            // "请勾选交易明细。"
            this.getView().showTipNotification(ResManager.loadKDString("请勾选交易明细。", "ManualMatchPlugin_3", "fi-cas-formplugin"));
        } else {
            // 判断是否跨页多选标记
            String multipleSelected = this.getView().getPageCache().get("multipleSelectedDetail");
            // 当选择一条明细或 通过跨页起到一条明细时，才进行和交易明细 同时匹配
            if (detailSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
                // 获取被选中行的主键
                Object[] pkValue = billList.getSelectedRows().getPrimaryKeyValues();
                filterByTransDetailBySelected(pkValue, billList.getEntityId());
            }
        }
    }

    /**
     * 根据选中的交易明细进行 交易类型、业务日期、对方名称筛选
     *
     * @param pkValue  交易明细 行Id
     * @param entityId 交易明细列表 实体id
     */
    private void filterByTransDetailBySelected(Object[] pkValue, String entityId) {
        // Loads the date, amounts and counterparty of the selected details from the list's own
        // entity.
        DynamicObjectCollection beiTransDetail = QueryServiceHelper.query(entityId, "id,bizdate,creditamount,debitamount,oppunit,oppbanknumber",
                new QFilter[]{new QFilter("id", "in", pkValue)});
        if (!beiTransDetail.isEmpty()) {
            // Precondition: filter_org must hold a value, because its id is read without a check.
            Long orgId = ((DynamicObject) this.getModel().getValue("filter_org")).getLong("id");

            // The amounts are summed over all selected details; for example, credits 100 and 50
            // give 150. With no rows the sum falls back to zero.
            BigDecimal creditAmount = beiTransDetail.stream().map(b -> b.getBigDecimal("creditamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal debitAmount = beiTransDetail.stream().map(b -> b.getBigDecimal("debitamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            Map<String, QFilter> same;
            Map<String, QFilter> diff;
            Boolean recFlag = false;

            // A non-zero credit sum means receipt and is checked first; otherwise a non-zero debit
            // sum means payment. Any case other than receipt takes the payment branch below.
            if (creditAmount.compareTo(BigDecimal.ZERO) != 0) { // 取收款列
                recFlag = true;
            } else if (debitAmount.compareTo(BigDecimal.ZERO) != 0) { // 取付款列
                recFlag = false;
            }

            if (Boolean.TRUE.equals(recFlag)) { //收入
                same = getBizBillFlowQFilter(REC_FLOW_DIRECTION_SAME, creditAmount, true, recFlag);
                diff = getBizBillFlowQFilter(REC_FLOW_DIRECTION_DIFF, creditAmount, false, recFlag);
            } else { //支出
                same = getBizBillFlowQFilter(PAY_FLOW_DIRECTION_SAME, debitAmount, true, recFlag);
                diff = getBizBillFlowQFilter(PAY_FLOW_DIRECTION_DIFF, debitAmount, false, recFlag);
            }

            String tabKey = getPageCache().get("currTabName");
            // Falls back to tab_cas_paybill when no tab has been cached yet. The tab key is then
            // turned into a list key, and the list key selects the matching fields.
            tabKey = EmptyUtil.isEmpty(tabKey) ? "tab_cas_paybill" : tabKey;
            String listKey = TAB_BILLLIST_MAP.get(tabKey);
            Pair<List<String>, String> pairValue = matchFieldMap.get(listKey);

            // 当前业务列表的过滤条件
            QFilter filter = QFilter.of("1=1");
            // A list key in both the same and diff maps gets the two filters OR-ed, for example
            // list_cas_exchangebill in either direction. A key in neither map keeps the 1=1
            // filter.
            QFilter sameFilter = same.get(listKey);
            QFilter diffFilter = diff.get(listKey);
            if (sameFilter != null && diffFilter != null) {
                filter = sameFilter.or(diffFilter);
            } else if (sameFilter != null) {
                filter = sameFilter;
            } else if (diffFilter != null) {
                filter = diffFilter;
            }
            List<String> fieldList = pairValue.getLeft();

            // The date and counterparty come from the first detail only, even when several were
            // picked across pages.
            Date bizDate = beiTransDetail.get(0).getDate("bizdate");
            // The date condition is added onto filter, and the same filter object is the one
            // queried afterwards; the returned reference is not reassigned.
            bizDateMatchByTransDetail(filter, listKey, bizDate, orgId);

            String oppUnit = beiTransDetail.get(0).getString("oppunit");
            String oppBankNumber = beiTransDetail.get(0).getString("oppbanknumber");
            // fieldList indexes 1 and 2 name the business list's counterparty fields that the
            // detail's opposite unit and bank number are matched against.
            targetAcctMatchByTransDetail(filter, listKey, recFlag, oppUnit, oppBankNumber, fieldList.get(1), fieldList.get(2));
            // 当前在哪个页签，就过滤哪个页签
            queryBillListByQFilter(listKey, filter, null);
        }
    }


    /**
     * 获取收付款流水的筛选数据
     *
     * @param bizList 业务列表
     * @param amt     金额
     * @param same    是否是同向
     * @param recFlag 收款列/付款列
     */
    private Map<String, QFilter> getBizBillFlowQFilter(Set<String> bizList, BigDecimal amt, Boolean same, Boolean recFlag) {
        // Builds one QFilter per list key from the detail's summed amount. Bills in the same
        // direction keep its sign, and bills in the opposite direction are tested against the
        // reversed sign.
        QFilter qFilter = QFilter.of("1=1");
        Map<String, QFilter> map = new HashMap<>(4);

        for (String listKey : bizList) {
            List<String> fieldList = matchFieldMap.get(listKey).getLeft();
            // 金额过滤
            boolean rec = recFlag;
            // pay, rec and exchange lists carry a '#'-joined pair of amount fields; in
            // opposite-direction matching they read the other half of the pair.
            if (("list_cas_paybill".equals(listKey) || "list_cas_recbill".equals(listKey) ||
                    "list_cas_exchangebill".equals(listKey)) && !same) {
                rec = !recFlag;
            }
            String bizAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), rec, false);
            // Sign rule: with amt > 0, same-direction bills need the field > 0 and opposite ones
            // need < 0; with amt < 0 the comparisons flip. For example, amt 100 with same false
            // gives field < 0. Each case creates a new QFilter.
            if (amt.compareTo(BigDecimal.ZERO) > 0) {
                String cp = same ? ">" : "<";
                qFilter = new QFilter(bizAmtField, cp, 0);
            }
            if (amt.compareTo(BigDecimal.ZERO) < 0) {
                String cp = same ? "<" : ">";
                qFilter = new QFilter(bizAmtField, cp, 0);
            }
            // 是否金额精准匹配
            Boolean amtMatch = (Boolean) this.getModel().getValue("amtprecisematch");
            // With exact amount matching on, same-direction bills must equal amt and opposite ones
            // must equal its negation; for example, amt 100 with same false requires -100.
            if (amtMatch) {
                BigDecimal bizAmt = same ? amt :
                        BigDecimal.ZERO.subtract(amt);
                if ("list_cas_agentpaybill".equals(listKey)) {
                    // 单据/明细金额
                    String agentAmtFilter = (String) this.getModel().getValue("agentamtfilter");
                    boolean agentEntry = "entry".equals(agentAmtFilter);
                    // For agentpay, getRecFlowBizAmtField picks the field by agentEntry and
                    // ignores recFlag. "entry" selects the first half of the pair; any other value
                    // selects the second.
                    String agentAmtField = getRecFlowBizAmtField(listKey, fieldList.get(0), recFlag, agentEntry);
                    qFilter.and(agentAmtField, "=", bizAmt);
                    if (agentEntry) {
                        // 需要过滤加密和按单头匹配
                        qFilter.and("isencryption", "=", false);
                        qFilter.and("ismatchbyhead", "=", false);
                    }
                } else {
                    qFilter.and(bizAmtField, "=", bizAmt);
                }
            }
            // 已关联的流水  relateotherflow  ,付款列 且 在付款流水上关联
            if (qFilter != null && same && ("list_cas_paybill".equals(listKey) && recFlag || "list_cas_recbill".equals(listKey) && !recFlag)) {
                qFilter.and("relateotherflow", "=", true);
            }
            map.put(listKey, qFilter);
        }
        return map;
    }

    /**
     * amtField may hold two names as "first#second". pay, rec and exchange pick the first when
     * recFlag is true and the second otherwise; agentpay picks by agentEntry; transup and
     * transdown always take the first; other lists use amtField unchanged. For example, "a#b" for
     * list_cas_recbill with recFlag false gives "b". Keys that read index 1 need a '#' in
     * amtField.
     */
    public static String getRecFlowBizAmtField(String listKey, String amtField, Boolean recFlag, boolean agentEntry) {
        String bizAmtField;
        if ("list_cas_paybill".equals(listKey) || "list_cas_recbill".equals(listKey) || "list_cas_exchangebill".equals(listKey)) {
            bizAmtField = recFlag ? amtField.split("#")[0] : amtField.split("#")[1];
        } else if ("list_cas_agentpaybill".equals(listKey)) {
            bizAmtField = agentEntry ? amtField.split("#")[0] : amtField.split("#")[1];
        } else if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
            bizAmtField = amtField.split("#")[0];
        } else {
            bizAmtField = amtField;
        }
        return bizAmtField;
    }

    /**
     * Adds a condition only when bizdateprecisematch is checked. The date field name is looked up
     * in the page cache under "date_" + listKey + orgId, for example date_list_cas_paybill100 for
     * org 100. If that entry is empty, getDateFieldAndRangeFilter supplies it from
     * billListFieldMap index 3. The bill's date must then equal the detail's bizDate exactly.
     */
    private QFilter bizDateMatchByTransDetail(QFilter qFilter, String listKey, Date bizDate, Long orgId) {

        // 是否根据交易明细 业务日期精准匹配
        Boolean bizDateMatch = (Boolean) this.getModel().getValue("bizdateprecisematch");

        if (bizDateMatch) {
            String bizDatePro = "date_" + listKey + orgId;
            // 获取缓存 列表视图 业务时间对应的实际时间字段
            String dateField = this.getPageCache().get(bizDatePro);
            if (EmptyUtil.isEmpty(dateField)) {
                // 如果没有则取 业务配置的默认字段
                List<String> filterField = billListFieldMap.get(listKey);
                dateField = getDateFieldAndRangeFilter(listKey, QFilter.of("1=1"), orgId, filterField.get(3));
            }

            qFilter.and(dateField, "=", bizDate);
        }
        return qFilter;
    }


	/**
	 * Adds a counterparty condition to qFilter, built from one transaction's oppUnit and
	 * oppBankNumber. The method returns void, so the result reaches the caller only through
	 * qFilter.and mutating the passed filter. If targetacctprecisematch is off, qFilter is left
	 * unchanged.
	 */
	private void targetAcctMatchByTransDetail(QFilter qFilter, String listKey, Boolean recFlag, String oppUnit,
			String oppBankNumber, String targetNameField, String targetNumberField) {
		// 对方精确匹配
		Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
		if (targetAcctMatch) {
			// 获取交易明细对方单位
			QFilter targetFilter = null;
			// Here targetNameField holds two names as "a#b", giving a = oppUnit OR b = oppUnit.
			if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)){
				// 付款单、资金交易单获取两个字段组成过滤条件
				String[] split = targetNameField.split("#");
				targetFilter = new QFilter(split[0], "=", oppUnit).or(split[1], "=", oppUnit);
			} else if("list_cas_agentpaybill".equals(listKey)) {
				Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
				String  agentAmtFilter = (String)getModel().getValue("agentamtfilter");
				// The agent payment name condition is used only when amount matching is off, or
				// when it is on and agentamtfilter is "entry". Otherwise targetFilter stays null,
				// and only the relateotherflow branches below can supply a condition.
				if (Boolean.FALSE.equals(amtMatch) || (Boolean.TRUE.equals(amtMatch)
						&& "entry".equals(agentAmtFilter))) {
					String[] split = targetNameField.split("#");
					targetFilter = new QFilter(split[0], "=", oppUnit);
				}
			} else {
				targetFilter = new QFilter(targetNameField, "=", oppUnit);
			}
			// 获取交易明细对方账号
			if (!"list_cas_exchangebill".equals(listKey)) {
				if (targetFilter != null) {
					// The return value is not reassigned, so this line relies on or() extending
					// targetFilter in place.
					targetFilter.or(targetNumberField, "=", oppBankNumber);
				}
			}
			// 过滤条件添加对方内部账户
			// 付款单的付款账户
			if (recFlag && "list_cas_paybill".equals(listKey)) {
				QFilter pay = new QFilter("relateotherflow", "=", true);
				QFilter acct = new QFilter("org.name", "=", oppUnit).or("payeracctbank.bankaccountnumber", "=",
						oppBankNumber);
				QFilter payAcctFilter = pay.and(acct);
				targetFilter = targetFilter != null ? targetFilter.or(payAcctFilter) : payAcctFilter;
			} else if (!recFlag && "list_cas_recbill".equals(listKey)) {
				//收款单的收款账户
				QFilter rec = new QFilter("relateotherflow", "=", true);
				QFilter acct = new QFilter("org.name", "=", oppUnit).or("accountbank.bankaccountnumber", "=",
						oppBankNumber);
				QFilter recAcctFilter = rec.and(acct);
				targetFilter = targetFilter != null ? targetFilter.or(recAcctFilter) : recAcctFilter;
			}
			if (targetFilter != null) {
				// Nothing is added when no branch produced a condition.
				qFilter.and(targetFilter);
			}
		}
	}

	/**
	 * 交易明细重新选择时，多选记录的借贷方向、对方户名、对方账号或业务日期不一致则清空多选匹配条件
	 */
	private void filterByTransDetailByMultipleChg() {
		// Uses only the selected rows of the transaction detail list and fetches their amounts,
		// counterparty and business date in one query.
		BillList billList = getControl("list_bei_transdetail_cas");
		if (billList.getSelectedRows().size() > 1) {
			Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
			DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(),
					"id,creditamount,debitamount,oppunit,oppbanknumber,bizdate", new QFilter[] { new QFilter("id", "in", pkValues) });
			List<DynamicObject> creditAmtList = selectRows.stream()
					.filter(r -> r.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
			List<DynamicObject> debitAmtList = selectRows.stream()
					.filter(r -> r.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
			// Key format is oppunit#oppbanknumber#yyyyMMdd. Rows differing only in bizdate day
			// give two keys, so size 2 fails the check below.
			Set<String> groupKey = selectRows.stream().map(r -> r.getString("oppunit") + "#" + r.getString("oppbanknumber")
					+ "#" + DateUtils.formatString(r.getDate("bizdate"), "yyyyMMdd")).collect(Collectors.toSet());
			// Direction is mixed only when at least one row has credit > 0 and another has debit >
			// 0. A row with both amounts zero falls in neither list.
			boolean directDiff = creditAmtList.size() > 0 && debitAmtList.size() > 0;
			if (!directDiff && groupKey.size() <= 1) {
				getModel().setValue("agentamtfilter", "entry");
				getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
						"targetacctprecisematch" });
				// Records that the current multi-selection is consistent enough for matching.
				getView().getPageCache().put("multipleSelectedDetail", "true");
			} else {
				// 取消多选后数据匹配条件置空
				filterMultipleChg();
				getView().getPageCache().remove("multipleSelectedDetail");
			}
		} else {
			// 没有多选记录时，直接恢复默认值
			getModel().setValue("agentamtfilter", "entry");
			getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
					"targetacctprecisematch" });
			getView().getPageCache().remove("multipleSelectedDetail");
		}
	}

	/**
	 * 业务单据重新选择时，只有多选记录的金额方向、对方户名、对方账号和业务日期一致时才保留多选条件
	 */
	private void filterByBizBillByMultipleChg() {
		// 获取业务单据选中多选的业务单据
		Set<String> selectedBizBill = getBizBillSelectedCountMap().keySet();
		// Consistency is checked only when all selected rows come from a single bill list.
		// Selections spanning several lists disable matching in the last branch.
		if (selectedBizBill.size() == 1) {
			String listKey = (String) selectedBizBill.toArray()[0];
			BillList billList = getControl(listKey);
			Object[] pkValues = billList.getSelectedRows().getPrimaryKeyValues();
			if (matchFieldMap.containsKey(listKey) && pkValues.length > 1) {
				List<String> fieldList = matchFieldMap.get(listKey).getLeft();
				String queryField = matchFieldMap.get(listKey).getRight();
				// Assumes filter_org is set; its id forms part of the cache key for the date
				// field.
				Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
				// 获取业务日期
				String dateField = getPageCache().get("date_" + listKey + orgId);
				// 获取业务单据选中的单据的金额和匹配条件字段值
				DynamicObjectCollection selectRows = QueryServiceHelper.query(billList.getEntityId(),
						queryField + "," + dateField, new QFilter[] { new QFilter("id", "in", pkValues) });
				// 付款单单据类型不同时不保留多选条件
				if ("list_cas_paybill".equals(listKey)) {
					// For payment bills, rows must share one billtype. This relies on queryField
					// selecting billtype.
					Set<Object> billTypeSet = selectRows.stream().map(s -> s.get("billtype")).collect(Collectors.toSet());
					if (billTypeSet.size() > 1) {
						filterMultipleChg();
						return;
					}
				}
				// Reuses the amount mapping only for its field names. Each field appears under
				// both a true and a false key, and the set collapses these duplicates.
				Map<Pair<Boolean, String>, String> amtMap = bizBillAmtField(listKey, fieldList.get(0));
				Set<String> amtFieldSet = new HashSet<>(amtMap.size());
				for (Pair<Boolean, String> pair : amtMap.keySet()) {
					amtFieldSet.add(pair.getRight());
				}
				// 是否存在借贷金额不一致，true 存在；false 不存在
				Set<Boolean> directDiffSet = new HashSet<>(4);
				// 判断金额(借/贷)是否都是大于0的情况
				for (String field : amtFieldSet) {
					// For each amount field, every row must be > 0. Example: three rows with 100,
					// 50 and 0 give 2 ≠ 3, so the direction is marked inconsistent. For exchange
					// bills both fields are checked, so either one failing is enough.
					List<DynamicObject> amtList = selectRows.stream().filter(r -> r.getBigDecimal(field).compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
					if (amtList.size() != selectRows.size()) {
						// 存在借贷金额不一致的情况
						directDiffSet.add(true);
					} else {
						// 不存在借贷金额不一致的情况
						directDiffSet.add(false);
					}
				}
				// 判断匹配条件字段值组是否都是相等的情况
				Set<String> groupKey = selectRows.stream().map(r -> {
					// Only the first of a "#"-packed name field is compared. The account part is
					// blank when the list has no account field.
					String payeeName = fieldList.get(1).split("#")[0];
					String oppBankNumber = StringUtils.isNotEmpty(fieldList.get(2)) ? r.getString(fieldList.get(2)) : "";
					String bizDate = DateUtils.formatString(r.getDate(dateField), "yyyyMMdd");
					return r.getString(payeeName) + "#" + oppBankNumber + "#" + bizDate;
				}).collect(Collectors.toSet());
				// groupKey是业务日期、对方户名、对方账号组成的和；说明只有一条记录或者是多条记录是同一业务日期、同一对方、同一账号
				if (!directDiffSet.contains(true) && groupKey.size() <= 1) {
					getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
							"targetacctprecisematch" });
					getView().getPageCache().put("multipleSelectedBizBill", "true");
				} else {
					filterMultipleChg();
					getView().getPageCache().remove("multipleSelectedBizBill");
				}
			} else {
				// A single selected row, or a list without match configuration, simply enables the
				// toggles and clears the flag.
				getView().setEnable(true, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
						"targetacctprecisematch" });
				getView().getPageCache().remove("multipleSelectedBizBill");
			}
		} else if (selectedBizBill.size() > 1) {
			filterMultipleChg();
			getView().getPageCache().remove("multipleSelectedBizBill");
		}
	}

	/**
	 * 清空并禁用匹配条件
	 */
	private void filterMultipleChg() {
		// Nulls and disables the four toggles so that stale conditions cannot apply to an
		// inconsistent selection.
		getModel().setValue("amtprecisematch", null);
		getModel().setValue("agentamtfilter", null);
		getModel().setValue("bizdateprecisematch", null);
		getModel().setValue("targetacctprecisematch", null);
		getView().setEnable(false, new String[] { "amtprecisematch", "agentamtfilter", "bizdateprecisematch",
				"targetacctprecisematch" });
	}

	/**
	 * 按选中的业务单据过滤交易明细
	 */
	private void filterByBizBill() {
		// 获取业务单据选中的数量
		Map<String, Integer> bizBillCnt = getBizBillSelectedCountMap();
		// Total selected rows across all lists; an empty count map yields 0.
		int bizBillSize = bizBillCnt.values().stream().reduce(Integer::sum).orElse(0);
		if (bizBillSize == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请勾选业务单据。", "ManualMatchPlugin_4", "fi-cas-formplugin", new Object[0]));
		} else {
			String multipleSelected = getView().getPageCache().get("multipleSelectedBizBill");
			// Filtering runs for exactly one selected row, or for a multi-selection already
			// flagged consistent. In both cases only the first list key is used.
			if (bizBillSize == 1 || StringUtils.isNotEmpty(multipleSelected)) {
				// 获取选中业务单据类型
				String listKey = (String) bizBillCnt.keySet().toArray()[0];
				filterByBizBillBySelected(listKey);
			}
		}
	}

	/**
	 * Each helper returns null when its toggle is off, and a null drops that condition. The final
	 * filter is (amount1 OR amount2 ...) AND (counterparty OR special) AND bizdate = first row's
	 * date. Any part may be missing.
	 */
	private void filterByBizBillBySelected(String listKey) {
		Pair<List<String>, String> bizBillPair = matchFieldMap.get(listKey);
		List<String> fieldList = bizBillPair.getLeft();
		Map<Pair<Boolean, String>, String> amtMatchMap = amtMatchByBizBill(listKey, fieldList.get(0));
		String dateField = bizDateMatchByBizBill(listKey);
		Map<String, String> targetAcctMap = targetAcctMatchByBizBill(listKey, fieldList.get(1), fieldList.get(2));
		// 获取业务单据选择的行单据数据
		DynamicObjectCollection bizBillList = getBizBillSelectedData(listKey, dateField);
		QFilter qFilter = null;
		List<QFilter> amtFilterList = null;
		if (amtMatchMap != null && !bizBillList.isEmpty()) {
			amtFilterList = new ArrayList<>(amtMatchMap.size());
			Object[] pkValues = null;
			Object[] entryPkValues = null;
			ListSelectedRowCollection selectedRows = ((BillList) getControl(listKey)).getSelectedRows();
			// For transfer up and down bills, primary and entry keys are kept to detect a
			// header-only selection.
			if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
				pkValues = selectedRows.getPrimaryKeyValues();
				entryPkValues = selectedRows.getEntryPrimaryKeyValues();
			}
			for (Map.Entry<Pair<Boolean, String>, String> entry : amtMatchMap.entrySet()) {
				String bizField = entry.getKey().getRight();
				BigDecimal amt = null;
				// Agent payment entry amounts are summed only over rows whose isencryption is
				// false. If every row is encrypted, this amount condition is skipped.
				if ("list_cas_agentpaybill".equals(listKey)) {
					//委托付款单金额汇总
					if (bizField.startsWith("entry")) {
						// 过滤出加密为false的数据，再进行金额累加
						List<DynamicObject> noEncrypt = bizBillList.stream()
								.filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
						if (noEncrypt.isEmpty()) {
							continue;
						}
						amt = noEncrypt.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add)
								.orElse(BigDecimal.ZERO);
					} else {
						//主表字段金额重复，使用gropBy 不重复取一条数据
						Map<Long, List<DynamicObject>> idAgentBillMap = bizBillList.stream()
								.collect(Collectors.groupingBy(b -> b.getLong("id")));
						// Header amounts repeat on every entry row, so rows are grouped by bill id
						// and one row per bill is summed. Example: one bill with three rows and a
						// header amount of 300 gives 300, not 900.
						amt = idAgentBillMap.values().stream().map(b -> b.get(0).getBigDecimal(bizField))
								.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
					}
				} else {
					//上划/下拨单只选择主表且对应多条记录时，跳过金额过滤条件
					if (("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey))
							&& (pkValues != null && pkValues.length == 1 && entryPkValues != null && entryPkValues[0] == null) && bizBillList.size() > 1) {
						// A header-only transfer bill selection that expands to several rows has
						// no amount condition for this field.
						continue;
					}
					// 获取金额字段的金额
					amt = bizBillList.stream().map(b -> b.getBigDecimal(bizField)).reduce(BigDecimal::add)
							.orElse(BigDecimal.ZERO);
				}
				// 左侧为true时取正数金额，否则取负数金额
				BigDecimal amtValue = entry.getKey().getLeft() ? amt : BigDecimal.ZERO.subtract(amt);
				String detailField = entry.getValue();
				// A true key compares the sum, a false key compares its negation. Example: a
				// payment bill summing 100 matches debitamount = 100 or creditamount = -100.
				QFilter amtFilter = new QFilter(detailField, "=", amtValue);
				// 金额字段间用or连接
				amtFilterList.add(amtFilter);
			}
		}
		List<QFilter> targetFilterList = null;
		if (targetAcctMap != null && !bizBillList.isEmpty()) {
			targetFilterList = new ArrayList<>(targetAcctMap.size());
			for (Map.Entry<String, String> entry : targetAcctMap.entrySet()) {
				String bizBillField = entry.getKey();
				DynamicObject bizBillData = null;
				// 委托付款单使用子录单据的对方单位和对方账号
				if ("list_cas_agentpaybill".equals(listKey) && bizBillField.startsWith("entry")) {
					// 过滤出加密为false的数据
					List<DynamicObject> noEncrypt = bizBillList.stream()
							.filter(b -> !b.getBoolean("isencryption")).collect(Collectors.toList());
					if (noEncrypt.isEmpty()) {
						continue;
					}
					bizBillData = noEncrypt.get(0);
				} else {
					bizBillData = bizBillList.get(0);
				}
				// Counterparty values are read from the first row, or from the first non-encrypted
				// row for agent entries. Multi-selections were earlier required to share them.
				String bizValue = bizBillData.getString(bizBillField);
				String detailField = entry.getValue();
				QFilter targetFilter = new QFilter(detailField, "=", bizValue);
				// 对方单位/账号间的过滤条件使用or连接
				targetFilterList.add(targetFilter);
			}
		}
		// 金额、对方单位/账号字段过滤条件做合并
		if (amtFilterList != null && !amtFilterList.isEmpty()) {
			for (QFilter filter : amtFilterList) {
				// Amount alternatives are OR-ed together, because a transaction matches on either
				// direction.
				qFilter = qFilter == null ? filter : qFilter.or(filter);
			}
		}
		// 对方单位/账号匹配时，同时获取记录关联关系的特殊单据数据
		if (targetFilterList != null && !targetFilterList.isEmpty()) {
			QFilter targetFilter = null;
			for (QFilter filter : targetFilterList) {
				targetFilter = targetFilter == null ? filter : targetFilter.or(filter);
			}
			// 根据业务单据获取直接关联的Qfilter
			QFilter specialFilter = getSpecialByBizBill(listKey, bizBillList);
			// Detail rows tied to relateotherflow bills are accepted as another counterparty
			// alternative.
			if (specialFilter != null) {
				targetFilter = targetFilter == null ? specialFilter : targetFilter.or(specialFilter);
			}
			// Counterparty conditions are AND-ed onto the amount conditions, or stand alone when
			// amount matching is off.
			qFilter = qFilter == null ? targetFilter : qFilter.and(targetFilter);
		}
		if (dateField != null && !bizBillList.isEmpty()) {
			// Business dates must be equal to the first selected row's date.
			QFilter dateFilter = new QFilter("bizdate", "=", bizBillList.get(0).getDate(dateField));
			qFilter = qFilter == null ? dateFilter : qFilter.and(dateFilter);
		}
		// Passes a null filter when no toggle contributed a condition.
		queryBillListByQFilter("list_bei_transdetail_cas", qFilter, null);
	}

	/**
	 * 根据业务单据金额匹配条件的匹配
	 * Pair<>:左侧，匹配字段的借贷方向;右侧，业务单据的匹配字段
	 * @return key: Pair<>, value:流水金额字段
	 */
	private Map<Pair<Boolean, String>, String> amtMatchByBizBill(String listKey, String amtField) {
		// Returns null when amount matching is off, so no amount condition is built.
		Boolean amtMatch = (Boolean) getModel().getValue("amtprecisematch");
		Map<Pair<Boolean, String>, String> result = null;
		if (amtMatch) {
			result = bizBillAmtField(listKey, amtField);
		}
		return result;
	}

	/**
	 * 各业务单据匹配金额字段
	 * @return key: Pair<是否取正数金额, 业务单据金额字段>, value: 流水金额字段
	 */
	public Map<Pair<Boolean, String>, String> bizBillAmtField(String listKey, String amtField) {
		// Maps each bill amount field, paired with a sign flag, to the transaction column it is
		// compared against. Example: for a receipt bill payFlag is false, so (true, f) →
		// creditamount and (false, f) → debitamount, and a receipt of 100 matches credit 100 or
		// debit -100.
		String RecStr = "creditamount";
		String payStr = "debitamount";
		boolean payFlag = true;
		String field = null;
		// key:Pair<>, value:流水金额字段
		Map<Pair<Boolean, String>, String> result = new HashMap<>(8);
		// 单据上的交易金额字段
		if ("list_cas_recbill".equals(listKey)) {
			field = amtField.split("#")[0];
			payFlag = false;
		} else if ("list_cas_paybill".equals(listKey)) {
			field = amtField.split("#")[1];
		} else if ("list_ifm_transhandlebill".equals(listKey)) {
			field = amtField;
		} else if ("list_cas_agentpaybill".equals(listKey)) {
			BillList billList = getControl(listKey);
			Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
			// 委托付款单有子录，选择子录金额进行比对，没有选择子录，比对主表金额
			if (entryPkValues.length == 0 || entryPkValues[0] == null) {
				field = amtField.split("#")[1];
			} else {
				field = amtField.split("#")[0];
			}
		} else if ("list_fca_transupbill".equals(listKey)) {
			field = amtField.split("#")[0];
			payFlag = false;
		} else if ("list_fca_transdownbill".equals(listKey)) {
			field = amtField.split("#")[0];
		}

		// 汇兑单两组字段都要匹配
		if ("list_cas_exchangebill".equals(listKey)) {
			// Exchange bills map both amount fields to both columns with opposite signs, giving
			// four alternatives.
			String[] split = amtField.split("#");
			result.put(Pair.of(true, split[0]), RecStr);
			result.put(Pair.of(false, split[0]), payStr);
			result.put(Pair.of(true, split[1]), payStr);
			result.put(Pair.of(false, split[1]), RecStr);
		} else {
			if (payFlag) {
				result.put(Pair.of(false, field), RecStr);
				result.put(Pair.of(true, field), payStr);
			} else {
				result.put(Pair.of(true, field), RecStr);
				result.put(Pair.of(false, field), payStr);
			}
		}
		return result;
	}

	/**
	 * 根据业务单据日期匹配条件的匹配
	 * @return String:业务单据日期字段
	 */
	private String bizDateMatchByBizBill(String listKey) {
		// Returns the cached date field name. The result is null when date matching is off or the
		// cache lacks the entry.
		Boolean bizDateMatch = (Boolean) getModel().getValue("bizdateprecisematch");
		if (bizDateMatch) {
			Long orgId = ((DynamicObject) getModel().getValue("filter_org")).getLong("id");
			String bizDatePro = "date_" + listKey + orgId;
			return getPageCache().get(bizDatePro);
		}
		return null;
	}

	/**
	 * 根据业务单据对方匹配条件的匹配
	 * @return Map<String, String>:key:单据上的匹配字段, value:流水上的匹配字段
	 */
	private Map<String, String> targetAcctMatchByBizBill(String listKey, String targetNameField,
			String targetNumberField) {
		Boolean targetAcctMatch = (Boolean) getModel().getValue("targetacctprecisematch");
		Map<String, String> result = null;
		// Keys are bill fields and values are detail fields, both oppunit and oppbanknumber. Map
		// order does not matter, because every entry is later OR-ed.
		if (targetAcctMatch) {
			String oppUnit = "oppunit";
			String oppBankNumber = "oppbanknumber";
			result = new HashMap<>(4);
			if ("list_cas_paybill".equals(listKey) || "list_ifm_transhandlebill".equals(listKey)) {
				String[] split = targetNameField.split("#");
				result.put(split[0], oppUnit);
				result.put(split[1], oppUnit);
				result.put(targetNumberField, oppBankNumber);
			} else if ("list_cas_agentpaybill".equals(listKey)) {
				// 只能选择子录，才有对方单位对方账号
				BillList billList = getControl(listKey);
				Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
				// Agent bills carry a counterparty only on entry rows, so a header-only selection
				// leaves the map empty.
				if (entryPkValues.length > 0 && entryPkValues[0] != null) {
					String[] split = targetNameField.split("#");
					result.put(split[0], oppUnit);
					result.put(targetNumberField, oppBankNumber);
				}
			} else {
				// 单据上：帐户名称、帐号；交易明细：对方户名、对方账号
				result.put(targetNameField, oppUnit);
				// The account number condition is added only when the list defines an account
				// field.
				if (StringUtils.isNotEmpty(targetNumberField)) {
					result.put(targetNumberField, oppBankNumber);
				}
			}
		}
		return result;
	}

	/**
	 * 获取记录关联关系的特殊单据数据
	 * @param listKey 选择的单据
	 * @param bizBillList 选择的单据记录
	 * @return 过滤器
	 */
	private QFilter getSpecialByBizBill(String listKey, DynamicObjectCollection bizBillList) {
		// For payment and receipt bills, collects the org names and internal account numbers of
		// rows flagged relateotherflow. It matches details whose oppunit is among those names or
		// whose oppbanknumber is among those numbers. It returns null when no such row exists or
		// for any other list.
		QFilter qFilter = null;
		String oppUnit = "oppunit";
		String oppBankNumber = "oppbanknumber";

		if ("list_cas_paybill".equals(listKey)) {
			// 付款单的需要单独处理，（关联其他流程=true，对方单位/账号=行上内部账户=付款方账号）
			List<DynamicObject> relateOtherFlow = bizBillList.stream()
					.filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
			if (!relateOtherFlow.isEmpty()) {
				Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
				Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("payeracctbank.bankaccountnumber"))
						.collect(Collectors.toSet());
				qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
			}
		}
		if ("list_cas_recbill".equals(listKey)) {
			// 收款单的需要单独处理，（关联其他流程=true，对方单位/账号=行上内部账户=收款方账号）
			List<DynamicObject> relateOtherFlow = bizBillList.stream()
					.filter(b -> b.getBoolean("relateotherflow")).collect(Collectors.toList());
			if (!relateOtherFlow.isEmpty()) {
				Set<Object> orgName = relateOtherFlow.stream().map(r -> r.getString("org.name")).collect(Collectors.toSet());
				Set<Object> bankAcctNumber = relateOtherFlow.stream().map(r -> r.getString("accountbank.bankaccountnumber"))
						.collect(Collectors.toSet());
				qFilter = new QFilter(oppUnit, "in", orgName).or(oppBankNumber, "in", bankAcctNumber);
			}
		}
		return qFilter;
	}

	/**
	 * 清空所有业务单据列表的数据
	 */
	private void queryNoDataList() {
		// Applies an id = 0 condition to each bill list and refreshes it, so every list reloads
		// under that condition.
		for (String listKey : billListFieldMap.keySet()) {
			QFilter qFilter = new QFilter("id", "=", 0);
			BillList billList = getControl(listKey);
			billList.setFilter(qFilter);
			billList.refresh();
		}
	}
    /**
     * Refreshes only the current tab's bill list and leaves the transaction detail list as it is.
     */
    private void queryBizBillList() {

        String tabKey = getPageCache().get("currTabName");
        // When no tab has been recorded in the page cache yet, the pay bill tab is assumed.
        tabKey = EmptyUtil.isEmpty(tabKey)?"tab_cas_paybill":tabKey;

        String billListKey = TAB_BILLLIST_MAP.get(tabKey);
        //单据列表刷新过滤条件
        queryBillListByQFilter(billListKey,null,null);

    }

    /**
     * 加载流水列表和业务单据列表，根据条件过滤
     */
    private void queryBillList() {

        String tabKey = getPageCache().get("currTabName");
        tabKey = EmptyUtil.isEmpty(tabKey)?"tab_cas_paybill":tabKey;

        // The bill list is filtered before the transaction list, so any enable date cached while
        // building the bill filter is already there when the transaction filter reads it.
        String billListKey = TAB_BILLLIST_MAP.get(tabKey);
        //单据列表刷新过滤条件
        queryBillListByQFilter(billListKey,null,null);

        //流水列表刷新过滤条件
        queryBillListByQFilter("list_bei_transdetail_cas",null,null);
    }

    private void queryBillListByQFilter(String listKey,QFilter rangeQFilter,QFilter filterRange) {
        // Without an organization nothing is filtered or refreshed, because the filter builder
        // reads the organization id and uses it in every cache key.
        if (EmptyUtil.isEmpty(getModel().getValue("filter_org"))){
            return;
        }

        QFilter qFilter = getBillListQFilter(listKey,rangeQFilter,filterRange);
        BillList billList = (BillList)(Object)this.getControl(listKey);
        billList.setFilter(qFilter);
        //代付单使用自定义数据提供者
        if ("list_cas_agentpaybill".equals(listKey)
                && !(billList.getListModel().getProvider() instanceof ManualMatchAgentProvider)){
            // The instanceof check installs ManualMatchAgentProvider once and keeps it, rather
            // than replacing it on every refresh.
            billList.getListModel().setProvider(new ManualMatchAgentProvider());
        }
        billList.refresh();
    }
    /**
     * 获取过滤条件
     */
    private QFilter getBillListQFilter(String listKey,QFilter rangeQFilter,QFilter filterRange) {

        Object filterOrg = getModel().getValue("filter_org");
        // Precondition: filter_org is non-empty, which the caller has already checked.
        Long orgId = ((DynamicObject)filterOrg).getLong("id");

        // Each row of the multi-select account and currency collections holds its base data under
        // fbasedataid. An empty selection gives an empty set for the "in" conditions below.
        Set<DynamicObject> acctBankSet = ((DynamicObjectCollection)getModel().getValue("filter_accountbank")).stream()
                .map(a -> (DynamicObject)a.get("fbasedataid")).collect(Collectors.toSet());

        Set<Long> acctBankIdSet = acctBankSet.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
        Set<Long> currencyIdSet = ((DynamicObjectCollection)getModel().getValue("filter_currency")).stream()
                .map(a -> ((DynamicObject)a.get("fbasedataid")).getLong("id")).collect(Collectors.toSet());

        Date bizStartDate = (Date)getModel().getValue("bizstartdate");//业务日期开始
        Date bizEndDate = (Date)getModel().getValue("bizenddate");//业务日期结束

        // Positions used below: index 1 is the account field, index 2 the currency field and index
        // 3 the default date field.
        List<String> filterField = billListFieldMap.get(listKey);

        QFilter qFilter = null;
        if ("list_bei_transdetail_cas".equals(listKey)){
            // Transaction details must match the selected accounts and currencies and have a claim
            // notice bill number equal to a single space. A receredtype of 1, 3 or 4 excludes
            // them.
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            qFilter.and("claimnoticebillno", "=", " ");//认领通知单号为空
            qFilter.and("receredtype","not in",Arrays.asList("1","3","4"));//排除认领状态为1、3、4的流水
        }else if ("list_cas_exchangebill".equals(listKey)){
            // An exchange bill must have matchflag 0 or 2 and must also qualify on its sell side
            // or its buy side, where each side needs its account, currency and side flag to match.
            // Example: a bill whose selling account is selected but whose sellmatchflag is 1
            // passes only through its buy side.
            qFilter = new QFilter("matchflag", "in", Arrays.asList("0", "2"));

            QFilter sellCurrency = new QFilter("sellingcurrency", "in", currencyIdSet);

            QFilter sellAccount = new QFilter("sellingaccount", "in", acctBankIdSet);
            QFilter sellMatchFlag = new QFilter("sellmatchflag", "in", Arrays.asList("0", "2"));
            QFilter sellFilter = sellAccount.and(sellCurrency).and(sellMatchFlag);

            QFilter buyAccount = new QFilter("buyingaccount", "in", acctBankIdSet);
            QFilter buyCurrency = new QFilter("buyingcurrency", "in", currencyIdSet);
            QFilter buyMatchFlag = new QFilter("buymatchflag", "in", Arrays.asList("0", "2"));
            QFilter buyFilter = buyAccount.and(buyCurrency).and(buyMatchFlag);
            QFilter exchange = sellFilter.or(buyFilter);

            qFilter.and(exchange);

        }else{
            qFilter = new QFilter(filterField.get(1), "in", acctBankIdSet);

            if ("list_cas_paybill".equals(listKey)){
                Set<String> acctBankNumSet = acctBankSet.stream().map(a -> a.getString("bankaccountnumber")).collect(Collectors.toSet());
                // A pay bill also passes the account condition when its payee bank number is one
                // of the selected accounts' numbers and relateotherflow is true. This alternative
                // is joined with or before the remaining and conditions are added.
                qFilter.or(new QFilter("payeebanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));//付款银行账号|对方单位银行账号在筛选范围的单据
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
                qFilter.and("iswaitsche","=",false);//排除等待调度的单据
            } else if("list_cas_recbill".equals(listKey)){
                Set<String> acctBankNumSet = acctBankSet.stream().map(a -> a.getString("bankaccountnumber")).collect(Collectors.toSet());
                qFilter.or(new QFilter("payeracctbanknum", "in", acctBankNumSet).and("relateotherflow", "=", true));//收款银行账号|对方单位银行账号在筛选范围的单据
                qFilter.and(new QFilter("isfromwriteoff", "=", "0"));
            }
            qFilter.and(filterField.get(2), "in", currencyIdSet);
            qFilter.and("matchflag", "in", Arrays.asList("0", "2"));

            //代付单按分录匹配时过滤分录匹配状态和付款状态
            if ("list_cas_agentpaybill".equals(listKey)) {
                String headSelected = getPageCache().get("agent_selected_type");
                // Entry-level matching is on only when the cached value is exactly "false". It
                // then also restricts the entry match flag and the entry pay status. A missing
                // value or any other value keeps the header conditions only.
                if ("false".equals(headSelected)) {
                    qFilter.and("entry.entrymatchflag","in", Arrays.asList("0", "2"));
                    qFilter.and("entry.paystatus","in", ManualMatchModel.AGENT_ENTRY_PAY_PAYSTATUS);
                }
            } else if ("list_fca_transupbill".equals(listKey) || "list_fca_transdownbill".equals(listKey)) {
                qFilter.and("billstatus", "in", ManualMatchModel.FCA_TRANS_BILL_STATUS);
                qFilter.and("entrys.state", "=", "normal");
                qFilter.and("entrys.paystatus", "in", ManualMatchModel.FCA_TRANS_ENTRY_PAYSTATUS);
                qFilter.and("entrys.entrymatchflag", "in",Arrays.asList("0", "2"));
            } else if("list_ifm_transhandlebill".equals(listKey)){
                qFilter.and("paidstatus", "in", ManualMatchModel.IFM_TRANSHANDL_PAYSTATUS);
            }
        }

        // This call may add a range filter to qFilter. It returns the field that the business date
        // bounds below are applied to.
        String dateField = this.getDateFieldAndRangeFilter(listKey, qFilter ,orgId ,filterField.get(3));

        // Either bound may be null, so a date range can be open on one side.
        if (bizStartDate != null || bizEndDate != null) {
            if (bizStartDate != null) {
                qFilter.and(dateField, ">=", bizStartDate);
            }
            if (bizEndDate != null) {
                qFilter.and(dateField, "<=", bizEndDate);
            }
        }
        if (rangeQFilter!=null){
            qFilter.and(rangeQFilter);
        }
        if (filterRange!=null){
            // filterRange is joined with or, so rows that match it pass even when they fail every
            // condition above.
            qFilter.or(filterRange);
        }
        return qFilter;
    }

    /**
     * 获取单据日期字段，并追加范围过滤条件
     */
    private String getDateFieldAndRangeFilter(String listKey , QFilter qFilter , Long orgId , String defaultDateField){

        String dateField;

        // Drops the "list_" prefix, e.g. "list_cas_paybill" becomes "cas_paybill", which is passed
        // to the helper.
        String entryName =  listKey.substring(5);//分录

        // The enable date cache is kept per organization and shared by every bill list and the
        // transaction list.
        String enableDateCacheKey = "date_list_bei_transdetail_cas_"+orgId;
        if(matchFieldMap.containsKey(listKey)){
            //缓存范围条件
            QFilter rangeQFilter = null;
            String rangeQFilterKey = "range_qfilter_"+listKey + orgId;
            String dateFieldKey = "date_"+listKey+orgId;
            String bizBillDateField = getPageCache().get(dateFieldKey);
            // No cached date field means this list has not been resolved for this organization
            // yet. The helper is then called once, and its results are cached for later calls. If
            // the helper returns no range filter, nothing is cached and later calls add no range.
            if(StringUtils.isEmpty(bizBillDateField)){
                String headSelected = getPageCache().get("agent_selected_type");
                // Boolean.valueOf gives false for null or for any value other than "true",
                // ignoring case.
                Boolean headMatch = Boolean.valueOf(headSelected);
                MatchRangeInfo rangeInfo = ManualMatchHelper.getBizBillQFilter(orgId,entryName,headMatch);
                String field = rangeInfo.getDateField();
                dateField = field==null ? defaultDateField:field;
                //缓存时间字段
                getPageCache().put(dateFieldKey,dateField);
                rangeQFilter = rangeInfo.getRangeQFilter();
                if(rangeQFilter!=null){
                    //缓存范围字段
                    getPageCache().put(rangeQFilterKey,rangeQFilter.toSerializedString());
                }
                // Only a list whose helper supplies its own date field records an enable date. The
                // value is appended to a comma-separated string, and "null" is written when there
                // is none. Example: a cached "A" becomes "A,B". Because this branch runs only
                // while the date field is uncached, each list appends at most once per
                // organization.
                if(field !=null){
                    String enableDateCache =getPageCache().get(enableDateCacheKey);
                    Date enableDate = rangeInfo.getEnableDate();
                    String enableDateStr = enableDate != null ? DateUtils.formatString(enableDate,"yyyy-MM-dd HH:mm:ss"):"null";
                    String dateStr = StringUtils.isNotEmpty(enableDateCache) ? enableDateCache + "," + enableDateStr : enableDateStr;
                    //缓存分录启用日期
                    getPageCache().put(enableDateCacheKey,dateStr);
                }

            }else{
                dateField = bizBillDateField;
                String rangeFilterStr = getPageCache().get(rangeQFilterKey);
                if(StringUtils.isNotEmpty(rangeFilterStr)) {
                    rangeQFilter = QFilter.fromSerializedString(rangeFilterStr);
                }
            }
            if(rangeQFilter!=null){
                qFilter.and(rangeQFilter);
            }
        }else{
            dateField = defaultDateField;
            String enableDateStr = getPageCache().get(enableDateCacheKey);
            if(StringUtils.isNotEmpty(enableDateStr)){
                Set<String> enableDateStrSet = Stream.of(enableDateStr.split(",")).collect(Collectors.toSet());
                // If any list recorded "null", the transaction list gets no lower bound. Otherwise
                // the earliest enable date becomes its lower bound, and duplicates collapse in the
                // set.
                if(!enableDateStr.contains("null")){
                    Set<Date> enableDateSet = enableDateStrSet.stream().map(d -> DateUtils.stringToDate(d,"yyyy-MM-dd HH:mm:ss")).collect(Collectors.toSet());
                    Date minEnableDate = Collections.min(enableDateSet);
                    qFilter.and(dateField,">=",minEnableDate);
                }
            }
        }
        return dateField;
    }

    private void clearAllBizBillSelected() {
        // Walks every bill list known to matchFieldMap, including lists that may have no tab
        // control.
        for (String listKey : matchFieldMap.keySet()) {
            this.clearBizBillSelected(listKey);
        }
    }
    /**
     * 匹配或取消匹配后，清空单据列表选择行列表
     */
    private void clearBizBillSelected(String listKey) {
        BillList listBizBill = (BillList)(Object)this.getControl(listKey);
        listBizBill.clearSelection();

        // Resetting the badge also drops the cached selection sums for that list.
        setBizBillTabCnt(listKey);
    }

    /**
     * 重置页签角标计数并清空选择行合计
     */
    private void setBizBillTabCnt(String listKey){
        // Derives the tab key from the list key, e.g. "list_cas_paybill" becomes
        // "tab_cas_paybill". Every occurrence of "list_" is replaced.
        String billTabName = listKey.replace("list_","tab_");
        TabPage tabPage = (TabPage)(Object)this.getControl(billTabName);
        //tabPage可能为空
        if(null != tabPage){
            BadgeInfo badgeInfo = new BadgeInfo();
            badgeInfo.setShowZero(false);
            badgeInfo.setCount(0);
            tabPage.setBadgeInfo(badgeInfo);

            //清空选择行合计
            getPageCache().remove("sumamtpay_"+listKey);
            getPageCache().remove("sumamtrec_"+listKey);
            getPageCache().remove("sumcnyrec_"+listKey);
            getPageCache().remove("sumcnypay_"+listKey);
        }

    }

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



   /**
    * Runs the difference-match rules in order: the selection check, then the mixed-direction
    * requirement, then the dialog for bills carrying both directions, then net-total equality.
    */
   private boolean differMatch(AbstractOperate operate) {
      ManualMatchCheck selectCheck = selectValidate();
      if (selectCheck.isCheckFail()) {
         return true;
      }

      Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
      ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
      // The cast requires the detail list's primary keys to be Long values.
      List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());

      DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,currency,creditamount,debitamount,bankcheckflag,bizdate",
         new QFilter[] {new QFilter("id", "in", transDetailIdList)});

      // 是否存在收款流水以及付款流水标志
      int creditNotNullCnt = 0;
      int debitNotNullCnt = 0;
      BigDecimal creditAmtSum = BigDecimal.ZERO;
      BigDecimal debitAmtSum = BigDecimal.ZERO;
      // A single detail may count on both sides if it has both a credit and a debit amount that
      // EmptyUtil.isNoEmpty accepts; for example, details with credit 100 and debit 30 give
      // creditAmtSum 100, debitAmtSum 30 and both counters at 1.
      for (DynamicObject transDetail : transDetails) {
         BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
         BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
         if (EmptyUtil.isNoEmpty(creditAmount)) {
            creditAmtSum = creditAmtSum.add(creditAmount);
            creditNotNullCnt++;
         }
         if (EmptyUtil.isNoEmpty(debitAmount)) {
            debitAmtSum = debitAmtSum.add(debitAmount);
            debitNotNullCnt++;
         }
      }
      // True only when at least one credit and at least one debit amount were found among the
      // selected details.
      boolean transDetailSameExsit = creditNotNullCnt > 0 && debitNotNullCnt > 0;

      // 是否存在业务单据未匹配收款金额以及未匹配付款金额标志
      int recUnMatchAmtCnt = 0;
      int payUnMatchAmtCnt = 0;
      BigDecimal recUnMatchAmtSum = BigDecimal.ZERO;
      BigDecimal payUnMatchAmtSum = BigDecimal.ZERO;
      boolean isExsitRecAndPayAmt = false;
      Map<String, DynamicObjectCollection> allSelectBills = new HashMap<>(bizBillIdMap.size());
      for (String bizBillListKey : bizBillIdMap.keySet()) {
         DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
         // The unmatched-amount field is the same for receipt and payment, and the helper
         // separates the two directions by its boolean argument.
         String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);

         BillList bizBillList = this.getControl(bizBillListKey);
         ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
         Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
         // Only the first selected row is checked to decide whether entry rows, rather than whole
         // bills, were selected.
         boolean entrySelected = entryPKValues[0] == null ? false : true;
         Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
         Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);

         // The counts include only non-empty amounts, but the sums add every value, so zero
         // amounts change neither total.
         int recUnMatchAmtSize = (int) recUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
         recUnMatchAmtCnt += recUnMatchAmtSize;
         recUnMatchAmtSum = recUnMatchAmtSum.add(recUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
         int payUnMatchAmtSize = (int) payUnMatchAmtMap.values().stream().filter(EmptyUtil::isNoEmpty).count();
         payUnMatchAmtCnt += payUnMatchAmtSize;
         payUnMatchAmtSum = payUnMatchAmtSum.add(payUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO));

         // Zero amounts are dropped on both sides, so a bill key reaches the intersection below
         // only when both its receipt and payment amounts are nonzero; for example, bill A with
         // receipt 50 and payment 20 makes exsitRecAndPayAmt 1.
         Map<String, BigDecimal> recFiltedData =
            recUnMatchAmtMap.entrySet().stream().filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toMap(
               e -> e.getKey(), e -> e.getValue()));
         Map<String, BigDecimal> payFiltedData =
            payUnMatchAmtMap.entrySet().stream().filter(entry -> entry.getValue().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toMap(
               e -> e.getKey(), e -> e.getValue()));

         long exsitRecAndPayAmt = recFiltedData.keySet().stream().filter(v -> payFiltedData.containsKey(v)).count();
         // Once any list has a bill with both directions, the flag stays true for all later lists.
         isExsitRecAndPayAmt = isExsitRecAndPayAmt == false ? exsitRecAndPayAmt > 0 : true;
         allSelectBills.put(bizBillListKey, bizBills);
      }
      boolean bizBillSameExsit = recUnMatchAmtCnt > 0 && payUnMatchAmtCnt > 0;

      // 1、交易明细不同时含有收款以及付款流水、业务单据也不同时含有未匹配收款金额以及未匹配付款金额时，不允许差额匹配
      if (!transDetailSameExsit && !bizBillSameExsit) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。差额匹配时，请保证所选交易明细同时存在收款流水以及付款流水 或保证 业务单据中同时存在未匹配收款金额以及未匹配付款金额。",
               "ManualMatchPlugin_35", "fi-cas-formplugin"));
         return true;
      }

      // 2、存在相同收款与付款金额的业务单据，弹窗处理
      if (isExsitRecAndPayAmt) {
         // The agent-payment list is read whether or not it was among the selected lists; the
         // length check keeps an empty selection from being read at index 0.
         BillList billList = this.getControl("list_cas_agentpaybill");
         Object[] entryPkValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
         boolean agentEntrySelected = entryPkValues.length > 0 && entryPkValues[0] != null;

         FormShowParameter fsp = new FormShowParameter();
         fsp.setFormId("cas_differmatch");
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         // Details and bills are passed to the dialog serialized to Base64, and the rest of the
         // match is left to the differMatchConfirm close callback, so false is returned without
         // further checks.
         fsp.setCustomParam("transdetails", SerializationUtils.serializeToBase64(transDetails));
         fsp.setCustomParam("bizBills", SerializationUtils.serializeToBase64(allSelectBills));
         boolean autoConfirm = (boolean) getModel().getValue("matchautoconfirm");
         fsp.setCustomParam("autoConfirm", autoConfirm);
         fsp.setCustomParam("agentEntrySelected", agentEntrySelected);
         CloseCallBack callBack = new CloseCallBack(this, "differMatchConfirm");
         fsp.setCloseCallBack(callBack);
         getView().showForm(fsp);
         return false;
      }

      // 3、交易明细收款金额合计-付款金额合计须等于业务单据未匹配收款金额合计-未匹配付款金额合计
      if (creditAmtSum.subtract(debitAmtSum).compareTo(recUnMatchAmtSum.subtract(payUnMatchAmtSum)) != 0) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。所选数据不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。",
               "ManualMatchPlugin_36", "fi-cas-formplugin"));
         return true;
      }
      // 满足上述条件，执行差额确认流程。
      differAmtConfirmToAcct(transDetails, allSelectBills, operate);
      return false;
   }


   /**
    * matchValidate yields one check result per selected bill list; a failure in any of them stops
    * the match.
    */
   private boolean routineMatch(AbstractOperate operate) {
      List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
      if (checkInfoList.stream().anyMatch(ManualMatchCheck::isCheckFail)) {
         return true;
      }
      // All results carry the same detail total, so the first one is used.
      BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();
      List<Map<String, BigDecimal>> idToUnMatchAmtList = checkInfoList.stream().map(ManualMatchCheck::getIdToUnMatchAmtMap).collect(Collectors.toList());
      BigDecimal unMatchBizAmtSum = BigDecimal.ZERO;
      // Unmatched amounts from every list are summed, keeping their signs.
      for (Map<String, BigDecimal> idToUnMatchAmtMap : idToUnMatchAmtList) {
         for (Map.Entry<String, BigDecimal> entry : idToUnMatchAmtMap.entrySet()) {
            unMatchBizAmtSum = unMatchBizAmtSum.add(entry.getValue());
         }
      }

      // 1、 校验与选中交易明细正负方向是否一致
      // 否，提示：匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负方向一致。
      if (transDetailAmtSum.compareTo(BigDecimal.ZERO) > 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) < 0
         || transDetailAmtSum.compareTo(BigDecimal.ZERO) < 0 && unMatchBizAmtSum.compareTo(BigDecimal.ZERO) > 0) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。常规匹配时，请保证所选单据未匹配金额合计与所选交易明细金额合计正负数方向一致。\r\n"
                  + "示例：如果选择收款流水金额合计为正数，那么所选业务单据未匹配收款金额合计也必须是正数。",
               "ManualMatchPlugin_39", "fi-cas-formplugin"));
         return true;
      }

      // 2、跨单据匹配时，所选业务单据未匹配金额合计绝对值须等于所选交易明细金额合计绝对值
      double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
      double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());
      // With bills from more than one list, the totals must be equal; for example, details 300
      // against bills 200 plus 150 from two lists is rejected here rather than allocated.
      if (checkInfoList.size() > 1 && unMatchBizAmtSumAbs != transDetailAmtSumAbs) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。跨单据匹配时，请保证一次性全额匹配完毕，不支持部分匹配。",
               "ManualMatchPlugin_42", "fi-cas-formplugin"));
         return true;
      }

      // 3、if 所选业务单据未匹配合计金额绝对值＜交易明细金额合计绝对值
      // 是，提示：匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。
      if (unMatchBizAmtSumAbs < transDetailAmtSumAbs) {
         this.getView().showErrorNotification(
            ResManager.loadKDString("匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于交易明细金额合计绝对值。",
               "ManualMatchPlugin_11", "fi-cas-formplugin"));
         return true;
      }
      // else if 所选业务单据未匹配合计金额绝对值>交易明细金额合计绝对值
      String bizBillListKey = checkInfoList.get(0).getBizBillListKey();
      boolean recFlag = checkInfoList.get(0).isRecFlag();
      DynamicObjectCollection transDetails = checkInfoList.get(0).getTransDetails();
      if (unMatchBizAmtSumAbs > transDetailAmtSumAbs) {
         // 是，弹窗执行金额分配
         FormShowParameter fsp = new FormShowParameter();
         // The allocation dialog receives the direction, the detail IDs, the bill IDs and the list
         // key; matching continues in the partAmtAllotConfirm close callback.
         fsp.setFormId("cas_partamtallotconfirm");
         fsp.getOpenStyle().setShowType(ShowType.Modal);
         // 交易类型对应业务单据类型
         fsp.setCustomParam("transDetailType", recFlag);
         // 交易明细id
         Set<Long> transDetailIdSet = transDetails.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
         fsp.setCustomParam("transDetailId", transDetailIdSet);
         // 业务单据id
         Set<String> bizBillIdSet = checkInfoList.get(0).getIdToUnMatchAmtMap().keySet();
         fsp.setCustomParam("bizBillId", bizBillIdSet);
         // 列表
         fsp.setCustomParam("bizBillKey", bizBillListKey);
         CloseCallBack callBack = new CloseCallBack(this, "partAmtAllotConfirm");
         fsp.setCloseCallBack(callBack);
         getView().showForm(fsp);
      } else { // else，金额相等，直接执行匹配
         // Equal totals: each result is tagged as a manual match and posted directly.
         checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.HANDMATCH.getValue()));
         equalAmtMatch(checkInfoList, operate, ReceredWayEnum.HANDMATCH.getValue());
      }
      return false;
   }


   /**
    * Only the first validation result is tested for failure and summed; the totals must be equal
    * in absolute value, regardless of sign.
    */
   private boolean reverseMatch(AbstractOperate operate) {
      List<ManualMatchCheck> checkInfoList = matchValidate(operate.getOperateKey());
      if (checkInfoList.get(0).isCheckFail()) {
         return checkInfoList.get(0).isCheckFail();
      }
      BigDecimal transDetailAmtSum = checkInfoList.get(0).getTransDetailAmtSum();
      Map<String, BigDecimal> idToUnMatchAmtMap = checkInfoList.get(0).getIdToUnMatchAmtMap();
      BigDecimal unMatchBizAmtSum = idToUnMatchAmtMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

      double transDetailAmtSumAbs = Math.abs(transDetailAmtSum.doubleValue());
      double unMatchBizAmtSumAbs = Math.abs(unMatchBizAmtSum.doubleValue());

      // For example, details totalling -200 against bills totalling 200 pass, while -200 against
      // 150 is rejected.
      if (transDetailAmtSumAbs != unMatchBizAmtSumAbs) {
         this.getView().showTipNotification(
            ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额与所选交易明细金额绝对值相等。",
               "ManualMatchPlugin_25", "fi-cas-formplugin"));
         return true;
      }

      // 绝对值相等，执行匹配。
      checkInfoList.forEach(v -> v.setReceredWay(ReceredWayEnum.REVERSEMATCH.getValue()));
      equalAmtMatch(checkInfoList, operate, ReceredWayEnum.REVERSEMATCH.getValue());
      return false;
   }

   /**
    * Posts the match with the page's auto-confirm option and sets the refresh variable.
    */
   private void equalAmtMatch(List<ManualMatchCheck> checkInfoList, AbstractOperate operate, String receredWay) {
      List<String> bizBillListKeys = equalAmtMatch(checkInfoList, receredWay, (boolean) getModel().getValue("matchautoconfirm"));
      // The list keys are stored as a JSON array in the refreshBizList option variable of the
      // operation.
      operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBillListKeys));
   }

   /**
    * Flattens the bills of every check result into one list, builds the match parameters, runs the
    * remote match and saves the log; returns the keys of the lists the bills came from.
    */
   static List<String> equalAmtMatch(List<ManualMatchCheck> checkInfoList, String receredWay, boolean autoConfirm) {
      // 汇总所选业务单据后，调用AutoMatchHelperService的excute方法执行匹配
      List<AutoMatchInfoParam> paramList = new ArrayList<>(10);
      List<Map<String, Object>> bizBills = new ArrayList<>(10);
      List<String> bizBillListKeys = new ArrayList<>(checkInfoList.size());
      boolean recFlag = false;
      DynamicObjectCollection transDetails = new DynamicObjectCollection();
      String direction = "pay";
      for (ManualMatchCheck checkInfo : checkInfoList) {
         DynamicObjectCollection bizBill = checkInfo.getBizBills();

         String bizBillListKey = checkInfo.getBizBillListKey();
         bizBillListKeys.add(bizBillListKey);
         Map<String, BigDecimal> idToUnMatchAmtMap = checkInfo.getIdToUnMatchAmtMap();
         // recFlag, the transaction details and the direction are overwritten on each pass, so the
         // values from the last result are the ones used; with an empty list they stay false,
         // empty and "pay".
         recFlag = checkInfo.isRecFlag();
         boolean entrySelected = checkInfo.isEntrySelected();
         List<Map<String, Object>> dynObjList = bizBillToSameDynObj(bizBill, bizBillListKey, idToUnMatchAmtMap, recFlag, entrySelected);
         bizBills.addAll(dynObjList);

         transDetails = checkInfo.getTransDetails();
         direction = checkInfo.getDirection();
      }
      // Parameters are built once from the combined bills of all lists and the last result's
      // details and direction.
      paramList = equalAmtConfirmToAcct(recFlag, transDetails.toArray(new DynamicObject[0]), bizBills, receredWay, direction);
      Set<Object> autoRecPayBizBillIdSet = null;
      // When the auto-confirm option is checked, the bill IDs are collected for the service;
      // otherwise null is passed in that position.
      if (autoConfirm) {
         autoRecPayBizBillIdSet = bizBills.stream().map(b -> b.get("billid")).collect(Collectors.toSet());
      }
      // The arguments are positional and must match the signature of the remote excute method.
      DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute",
         new Object[] {paramList, receredWay, null, true, autoRecPayBizBillIdSet});

      CasFlowConfirmLogHelper.saveMatchLog(paramList, receredWay);
      return bizBillListKeys;
   }

    /**
     * 等额匹配确认入账
     */
    public static List<AutoMatchInfoParam> equalAmtConfirmToAcct(boolean recFlag, DynamicObject[] details, List<Map<String, Object>> bizBills,
                                                          String receredWay, String direction) {
        // Distinct bill keys of the form "billid,billentryid,tracetype". This count, not
        // bizBills.size(), picks the branch below and feeds the size check.
        Set<String> CheckCollect = bizBills.stream().map(o -> String.join(",", o.get("billid").toString(), o.get("billentryid") != null ? o.get("billentryid").toString() : null, (String) o.get("tracetype"))).collect(Collectors.toSet());
        // One generated operation number is shared by every row built in this call, so all of them
        // belong to the same confirmation.
        String thisOpnumber = DB.genGlobalLongId() + "";
        // In reverse matching the target entity is swapped: a receipt-side call writes to
        // bei_intelpay, and a payment-side call writes to bei_intelrec.
        boolean reverse = ReceredWayEnum.REVERSEMATCH.getValue().equals(receredWay);
        String tDataEntityType;
        if (reverse) {
            tDataEntityType = recFlag ? "bei_intelpay" : "bei_intelrec";
        } else {
            tDataEntityType = recFlag ? "bei_intelrec" : "bei_intelpay";
        }
        // For example, 1000 details times 500 distinct bills gives 500000, which is rejected; 999
        // times 500 is allowed.
        if (details.length * CheckCollect.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
        }
        // Held in an AtomicBoolean so the toMap lambda below can clear it. It ends up false when
        // any bill amount was negative in reverse mode.
        AtomicBoolean reverseAmtDirect = new AtomicBoolean(true);
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(details.length * CheckCollect.size());
        // One detail, not reversed: each bill is matched with its own matchamount against
        // details[0], and that detail supplies the currency, bank check flag and date.
        if (details.length <= 1 && !reverse) {
            // Keeps only bills that have a non-empty billtype, a billid above zero and a non-zero
            // matchamount.
            List<Map<String, Object>> entryEntityList = bizBills.stream().filter(dynObj -> {
                String billtype1 = (String) dynObj.get("billtype");
                if (billtype1 != null && billtype1.length() >= 1) {
                    if ((Long) dynObj.get("billid") <= 0) {
                        return false;
                    } else {
                        if (BigDecimal.ZERO.compareTo((BigDecimal) dynObj.get("matchamount")) == 0) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag");
            Date traceDate = details[0].getDate("bizdate");
            entryEntityList.forEach(entryEntity -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, details[0].getString("billno"), details[0].getLong("id"), (String) entryEntity.get("billtype"), (String) entryEntity.get("billno"), (Long) entryEntity.get("billid"), (Long) entryEntity.get("billentryid"), details[0].getLong("currency"),
                        (String) entryEntity.get("tracetype"), (BigDecimal) entryEntity.get("matchamount"), bankcheckflag, traceDate, thisOpnumber, direction));
            });
        } else if (CheckCollect.size() <= 1 && !reverse) {
            // If the single bill has no billno, the method returns an empty list.
            if (CheckCollect.size() == 1 && bizBills.get(0).get("billno") != null) {
                String billtype = (String) bizBills.get(0).get("billtype");
                String billno = (String) bizBills.get(0).get("billno");
                Long billid = (Long) bizBills.get(0).get("billid");
                Long billEntryId = (Long) bizBills.get(0).get("billentryid");
                String tracetype = (String) bizBills.get(0).get("tracetype");
                // All rows share the latest bizdate among the details. With details dated day 3
                // and day 7, every row gets day 7.
                Date traceDate = Arrays.stream(details).map(o -> o.getDate("bizdate")).reduce((a, b) -> a.compareTo(b) > 0 ? a : b).orElse(null);
                String amountProp = recFlag ? "creditamount" : "debitamount";
                Arrays.stream(details).forEach(detail1 -> {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail1.getString("billno"), detail1.getLong("id"), billtype, billno, billid, billEntryId, detail1.getLong("currency"), tracetype,
                            detail1.getBigDecimal(amountProp), detail1.getString("bankcheckflag"), traceDate, thisOpnumber, direction));
                });
            }
        } else {
            // Reverse matching reads the side opposite to normal, so receipts use debitamount and
            // payments use creditamount.
            String amountProp;
            if (reverse) {
                amountProp = recFlag ? "debitamount" : "creditamount";
            } else {
                amountProp = recFlag ? "creditamount" : "debitamount";
            }
            // Collectors.toMap throws IllegalStateException on duplicate keys, so detail ids must
            // be unique. In reverse mode negative amounts are turned positive, for example -80
            // becomes 80.
            Map<String, BigDecimal> detailAmtMap = Arrays.stream(details).collect(Collectors.toMap(d -> d.getString("id"), d -> {
                BigDecimal tmpAmt = d.getBigDecimal(amountProp);
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                }
                return tmpAmt;
            }));
            // Bills are keyed as "billid,billentryid", without tracetype, so two selected rows
            // with the same bill and entry would also make toMap throw.
            Map<String, BigDecimal> bizBillAmtMap = bizBills.stream().collect(Collectors.toMap(b -> String.join(",", b.get("billid").toString(), b.get("billentryid") != null ? b.get("billentryid").toString() : null), b -> {
                BigDecimal tmpAmt = (BigDecimal) b.get("matchamount");
                if (reverse && tmpAmt.compareTo(BigDecimal.ZERO) < 0) {
                    tmpAmt = BigDecimal.ZERO.subtract(tmpAmt);
                    if (reverseAmtDirect.get()) {
                        reverseAmtDirect.set(false);
                    }
                }
                return tmpAmt;
            }));
            // The allotment of detail amounts across bill amounts is done by
            // PartAmtAllotPlugin.getRecMatchAmtMap. Its result is looked up below with keys
            // "detailId,billid,billentryid".
            Map<String, BigDecimal> idToRecMatchAmt = PartAmtAllotPlugin.getRecMatchAmtMap(detailAmtMap, bizBillAmtMap);
            for (Map<String, Object> bizBill : bizBills) {
                for (DynamicObject detail : details) {
                    String idStr = String.join(",", detail.getString("id"), bizBill.get("billid").toString(),
                            bizBill.get("billentryid") != null ? bizBill.get("billentryid").toString() : null);
                    BigDecimal matchAmount = idToRecMatchAmt.get(idStr);
                    // If any bill amount had been negative in reverse mode, the sign is restored
                    // on every allotted amount. For example, an allotted 80 is written as -80.
                    if (reverse && !reverseAmtDirect.get()) {
                        matchAmount = BigDecimal.ZERO.subtract(matchAmount);
                    }
                    // Pairs that received no allotment are skipped, so the list holds only pairs
                    // with a non-zero amount.
                    if (BigDecimal.ZERO.compareTo(matchAmount) != 0) {
                        tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, detail.getString("billno"), detail.getLong("id"), (String) bizBill.get("billtype"), (String) bizBill.get("billno"), (Long) bizBill.get("billid"),
                                (Long) bizBill.get("billentryid"), detail.getLong("currency"), (String) bizBill.get("tracetype"), matchAmount, detail.getString("bankcheckflag"), detail.getDate("bizdate"), thisOpnumber, direction));
                    }
                }
            }
        }
        return tAutoMatchInfoList;
    }

    /**
     * 多对多确认入账
     */
    public void differAmtConfirmToAcct(DynamicObjectCollection transDetails, Map<String, DynamicObjectCollection> allSelectBills, AbstractOperate operate) {
        // The limit here compares transDetails.size() times allSelectBills.size(), where the
        // second number is the count of map entries keyed by list.
        if (transDetails.size() * allSelectBills.size() >= maxSizeHandMatch) {
            throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
        }
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList<>(transDetails.size() * allSelectBills.size());
        // Gets one key appended for every detail and list visited. It is sent back as JSON through
        // refreshBizList at the end.
        List<String> bizBIllKeyList = new ArrayList<>(10);
        String thisOpnumber = DB.genGlobalLongId() + "";
        // Filled only when the page's matchautoconfirm value is true, and then passed to the
        // service so those bill ids take part in the service's auto handling.
        Set<Object> autoRecPayBizBillIdSet = new HashSet<>(16);
        // Unboxed directly, so the model value is read as a Boolean.
        boolean autoConfirm = (Boolean) this.getModel().getValue("matchautoconfirm");
        for (DynamicObject transDetail : transDetails) {
            // A detail with a non-empty creditamount is recorded as coming from bei_intelrec;
            // otherwise it is recorded as coming from bei_intelpay.
            String differMatchEntityType = EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) ? "bei_intelrec" : "bei_intelpay";
            for (Map.Entry<String, DynamicObjectCollection> entry : allSelectBills.entrySet()) {
                String bizBillListKey = entry.getKey();
                bizBIllKeyList.add(bizBillListKey);
                DynamicObjectCollection bizBills = entry.getValue();
                if (autoConfirm) {
                    autoRecPayBizBillIdSet.addAll((Collection) bizBills.stream().map(v -> v.get("id")).collect(Collectors.toSet()));
                }

                // The first configured field name for this list is the column that holds the
                // bill's unmatched amount.
                String unMatchAmtField = (String) ((List) matchFieldMap.get(bizBillListKey).getLeft()).get(0);
                BillList bizBillList = (BillList) this.getControl(bizBillListKey);
                ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
                Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
                // Entry-level selection is detected from the first entry key of the list's
                // selected rows.
                boolean entrySelected = entryPKValues[0] != null;
                // Builds two maps, one for the receipt side and one for the payment side. Each
                // bill is then looked up in both.
                Map<String, BigDecimal> recUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, true, unMatchAmtField, entrySelected);
                Map<String, BigDecimal> payUnMatchAmtMap = ManualMatchHelper.getUnMatchAmtMap(bizBills, bizBillListKey, false, unMatchAmtField, entrySelected);
                for (DynamicObject bizBill : bizBills) {
                    // Removes the "list_" prefix to get the bill type, so "list_cas_paybill"
                    // becomes "cas_paybill".
                    String bizBillType = bizBillListKey.substring(5);
                    long entryId = 0;
                    // Agent pay bills carry an entry id only when entries were selected, while the
                    // two fca transfer bills always use entrys.id. Every other bill keeps 0.
                    if ("list_cas_agentpaybill".equals(bizBillListKey) && entrySelected) {
                        entryId = bizBill.getLong("entry.id");
                    } else if ("list_fca_transupbill".equals(bizBillListKey) || "list_fca_transdownbill".equals(bizBillListKey)) {
                        entryId = bizBill.getLong("entrys.id");
                    }
                    String traceType = "";
                    // Uses the same key form as bizBillToSameDynObj: "id" alone, or "id,entryId"
                    // when an entry id is present.
                    String unMatchAmtKey = EmptyUtil.isNoEmpty(entryId) ? bizBill.getString("id") + "," + entryId : bizBill.getString("id");
                    BigDecimal recUnMatchAmt = recUnMatchAmtMap.get(unMatchAmtKey);
                    BigDecimal payUnMatchAmt = payUnMatchAmtMap.get(unMatchAmtKey);
                    // Defaults to bei_intelpay. Only cas_recbill and fca_transupbill switch it to
                    // bei_intelrec.
                    String tDataEntityType = "bei_intelpay";
                    if (Arrays.asList("list_cas_paybill", "list_ifm_transhandlebill", "list_cas_agentpaybill", "list_fca_transdownbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelpay";
                    } else if (Arrays.asList("list_cas_recbill", "list_fca_transupbill").contains(bizBillListKey)) {
                        tDataEntityType = "bei_intelrec";
                    }
                    if ("list_cas_exchangebill".equals(bizBillListKey)) {
                        // An exchange bill with a receipt-side unmatched amount is traced as buy;
                        // otherwise it is traced as sell.
                        traceType = EmptyUtil.isNoEmpty(recUnMatchAmt) ? "buy" : "sell";
                    }
                    //匹配金额使用该单据的收方未匹配金额，否则用付方未匹配金额
                    BigDecimal amount = EmptyUtil.isNoEmpty(recUnMatchAmt) ? recUnMatchAmt : payUnMatchAmt;
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(tDataEntityType, transDetail.getString("billno"), transDetail.getLong("id"), bizBillType,
                            (String) bizBill.get("billno"), bizBill.getLong("id"), entryId, transDetail.getLong("currency"),
                            traceType, amount, transDetail.getString("bankcheckflag"), transDetail.getDate("bizdate"), thisOpnumber, "");
                    // Records which bank entity the detail came from, which may differ from
                    // tDataEntityType chosen by bill type.
                    autoMatchInfoParam.setDifferMatchSourceEntity(differMatchEntityType);//手工多对多匹配来源实体
                    tAutoMatchInfoList.add(autoMatchInfoParam);
                }
            }
        }
        // Runs the match in the tmc/bei AutoMatchHelperService in DIFFERMATCH mode. The log is
        // written only after this call returns.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService",
                "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.DIFFERMATCH.getValue(), null, true, autoRecPayBizBillIdSet});
        //写入多对多匹配日志
        CasFlowConfirmLogHelper.saveDifferMatchLog(tAutoMatchInfoList);
        // Passes the visited list keys back through the operation option so the caller can refresh
        // those lists.
        operate.getOption().setVariableValue("refreshBizList", JSON.toJSONString(bizBIllKeyList));
    }

    /**
     * 将不同来源单据集合转换为对应相同形式的字典
     */
    public static List<Map<String, Object>> bizBillToSameDynObj(DynamicObjectCollection bizBills, String listKey, Map<String, BigDecimal> idToUnMatchAmtMap, boolean recFlag, boolean entrySelected) {
        List<Map<String, Object>> resultList = new ArrayList<>(bizBills.size());
        for (DynamicObject bizBill : bizBills) {
            Map<String, Object> dynObj = new HashMap<>(16);
            Long id = bizBill.getLong("id");
            dynObj.put("billid", id);
            dynObj.put("billno", bizBill.getString("billno"));
            // Removes the "list_" prefix, so "list_cas_recbill" becomes "cas_recbill".
            dynObj.put("billtype", listKey.substring(5));
            String idStr = id.toString();
            // Agent pay bills add an entry id only when entries were selected, while fca transfer
            // bills always add one. The lookup key then becomes "id,entryId".
            if (("list_cas_agentpaybill".equals(listKey) && entrySelected) ||
                    "list_fca_transupbill".equals(listKey) ||
                    "list_fca_transdownbill".equals(listKey)) {
                // Agent pay bills store their entry under entry.id; the fca transfer bills use
                // entrys.id.
                String entryIdField = "list_cas_agentpaybill".equals(listKey) ? "entry.id" : "entrys.id";
                Long entryId = bizBill.getLong(entryIdField);
                dynObj.put("billentryid", entryId);
                idStr = idStr + "," + entryId;
            } else if ("list_cas_exchangebill".equals(listKey)) {
                //外汇买卖入账币种交易类型为买入，方向为收入
                //外汇买卖兑出币种交易类型为卖出，方向为付出
                String traceType = recFlag ? "buy" : "sell";
                dynObj.put("tracetype", traceType);
            }
            // When no map is given, matchamount is left out. When a key is absent from the map,
            // matchamount is stored as null.
            if (idToUnMatchAmtMap != null) {
                BigDecimal matchAmt = idToUnMatchAmtMap.get(idStr);
                dynObj.put("matchamount", matchAmt);
            }
            resultList.add(dynObj);
        }
        return resultList;
    }

    /**
     * 校验并获取左右两个列表选择行
     */
    private ManualMatchCheck selectValidate() {
        ManualMatchCheck selectCheck = new ManualMatchCheck(false);
        // 交易明细单据
        BillList detailList = (BillList) this.getControl("list_bei_transdetail_cas");
        ListSelectedRowCollection detailSelectedRows = detailList.getSelectedRows();
        if (detailSelectedRows == null || detailSelectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。", "ManualMatchPlugin_7", "fi-cas-formplugin"));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        // Reloads only the selected details, with the fields the following notice and write-off
        // checks need.
        DynamicObjectCollection transDetailList = QueryServiceHelper.query("bei_transdetail_cas",
                "id,billno,writeoffstatus,claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", detailSelectedRows.getPrimaryKeyValues())});
        //已做过通知认领校验
        Set<String> hadNoticeDetailNoSet = ManualMatchHelper.getHadClaimNoticeDetailNoSet(transDetailList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(hadNoticeDetailNoSet)) {
            String msg = ResManager.loadKDString("以下交易明细已进行通知认领，请重新选择。", "ManualMatchPlugin_44", "fi-cas-formplugin");
            // Shows a confirm box that lists the detail numbers one per line. The reply comes back
            // under the callback id hadNoticeConfirm.
            this.getView().showConfirm(msg, String.join("\r\n", hadNoticeDetailNoSet), MessageBoxOptions.OK,
                    ConfirmTypes.Default, new ConfirmCallBackListener("hadNoticeConfirm", this));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        List<String> detailNos = ManualWriteOffHelper.getWriteOffedTransDetail(transDetailList.toArray(new DynamicObject[0]));
        if (!detailNos.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("交易明细（交易明细单据编号：%1$s）已核销，请重新选择。", "ManualMatchPlugin_43", "fi-cas-formplugin",
                    String.join(",", detailNos)));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }

        //业务单据
        Map<String, Integer> bizBillIdMap = getBizBillSelectedCountMap();

        // 校验交易明细与业务单据选中数量之积是否超过最大值
        checkMaxCountSelected(detailSelectedRows.getPrimaryKeyValues());

        // Adds up the counts from all lists; an empty map gives 0.
        int bizBillSizeSum = bizBillIdMap.values().stream().reduce(Integer::sum).orElse(0);
        if (bizBillSizeSum == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请在交易明细和业务单据两个列表中分别选择需要匹配的数据。", "ManualMatchPlugin_7", "fi-cas-formplugin"));
            selectCheck.setCheckFail(true);
            return selectCheck;
        }
        selectCheck.setBizBillIdMap(bizBillIdMap);
        selectCheck.setDetailSelectedRows(detailSelectedRows);
        return selectCheck;
    }

    /**
     * Multiplies the detail count by the selected bill count across every list in matchFieldMap.
     * If no detail keys are given, nothing is checked.
     */
    public void checkMaxCountSelected(Object[] primaryKeyValues) {
        if (EmptyUtil.isNoEmpty(primaryKeyValues)) {
            // Long arithmetic keeps the product from overflowing.
            long detailSize = (long) primaryKeyValues.length;
            long bizBillCnt = 0L;
            // 业务单据列表
            for (String listKey : matchFieldMap.keySet()) {
                BillList listBizBill = (BillList) this.getControl(listKey);
                Object[] primaryKey = listBizBill.getSelectedRows().getPrimaryKeyValues();
                Object[] entryPrimaryKey = listBizBill.getSelectedRows().getEntryPrimaryKeyValues();
                // A list with selected entries is counted by entry rather than by header. For
                // example, 2 bills with 3 entries each count as 6.
                if (EmptyUtil.isNoEmpty(entryPrimaryKey)) {
                    bizBillCnt += (long) entryPrimaryKey.length;
                } else if (EmptyUtil.isNoEmpty(primaryKey)) {
                    bizBillCnt += (long) primaryKey.length;
                }
            }

            // For example, 200 details times 2500 bill rows gives 500000, which throws; 200 times
            // 2499 passes.
            if (detailSize * bizBillCnt >= maxSizeHandMatch) {
                throw new KDBizException(ResManager.loadKDString("手工匹配多对多（含一对多，多对一）所选交易明细和业务单据的数量积不可超过500000（其中分录记一条），请调整修改。", "PartAmtAllotPlugin_5", "fi-cas-formplugin"));
            }
        }
    }

	// 校验所选交易明细与业务单据，每个业务单据列表返回一个校验结果
	public List<ManualMatchCheck> matchValidate(String opKey) {
		// 校验勾选的交易明细与业务单据
		ManualMatchCheck selectCheck = selectValidate();
		// A failed selection check ends validation at once, and its result is the only one
		// returned.
		if (selectCheck.isCheckFail()) {
			return Collections.singletonList(selectCheck);
		}
		// Maps each selected bill list key to a count; the count for list_cas_paybill is compared
		// with 1 below to detect more than one payment bill.
		Map<String, Integer> bizBillIdMap = selectCheck.getBizBillIdMap();
		// 前台可能会勾选多张业务单据列表，例如收款清单、收款单
		List<ManualMatchCheck> checkInfoList = new ArrayList<ManualMatchCheck>(bizBillIdMap.size());
		// 获取勾选的交易明细
		ListSelectedRowCollection detailSelectedRows = selectCheck.getDetailSelectedRows();
		// Primary keys are cast to Long, so the detail list must supply Long keys.
		List<Long> transDetailIdList = detailSelectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
		// 查询交易明细
		DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail_cas",
				"id,billno,bizdate,currency,accountbank,bankcheckflag,creditamount,debitamount", new QFilter[] {
						new QFilter("id", "in", transDetailIdList)
				});
		// 遍历每个业务单据列表
		for (Map.Entry<String, Integer> bizBillIdEntry : bizBillIdMap.entrySet()) {
			// Added before any check, so an early return still hands back the entry for the list
			// being checked, along with the entries already completed for earlier lists.
			ManualMatchCheck checkInfo = new ManualMatchCheck(true);
			checkInfoList.add(checkInfo);
			// 根据业务单据列表初始化业务单据列表ID（标识）
			String bizBillListKey = bizBillIdEntry.getKey();
			// The map key is also the control key of the bill list on this form.
			BillList bizBillList = (BillList) this.getControl(bizBillListKey);
			// 获得业务单据列表的选中行
			ListSelectedRowCollection bizBillSelectedRows = bizBillList.getSelectedRows();
			checkInfo.setBizBillListKey(bizBillListKey);


			// Stays null unless the payment bill list is the only list and has more than one
			// selected row; the same-type rule for reverse match reads it.
			Set<Long> billTypeSet = null;
			// 仅选了付款单且多于一张时，收集其单据类型
			if (bizBillIdMap.size() == 1 && bizBillIdMap.containsKey("list_cas_paybill")
					&& bizBillIdMap.get("list_cas_paybill").intValue() > 1) {
				DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id,billtype",
						new QFilter[] { new QFilter("id", "in", bizBillSelectedRows.getPrimaryKeyValues()) });
				billTypeSet = payBillList.stream().map(o -> o.getLong("billtype")).collect(Collectors.toSet());
			}

			// 提前拼接国际化提示支持国际化多语
			List<String> tipsList = new ArrayList<>(5);

			// tipsList holds the operation name, the direction wording and the unmatched amount
			// label, in that order, and they fill %1$s, %2$s and %3$s in the messages below.
			if ("routinematch".equals(opKey)) {
				tipsList.add(ResManager.loadKDString("常规匹配", "ManualMatchPlugin_17", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("方向一致", "ManualMatchPlugin_19", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("未匹配收款金额", "ManualMatchPlugin_21", "fi-cas-formplugin", new Object[0]));
			} else if ("reversematch".equals(opKey)) {
				tipsList.add(ResManager.loadKDString("反向匹配", "ManualMatchPlugin_18", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("方向相反", "ManualMatchPlugin_20", "fi-cas-formplugin", new Object[0]));
				tipsList.add(ResManager.loadKDString("未匹配付款金额", "ManualMatchPlugin_22", "fi-cas-formplugin", new Object[0]));
			}

			// 反向匹配时，所选业务单据须属于同一单据类型
			if ("reversematch".equals(opKey) && (bizBillIdMap.size() > 1 || (billTypeSet != null && billTypeSet.size() > 1))) {
				// For example, rows selected in both the receipt and payment bill lists, or two
				// payment bills of different bill types, fail here.
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据均属于同一单据类型。\r\n示例：所选单据全部都是收款单或者全部都是同名转账单。", "ManualMatchPlugin_8", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}

			// 遍历交易明细，获取交易明细的金额方向，同时金额方向、开户银行和币种收集到集合，用于后面断言是否合法
			List<BigDecimal> unMatchDetailAmtList = new ArrayList<>(transDetails.size());
			// Each detail is reduced to the key direction#bank#currency. The direction is r when
			// the credit amount is nonzero, otherwise p when the debit amount is nonzero, and that
			// nonzero amount is collected as the detail's amount. For example, credit 100 and
			// debit 0 on bank 5 with currency 1 gives r#5#1 and adds 100.
			Set<String> acctBankCurrencySet = transDetails.stream().map(o -> {
				String type = null;
				BigDecimal creditAmount = o.getBigDecimal("creditamount");
				BigDecimal debitAmount = o.getBigDecimal("debitamount");
				if (creditAmount != null && creditAmount.compareTo(BigDecimal.ZERO) != 0) {
					type = "r";
					unMatchDetailAmtList.add(creditAmount);
				} else if (debitAmount != null && debitAmount.compareTo(BigDecimal.ZERO) != 0) {
					type = "p";
					unMatchDetailAmtList.add(debitAmount);
				}
				// accountbank and currency must be non-null, since toString is called on them.
				return String.join("#", type, o.get("accountbank").toString(), o.get("currency").toString());
			}).collect(Collectors.toSet());
			// 所选交易明细须同方向、同银行账户、同币种
			if (acctBankCurrencySet.size() > 1) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细的银行账户相同、币种相同、方向唯一，要么全部是收款流水，要么全部是付款流水。", "ManualMatchPlugin_6", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}
			// 解析出交易明细的方向、开户银行跟币种
			String acctBankCurrencyStr = acctBankCurrencySet.toArray()[0].toString();
			String[] acctBankCurrencyArr = acctBankCurrencyStr.split("#");
			String detailDirect = acctBankCurrencyArr[0];
			String detailBank = acctBankCurrencyArr[1];
			String detailCurrency = acctBankCurrencyArr[2];

			// 是否按收款方向匹配业务单据
			Boolean recFlag = false;
			// 判断交易明细的每张广义流水是不是方向同正负
			Set<Boolean> detailAmtDirectSet = new HashSet<>(2);
			// Routine match uses the receipt-side bill lists for receipt flows; reverse match
			// flips this, so payment flows (p) use the receipt-side set.
			if ("routinematch".equals(opKey)) {
				recFlag = "r".equals(detailDirect);
			} else if ("reversematch".equals(opKey)) {
				// 广义流水金额收集成true和false
				// 反向匹配时，要求交易明细方向一致，该场景交易明细都为正数或者都为负数。
				detailAmtDirectSet = unMatchDetailAmtList.stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
				// Mixed signs, such as -100 and 50, give {false, true} and fail.
				if (detailAmtDirectSet.size() > 1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选交易明细正负数唯一，要么全部是正数，要么全部是负数。", "ManualMatchPlugin_23", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}
				recFlag = "p".equals(detailDirect);
			}

			// 业务单据列表须与交易明细方向对应
			Set<String> bizBill = recFlag ? REC_FLOW_DIRECTION_SAME : PAY_FLOW_DIRECTION_SAME;
			// Rejects a list key that is not in the set for the chosen direction; for example,
			// list_cas_agentpaybill fails under receipt direction.
			if (bizBill != null && !bizBill.contains(bizBillListKey)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
				return checkInfoList;
			}

			// 业务单据是否选中到分录行
			Object[] entryPKValues = bizBillSelectedRows.getEntryPrimaryKeyValues();
			// Entry-level selection is judged from the first entry key only. It changes how bills
			// are checked, how unmatched amounts are read and whether agent pay bill rows are
			// deduplicated.
			boolean entrySelected = entryPKValues.length > 0 && entryPKValues[0] != null;
			// 单据列表配置的未匹配金额字段
			String unMatchAmtField = matchFieldMap.get(bizBillListKey).getLeft().get(0);
			DynamicObjectCollection bizBills = getBizBillSelectedData(bizBillListKey, null);
			// Copied into a final local so the lambda below can read it.
			Boolean finalRecFlag = recFlag;
			// 判断所选业务单据的银行账户、币种是否一致
			Set<String> bizBillAcctCurrency = bizBills.stream().map(b -> {
				String acctField = billListFieldMap.get(bizBillListKey).get(1);
				String currencyField = billListFieldMap.get(bizBillListKey).get(2);
				// An exchange bill has a buying side and a selling side; receipt direction
				// compares the buying account and currency, and payment direction compares the
				// selling ones.
				if ("list_cas_exchangebill".equals(bizBillListKey)) {
					acctField = finalRecFlag ? "buyingaccount" : "sellingaccount";
					currencyField = finalRecFlag ? "buyingcurrency" : "sellingcurrency";
				}
				return String.join("#", b.get(acctField).toString(), b.get(currencyField).toString());
			}).collect(Collectors.toSet());
			if (bizBillAcctCurrency.size() > 1) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_29", "fi-cas-formplugin", new Object[0]),
								tipsList.get(0)));
				return checkInfoList;
			}
			// Element 0 is the bills' bank account and element 1 their currency.
			String bizBillAcctCurrencyStr = bizBillAcctCurrency.toArray()[0].toString();
			String[] bizBillAcctCurrencyArr = bizBillAcctCurrencyStr.split("#");

			// 判断业务单据与交易明细的银行账户和币种是否一致
			boolean detailBizBillAcctCnyDiff;
			// 收款方向的付款单或付款方向的收款单，按对方银行账号比较
			if ((bizBillListKey.equals("list_cas_paybill") && recFlag)
					|| (bizBillListKey.equals("list_cas_recbill") && !recFlag)) {
				// 取第一条交易明细的开户银行
				Long acctBankId = transDetails.get(0).getLong("accountbank");
				// The first detail's bank account number stands for all details, which were
				// already shown to share one bank.
				DynamicObject acctBank = QueryServiceHelper.queryOne("bd_accountbanks",
						"id,bankaccountnumber", new QFilter[] { new QFilter("id", "=", acctBankId) });
				String bankAcctNumber = acctBank.getString("bankaccountnumber");

				String oppBankAcctNumberPro;
				// 使用对方银行账户比较
				if (recFlag) {
					oppBankAcctNumberPro = "payeebanknum";
				} else {
					oppBankAcctNumberPro = "payeracctbanknum";
				}
				// Every bill must be flagged relateotherflow, carry the detail's account number in
				// its counterparty field (payee for receipt, payer for payment) and share the
				// detail currency; a single miss fails the match.
				detailBizBillAcctCnyDiff = bizBills.stream().anyMatch(p -> !p.getBoolean("relateotherflow") ||
						!bankAcctNumber.equals(p.getString(oppBankAcctNumberPro)) ||
						!detailCurrency.equals(bizBillAcctCurrencyArr[1])
				);
			} else {
				// For other lists, the bills' own account id string must equal the detail's
				// accountbank string, and the currencies must also match.
				detailBizBillAcctCnyDiff = !detailBank.equals(bizBillAcctCurrencyArr[0]) ||
						!detailCurrency.equals(bizBillAcctCurrencyArr[1]);
			}
			if (detailBizBillAcctCnyDiff) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选交易明细和业务单据的银行账户相同、币种相同。", "ManualMatchPlugin_30", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
				return checkInfoList;
			}

			// 校验所选业务单据
			List<String> errMsg = new ArrayList<>();
			for (DynamicObject dynObj : bizBills) {
				errMsg.addAll(checkSelectBill(bizBillList.getEntityId(), dynObj, entrySelected));
			}
			if (errMsg.size() > 0) {
				// 去重后按换行拼接错误提示
				this.getView().showErrorNotification(errMsg.stream().distinct().reduce((s1, s2) -> String.join("\n", s1, s2)).get());
				return checkInfoList;
			}

			// Returns the unmatched amount of each selected bill keyed by id, read from
			// unMatchAmtField according to direction and entry selection; checkInfo is passed in
			// as well.
			Map<String, BigDecimal> idToUnMatchAmtMap = getUnMatchBizAmtList(bizBills, bizBillListKey, recFlag, unMatchAmtField, entrySelected, checkInfo);
			// 判断未匹配收/付款金额均不为0
			boolean haveZeroAmt = idToUnMatchAmtMap.values().stream().anyMatch(amt -> amt.compareTo(BigDecimal.ZERO) == 0);
			if (haveZeroAmt) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。%1$s时，请保证所选业务单据与交易明细%2$s。\r\n示例：如果选择收款流水进行%1$s，那么只有%3$s≠0 的业务单据才能参与匹配。", "ManualMatchPlugin_9", "fi-cas-formplugin", new Object[0]), tipsList.get(0), tipsList.get(1), tipsList.get(2)));
				return checkInfoList;
			}

			if ("reversematch".equals(opKey)) {
				// 反向匹配时，要求所选业务单据未匹配收款金额方向一致，该场景业务单据未匹配收款金额都为正数或者都为负数。
				Set<Boolean> unMatchAmtDirectSet = idToUnMatchAmtMap.values().stream().map(a -> a.compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toSet());
				if (unMatchAmtDirectSet.size() > 1) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("匹配失败。反向匹配时，请保证所选业务单据未匹配金额正负数唯一。示例：如果交易明细付款金额= -100，那么所选业务单据未匹配收款金额必须全部是正数；反之，如果交易明细付款金额=100，那么所选业务单据未匹配收款金额必须全部是负数。", "ManualMatchPlugin_24", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}

				// 交易明细方向和未匹配金额方向不一致才继续匹配
				Boolean detailAmtDirect = detailAmtDirectSet.toArray(new Boolean[0])[0];
				Boolean unMatchAmtDirect = unMatchAmtDirectSet.toArray(new Boolean[0])[0];
				// Reverse match needs opposite signs. A detail of -100 (false) passes with bill
				// amounts of +100 (true), while details and bills that are both positive or both
				// negative fail.
				if ((detailAmtDirect && unMatchAmtDirect) || (!detailAmtDirect && !unMatchAmtDirect)) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("所选交易明细与业务单据不满足反向匹配条件，请重新选择。\r\n示例：交易明细付款金额= -100，那么与之反向匹配的单据的未匹配收款金额=100。", "ManualMatchPlugin_38", "fi-cas-formplugin", new Object[0]), tipsList.get(0)));
					return checkInfoList;
				}
			}
			checkInfo.setIdToUnMatchAmtMap(idToUnMatchAmtMap);
			checkInfo.setRecFlag(recFlag);

			// 交易明细金额合计
			BigDecimal transDetailAmtSum = unMatchDetailAmtList.stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			checkInfo.setTransDetailAmtSum(transDetailAmtSum);
			// 代付单未选中分录时，按单据id去重
			if("list_cas_agentpaybill".equals(bizBillListKey) && !entrySelected){
				List<DynamicObject> reDynObj = new ArrayList<>(5);
				Set<Long> idSet = new HashSet<>(5);
				for(DynamicObject agentBill : bizBills){
					long agentId = agentBill.getLong("id");
					if(idSet.contains(agentId)){
						reDynObj.add(agentBill);
					}else{
						idSet.add(agentId);
					}
				}
				bizBills.removeAll(reDynObj);
			}

			checkInfo.setBizBills(bizBills);
			checkInfo.setTransDetails(transDetails);
			checkInfo.setEntrySelected(entrySelected);
			// Reached only when every check for this list has passed.
			checkInfo.setCheckFail(false);
		}
		// When every list passes, the list holds one completed entry per selected bill list, in
		// the order of bizBillIdMap.
		return checkInfoList;
	}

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
    static Map<String, BigDecimal> getUnMatchBizAmtList(DynamicObjectCollection bizBills, String bizBillListKey, boolean recFlag,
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
        BillList billList = this.getControl(listKey);
        return getBizBillData(listKey, dateField, billList.getSelectedRows().getPrimaryKeyValues(), billList.getSelectedRows().getEntryPrimaryKeyValues());
    }

    /** The rows of the given bills (and entries) of a list, with the list's query fields. */
    static DynamicObjectCollection getBizBillData(String listKey, String dateField, Object[] pkValues, Object[] entryPkValues) {
        // listKey must be a key of matchFieldMap, and the optional date field is appended to its
        // query fields.
        String queryField = matchFieldMap.get(listKey).getRight();
        if (dateField != null) {
            queryField = queryField + "," + dateField;
        }
        // Drops the five-character "list_" prefix, e.g. "list_cas_paybill" becomes entity
        // "cas_paybill".
        String entityId = listKey.substring(5);
        QFilter queryFilter = new QFilter("id", "in", pkValues);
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
