/*
 * Drives a manual matching page that shows business-bill lists on tabs next to a bank transaction
 * detail list. registerListener wires the buttons, tabs, lists and F7 fields. afterBindData then
 * fills the filter fields from the caller's custom parameters. If the caller passed bill ids or
 * transaction detail ids, it pins the lists to those ids; otherwise it shows empty lists. The page
 * cache carries state between events: the active tab, the pinned bill ids and detail ids, and the
 * agent list's row type. setFilter reads these on every list refresh to choose the single filter
 * it adds for that list.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.formplugin.smartmatch.provider.ManualMatchAgentProvider;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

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

    public static final Long maxSizeHandMatch = 500000L;

    /**
     * 手工匹配的业务单据 KEY：业务单据标识 值：展示字段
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
     * 手工匹配的业务单据匹配字段 KEY：业务单据标识 值：匹配字段、查询字段
     */
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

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
     * 借方流向相同的单据列表
     */
    private static final Set<String> REC_FLOW_DIRECTION_SAME = Stream
            .of("list_cas_recbill", "list_fca_transupbill", "list_cas_exchangebill",
                    "list_cas_paybill")
            .collect(Collectors.toSet());

    /**
     * 借方流向相反的单据列表
     */
    private static final Set<String> REC_FLOW_DIRECTION_DIFF = Stream
            .of("list_cas_paybill", "list_cas_agentpaybill",
                    "list_ifm_transhandlebill", "list_fca_transdownbill",
                    "list_cas_exchangebill")
            .collect(Collectors.toSet());

    /**
     * 贷方流向相同的单据列表
     */
    private static final Set<String> PAY_FLOW_DIRECTION_SAME = Stream
            .of("list_cas_paybill", "list_cas_agentpaybill",
                    "list_ifm_transhandlebill", "list_fca_transdownbill",
                    "list_cas_exchangebill", "list_cas_recbill")
            .collect(Collectors.toSet());

    /**
     * 贷方流向相反的单据列表
     */
    private static final Set<String> PAY_FLOW_DIRECTION_DIFF = Stream
            .of("list_cas_recbill", "list_fca_transupbill", "list_cas_exchangebill")
            .collect(Collectors.toSet());

    /**
     * 当前匹配操作的类型
     */
    private static final Set<String> MATCH_OPS = Stream
            .of("routinematch", "reversematch", "differmatch",
                    "singlematch")
            .collect(Collectors.toSet());

    /**
     * fca 单据列表
     */
    private static final Set<String> FCA_BILL_LIST = Stream
            .of("list_fca_transupbill", "list_fca_transdownbill").collect(Collectors.toSet());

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


}
