/*
 * Pairs bank transaction details with business bills on a manual matching list page.
 * afterDoOperation routes each operation key to a follow-up: refreshing lists after a match,
 * running auto-match, opening rule settings, or refreshing the page. Auto-match checks the
 * selected details, calls a remote service, and shows the results in a modal form. The filter
 * helpers limit the org and currency pickers, check the required filters, and build a QFilter for
 * the current tab's business list from the selected detail's amount, date and counterparty. The
 * static maps keyed by list key are read by all of these steps, so every list key used must have
 * an entry; otherwise get() returns null.
 */
package kd.fi.cas.formplugin.smartmatch;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ManualMatchPlugin extends AbstractListPlugin implements TabSelectListener, ItemClickListener,
        SetFilterListener, BeforeF7SelectListener {

    // 映射 业务列表列表key -> 年月字段、年/月周期、日期精准匹配 信息
    public static final Map<String, List<String>> billListFieldMap = new LinkedHashMap<>(16);
    // 映射 业务列表列表key -> 收付匹配字段
    public static final Map<String, Pair<List<String>, String>> matchFieldMap = new LinkedHashMap<>(16);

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
     * Maps the tab key cached as currTabName to the list key of that tab's business list.
     */
    private static final Map<String, String> TAB_BILLLIST_MAP = new HashMap<>();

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
            Boolean recFlag = null;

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

            String tabKey = (String) getPageCache().get("currTabName");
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

}
