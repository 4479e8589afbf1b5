/*
 * Builds query filters for a manual matching page that shows bank transaction details next to
 * tabbed business bill lists, then applies them to those lists and refreshes them. The current
 * tab, read from the page cache, picks which bill list is refreshed. Each filter starts from the
 * organization, bank account, currency and business date fields on the model and adds conditions
 * specific to each list. A bill list's date field, range filter and enable date are fetched once
 * per organization and kept in the page cache, and the transaction list later reads the cached
 * enable dates as its lower date bound. After matching, list selections, tab badges and cached
 * selection sums are reset.
 */
package kd.fi.cas.formplugin.smartmatch;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BadgeInfo;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.ManualMatchHelper;
import kd.fi.cas.consts.ManualMatchModel;
import kd.fi.cas.dao.MatchRangeInfo;
import kd.fi.cas.formplugin.smartmatch.provider.ManualMatchAgentProvider;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * @Description 手工匹配
 */
public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener, SetFilterListener, BeforeF7SelectListener {

    //列表单据过滤字段标识
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
    //业务单据标识，参数，业务日期
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

    /**
     * Maps a tab key to the bill list control key on that tab; both query methods look up the list
     * to refresh here.
     */
    private static final Map<String,String> TAB_BILLLIST_MAP = new HashMap<>();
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
        if (EmptyUtil.isEmpty((Object) getModel().getValue("filter_org"))){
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
}
