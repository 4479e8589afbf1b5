/*
 * Builds the bank-deposit reconciliation list: one row per org, bank account and currency from
 * cas_bankvccheck, each row given computed journal and statement balances, an unchecked-items flag
 * and the latest balance adjustment table. The provider's doProcess writes the bizdate filter
 * bounds into the page cache as "beginDate" and "endDate", and nearly every toolbar action,
 * hyperlink and export reads them back from there. The inner BankVCCheckListProvider computes the
 * extra columns in one of two ways. If no filter touches the computed columns, it fills in the
 * loaded page with modifyData. Otherwise modifyDataSet computes every row, joins the values in a
 * DataSet, filters and then pages by id. Balances fetched with "getbalance" are kept in the page
 * cache as JSON maps keyed "accountId-currencyId" and used on the next load.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.SumQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.business.statement.BankStatementCheck;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.FiCacheHelper;
import kd.sdk.fi.cas.extpoint.bankvccheck.IBankVCCheckSDK;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * desc:银行存款对账列表插件
 */
public class BankVCCheckList extends CasCommonFilterListPlugin {

    private static final Log logger = LogFactory.getLog(BankVCCheckList.class);

    /**
     * Route for the raw SQL that reads account use-org rows in filterContainerBeforeF7Select.
     */
    public static final DBRoute SYS = new DBRoute("sys");

    /**
     * Header columns of the exported checked-result file. They are the same nine keys that start
     * exportFieldSheet2, and exportExcelFile relies on that shared nine-entry prefix when it
     * copies header values into each detail row.
     */
    protected static final String[] exportFieldSheet1 = {"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency", "checktype", "checkdate", "batchno"};
    /**
     * Full column order of the checked-result export, 31 keys matched by index to the 31 titles
     * from getExportHeadTitle. Keys from index 9 onward are read from the entry rows of a checked
     * result rather than from its header.
     */
    protected static final String[] exportFieldSheet2 = {"company.number", "company.name", "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency", "checktype", "checkdate", "batchno", "bizobject", "bizdate", "debitamount", "creditamount", "oppunit", "description", "bankcheckflag", "matchcode", "settlementnumber", "vouchernumber", "pddate", "avddate", "sysdate", "settlementtype.name", "oppacctnumber", "balanceamt", "sourcebillnumber", "tradenumber", "bankvouvherno", "ischeck", "source", "cashier.name"};

    /**
     * 导出未对账记录
     */
    private static final String EXPORT_UNCHECK = "exportuncheck";

    /**
     * Used only when the balance model is switched off: for journal balances through
     * getAccountBalance and for statement balances in getBalance.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * Page-cache key for the JSON set of account ids whose balances were last fetched by
     * getBalance. It is cleared on every filter search.
     */
    private static final String CACHE_KEY_ACCOUNTS = "account_set";
    private static final String CACHE_KEY_ACCT_CRY = "account_currency_set";
    /**
     * Page-cache keys for JSON maps from "accountId-currencyId" to a plain decimal string.
     * getBalance fills them and the provider turns them into the journalamt and stmtamt columns.
     * They are cleared on every filter search, so fetched balances last only until the user
     * searches again.
     */
    private static final String CACHE_KEY_HISTORY_JOURNAL = "history_journal";
    private static final String CACHE_KEY_HISTORY_STATEMENT = "history_statement";

    // 动态字段
    private static final String[] dynamicFields = new String[]{"journalamt", "stmtamt",
            "verifystatus", "adjuststatus", "baladjust"};

    /**
     * Cache shared by all sessions. Under CACHE_BANK_CHECK_IDS it holds a JSON set of the
     * bankvccheck ids that updateData is writing at the moment, so that two requests do not
     * batch-update the same rows.
     */
    private static DistributeSessionlessCache cache = FiCacheHelper.getSessionlessCacheInstance("BankVCCheckList");
    private static final String CACHE_BANK_CHECK_IDS = "BANK_CHECK_IDS";

    /**
     * Expiry value passed with every put of CACHE_BANK_CHECK_IDS, so a set that is never cleaned
     * up still drops out of the cache.
     */
    private static final int timeout = 180;

    /**
     * Sets the default sort so rows of the same org and account sit together, with their
     * currencies next to each other.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        //多币别默认排序
        billList.setOrderBy("org,accountbank,currency");
    }

    /**
     * Org setup for account-manager transfer runs before the base class initialises the common
     * filter columns, and account setup runs after it. Keep that order if you add steps here.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        AccountBankHelper.initOrgForAccountManagerTransfer(listShowParameter,
                args.getCommonFilterColumns(), getPageCache());
        super.filterContainerInit(args);
        AccountBankHelper.initForAccountManagerTransfer(listShowParameter, args.getCommonFilterColumns(), getPageCache());
    }

    /**
     * After the base filters, this adds a rule that leaves out virtual and inner accounts. When
     * the bizdate filter has an upper bound, it also hides accounts whose open date is later than
     * that bound.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Date endDate = getFilterEndDate(e);
        e.getQFilters().add(
                VisibleVirtualAcctHelper.notVirtualAcctAndInnerAccountToBillQf(e, getView(), "accountbank"));
        if (EmptyUtil.isNoEmpty(endDate)) {
            QFilter qFilter = new QFilter("accountbank.opendate", QCP.less_equals, endDate);
            e.getQFilters().add(qFilter);
        }
    }

    /**
     * Flattens each top-level filter into itself plus its nested filters and checks every piece
     * whose property is "bizdate". Each such piece overwrites the result, including with null when
     * parseDateBeginAndEnd rejects it (for example a ">=" lower bound), so the bizdate piece found
     * last decides the value returned. An empty or null filter list gives null.
     */
    private Date getFilterEndDate(SetFilterEvent e) {
        List<QFilter> filter = e.getQFilters();
        Date endDate = null;
        if (filter == null || filter.isEmpty()) {
            return endDate;
        }
        for (int i = 0; i < filter.size(); i++) {
            List<QFilter.QFilterNest> qFilterNestList = filter.get(i).getNests(true);
            List<QFilter> singleFilterList = new LinkedList<>();

            for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                singleFilterList.add(qFilterNest.getFilter());
            }

            if (!qFilterNestList.isEmpty()) {
                // getNests returns only the nested children, so the parent filter is put at the
                // front by hand. Without it, a plain top-level bizdate filter would never be
                // checked.
                singleFilterList.add(0, qFilterNestList.get(0).getParent());
            }
            for (QFilter singleFilter : singleFilterList) {
                String property = singleFilter.getProperty();
                if ("bizdate".equals(property)) {
                    endDate = parseDateBeginAndEnd(singleFilter.copy());

                }
            }
        }
        return endDate;

    }

    /**
     * Returns null for a null filter, a null value, a value whose text is "EMPTY" (case ignored)
     * or a ">=" comparison. Otherwise it casts the value to Date and moves it back one second.
     * This turns an exclusive bound such as "< midnight of the next day" into the inclusive last
     * second of the chosen day, 23:59:59.
     */
    private Date parseDateBeginAndEnd(QFilter dateFilter) {

        Date dateFilterEnd = null;
        if (dateFilter != null) {
            if (null != dateFilter.getValue() && !"EMPTY".equalsIgnoreCase(dateFilter.getValue().toString())
                    && !">=".equals(dateFilter.getCP())) {
                dateFilterEnd = DateUtils.getNextSeconds((Date) dateFilter.getValue(), -1);
            }
        }
        return dateFilterEnd;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Exports started from the list get an extra filter on pageid equal to the id the provider
        // stored in the page cache in before(). This keeps the export to rows tagged with this
        // page.
        if (key != null && key.startsWith("exportlist")) {
            BillList billList = (BillList) getView().getControl("billlistap");
            billList.getFilterParameter().getQFilters().add(new QFilter("pageid", QCP.equals, this.getPageCache().get("pageId")));
        } else if ("balanceadjust".equals(key)) { //余额调节表
            // The balance adjustment operation receives the cached end date and a JSON map from
            // each selected org id (as a string) to the begin time, in milliseconds, of that org's
            // current cash period. The operation reads both through its option variables.
            String endDateStr = this.getPageCache().get("endDate");
            if (CasHelper.isEmpty(endDateStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
                args.setCancel(true);
            }
            op.getOption().setVariableValue("endDate", endDateStr);

            DynamicObject[] selectedData = getSelectedData();
            Map<String, Long> orgBeginDate = getOrgBeginDate(selectedData);
            op.getOption().setVariableValue("orgBeginDate", JSON.toJSONString(orgBeginDate));

        } else if ("viewadjust".equals(key)) {
            // Viewing the adjustment table needs exactly one selected row. For a closed account,
            // three checks run in order and each cancels the operation. A missing close date asks
            // for confirmation, and Yes reopens the table through confirmCallBack. An org with no
            // current period shows a tip. A close date before the current period's begin date
            // shows a tip. Open accounts skip all three and go on to afterDoOperation.
            DynamicObject[] selectedData = getSelectedData();
            if (selectedData == null || selectedData.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
                args.setCancel(true);
                return;
            } else {
                DynamicObject acctBank = selectedData[0].getDynamicObject("accountbank");
                String acctStatus = acctBank.getString("acctstatus");
                if (BankAcctStatusEnum.CLOSED.getValue().equals(acctStatus)) {
                    Map<String, Long> orgPeriod = getOrgBeginDate(selectedData);
                    Date closeDate = acctBank.getDate("closedate");
                    // getOrgBeginDate keys its map by the org id as a string, so the lookup must
                    // use String.valueOf. A Long key would never match and would always look like
                    // a missing period.
                    Long currTermBeginDate = orgPeriod.get(String.valueOf(selectedData[0].getDynamicObject("org").getLong("id")));
                    // 销户状态且销户日期为空
                    if (closeDate == null) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)：该账户已销户且销户日期为空，请问是否继续预览余额调节表？", "BankVCCheckList_5_2", "fi-cas-formplugin", new Object[0]), acctBank.getString("number"), selectedData[0].getDynamicObject("currency").getString("name"));
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_VIEW_ADJUST_CALLBACK", this));
                        args.setCancel(true);
                    }
                    // 组织未设置期间前无法显示余额调节表
                    else if (currTermBeginDate == null) {
                        String message = String.format(ResManager.loadKDString("请先维护组织“%1$s”的当前期间，否则无法预览余额调节表。", "BankVCCheckList_5_3", "fi-cas-formplugin", new Object[0]), selectedData[0].getDynamicObject("org").getString("name"));
                        this.getView().showTipNotification(message, 5000);
                        args.setCancel(true);
                    }
                    // 已销户无法继续显示余额调节表
                    else if (closeDate.getTime() < currTermBeginDate) {
                        String msg = String.format(ResManager.loadKDString("%1$s(%2$s)：该账户已销户，不可预览销户日期所在期间之后的余额调节表。", "BankVCCheckList_5_4", "fi-cas-formplugin", new Object[0]), acctBank.getString("number"), selectedData[0].getDynamicObject("currency").getString("name"));
                        this.getView().showTipNotification(msg, 5000);
                        args.setCancel(true);
                    }
                }
            }

        } else if ("autocheck".equals(key)) { //自动对账
            // The date strings are the ones doProcess cached in "yyyy-MM-dd HH:mm:ss" format.
            // Either one may be null when the filter had no such bound, and they are passed on
            // unchanged.
            String strEndDate = this.getPageCache().get("endDate");
            op.getOption().setVariableValue("checkEndDate", strEndDate);
            String strStartDate = this.getPageCache().get("beginDate");
            op.getOption().setVariableValue("checkBeginDate", strStartDate);
            logger.info("自动对账开始日期：{}，结束日期：{}", strStartDate, strEndDate);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Null when no row is selected, because getSelectedData returns null for an empty id list.
        // The branches below test for null rather than for an empty array.
        DynamicObject[] selectedData = this.getSelectedData();
        DynamicObject bankVc = null;
        boolean hasPermission = false;
        FormShowParameter formParameter = new FormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();

        switch (key) {
            case "checkset":
                List<Object> orgIdList = new ArrayList<>();
                //如果选中行，带入选中行的组织；如果不选中行，默认带入过滤条件上面的组织，有多个带入多个
                if (selectedData == null || selectedData.length == 0) {
                    orgIdList = getCachedOrgList();
                } else {
                    for (DynamicObject data : selectedData) {
                        orgIdList.add(data.getDynamicObject("org").getPkValue());
                    }
                }
                if (orgIdList == null || orgIdList.size() == 0 || CasHelper.isEmpty(orgIdList.get(0))) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要配置的组织。", "BankVCCheckList_5", "fi-cas-formplugin", new Object[0]), 3000);
                    return;
                }
                //如果配置多个组织，会带入有权限的组织
                List<Object> hasPermOrg = new ArrayList<>();
                boolean hasPerm = false;
                for (Object orgId : orgIdList) {
                    hasPerm = PermissionHelper.checkCurrentUserPermission(appId, Long.parseLong(orgId.toString()), "cas_bankvccheck", "0C4GTWNOP=IC");
                    if (hasPerm) {
                        hasPermOrg.add(orgId);
                    }
                }
                if (hasPermOrg.size() == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("您没有当前组织“银行存款对账”的“对账规则设置”权限。", "BankVCCheckList_10", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_reconciliationrule");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "checkset"));
                // distinct is needed because several selected rows, one per account and currency,
                // often share an org.
                parameter.setCustomParam("orgList", hasPermOrg.stream().distinct().collect(Collectors.toList()));
                this.getView().showForm(parameter);
                break;
            case "checkbyhand": //手工对账
                if (selectedData == null || selectedData.length != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
                    return;
                }
                bankVc = selectedData[0];

                DynamicObject org = bankVc.getDynamicObject("org");
                // The manual-check query permission is checked for the current user against the
                // selected row's org, not against the login org.
                hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), Long.valueOf(org.getLong("id")), appId, "cas_bankvccheck", "53T63OPCBKNF");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有当前组织“银行存款对账”的“手工对账查询”权限。", "BankVCCheckList_29", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                String endDateStr = this.getPageCache().get("endDate");
                if (CasHelper.isEmpty(endDateStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
                    return;
                }
                Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
                // 若当前时间小于结束日期时间，取当前时间为结束时间
                endDate = DateUtils.getBeforeDate(endDate, new Date());
                DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
                boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
                // 非管理权组织由参数cs099控制是否可以做银行账户对账查询
                if (!authorityAccount) {
                    boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
                    if (!isCanCheck) {
                        this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                }
                // Opens the check-result form in a new main tab. Its close callback
                // "checkresultclose" makes closedCallBack reload the list, so any matching done
                // there shows up at once.
                formParameter.setFormId("cas_checkresult");
                formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formParameter.getOpenStyle().setTargetKey("tabap");//新增标签参数
                formParameter.setCustomParam("orgid", org.getLong("id"));
                formParameter.setCustomParam("accountbankid", accountBank.getLong("id"));
                formParameter.setCustomParam("currencyid", bankVc.getLong("currency.id"));
                // The date range sent is getStartDate and getEndDate, read again from the page
                // cache and not clamped to the current time.
                formParameter.setCustomParam("bizdateend", this.getEndDate());
                formParameter.setCustomParam("bizdate", this.getStartDate());
                // Passes the verifystatus stored on the loaded row. The hyperlink path in
                // billListHyperLinkClick works the value out again with calcVerifyStatus instead.
                formParameter.setCustomParam("verifystatus", bankVc.getBoolean("verifystatus"));
                formParameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
                this.getView().showForm(formParameter);

                break;
            case "bankuncheck": //按规则撤销对账

                // Unlike the other actions, this permission is checked against the request's
                // current org. The operation then runs on one new, empty cas_bankvccheck object
                // that carries no row data, and the list is refreshed only when it succeeds.
                hasPermission = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(), "cas_bankvccheck", "4730fc9f000008ae");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有当前组织“银行存款对账”的“对账”权限。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                OperationResult result = OperateServiceHelper.execOperate("bankuncheck", "cas_bankvccheck", new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck")}, OperateOption.create());
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    getView().showSuccessNotification(ResManager.loadKDString("按规则撤销对账成功。", "BankVCCheckList_7", "fi-cas-formplugin", new Object[0]), 3000);
                }
                break;
            case "exportexcel":
                hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT13VAN74HJ");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行存款对账”的“已对账结果导出”权限。", "CheckResultPlugin_36", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                // With nothing selected, every list row is selected and loaded again. If the list
                // is empty the export stops with a tip.
                if (selectedData == null) {
                    BillList s = (BillList) this.getView().getControl("billlistap");
                    s.selectAllRows();
                    selectedData = getSelectedData();
                    if (selectedData == null || selectedData.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                }
                // When the user holds the export permission for only some orgs, the orgs of the
                // selected ids are queried again and rows of other orgs are dropped. For example,
                // permitted orgs {10} and selected rows with orgs 10 and 20 leave only the org-10
                // rows.
                HasPermDimObjResult hasPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "4FT13VAN74HJ");
                if (!hasPermDimObjs.hasAllDimObjPerm()) {
                    Set<Long> hasPermOrgIds = new HashSet<>(hasPermDimObjs.getHasPermDimObjs());
                    List<Long> selectedIds = Arrays.stream(selectedData).map(e -> e.getLong("id")).collect(Collectors.toList());
                    DynamicObjectCollection selectedDatas = QueryServiceHelper.query("cas_bankvccheck",
                            "id,org",
                            new QFilter("id", QCP.in, selectedIds).toArray());

                    Set<Long> hasPermDataIds = selectedDatas.stream().filter(e -> hasPermOrgIds.contains(e.getLong("org"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                    selectedData = Arrays.stream(selectedData).filter(e -> hasPermDataIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
                }
                exportExcelFile(selectedData);
                break;
            case EXPORT_UNCHECK:
                // Same selection and org permission steps as the checked export, but with the
                // unchecked-export permission. The time taken is logged at each stage.
                hasPermission = PermissionHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_bankvccheck", "4FT19/GI92BJ");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("您没有“银行存款对账”的“未对账结果导出”权限。", "CheckResultPlugin_37", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                long start = System.currentTimeMillis();
                logger.info("[EXPORT_UNCHECK]开始，开始时间：{}", start);
                if (selectedData == null) {
                    BillList s = (BillList) this.getView().getControl("billlistap");
                    s.selectAllRows();
                    selectedData = getSelectedData();
                    if (null == selectedData || selectedData.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                }
                long afterQueryListDataTime = System.currentTimeMillis();
                logger.info("[EXPORT_UNCHECK]查询完列表数据耗时：{}", afterQueryListDataTime - start);
                HasPermDimObjResult hasUnCheckPermDimObjs = PermissionHelper.getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "4FT19/GI92BJ");
                if (!hasUnCheckPermDimObjs.hasAllDimObjPerm()) {
                    Set<Long> hasPermOrgIds = new HashSet<>(hasUnCheckPermDimObjs.getHasPermDimObjs());
                    List<Long> selectedIds = Arrays.stream(selectedData).map(e -> e.getLong("id")).collect(Collectors.toList());
                    DynamicObjectCollection selectedDatas = QueryServiceHelper.query("cas_bankvccheck",
                            "id,org",
                            new QFilter("id", QCP.in, selectedIds).toArray());

                    Set<Long> hasPermDataIds = selectedDatas.stream().filter(e -> hasPermOrgIds.contains(e.getLong("org"))).map(e -> e.getLong("id")).collect(Collectors.toSet());
                    selectedData = Arrays.stream(selectedData).filter(e -> hasPermDataIds.contains(e.getLong("id"))).toArray(DynamicObject[]::new);
                }
                // If permission filtering left an empty array while rows are still selected,
                // getAllIfNotHaveSelectedData throws a business exception instead of quietly
                // exporting nothing.
                exportUnCheck(selectedData);

                break;
            case "getbalance": //获取金额
                getBalance(selectedData);
                break;
            case "tblrefresh":
                // Clearing isfirst lets the provider's before() run its preparation again on the
                // next load.
                getPageCache().put("isfirst", null);
                break;
            case "syncbank":
                try {
                    // Syncs accounts into statements for every org where the user holds the given
                    // permission. A failure is logged, shown and thrown again as a business
                    // exception, so the success notice and the refresh only follow a clean run.
                    Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), "cas", "cas_bankvccheck", "47150e89000000ac");
                    BankStatementCheck.getInstance().syncBankAccount2Statement(orgIds, null);
                } catch (Exception e) {
                    logger.error("error:", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("同步银行账户信息失败。", "BankVCCheckList_26", "fi-cas-formplugin", new Object[0]));
                    throw new KDBizException(e.getMessage());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("同步银行账户信息完成。", "BankVCCheckList_27", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                break;
            // Only makes sure some rows are selected. The export itself is the list operation,
            // which beforeDoOperation limits to this page's rows through pageid.
            case "export":
                if (selectedData == null) {
                    BillList s = (BillList) this.getView().getControl("billlistap");
                    s.selectAllRows();
                }
                break;
            default:
                break;

        }

    }

    /**
     * Fetches journal and statement balances for the selected rows, merges them into the two
     * history maps in the page cache and refreshes the list so the provider can show them. It
     * stops with a tip when no end date is cached, and does nothing else when no rows are
     * selected.
     */
    private void getBalance(DynamicObject[] selectedDatas) {
        String endDateStr = this.getPageCache().get("endDate");
        if (CasHelper.isEmpty(endDateStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
            return;
        }

        String beginDateStr = this.getPageCache().get("beginDate");

        Set<Long> acctSet = new HashSet<>(16);
        //历史日记账
        String hisJarStr = getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
        Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJarStr) ? new HashMap<>() : SerializeUtils.fromJsonString(hisJarStr, Map.class);

        //历史对账单
        String hisSatStr = getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
        Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ? new HashMap<>() : SerializeUtils.fromJsonString(hisSatStr, Map.class);

        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd");
        // Without the balance model, the end date is clamped so it is never later than now. The
        // balance model receives the filter end date as it is.
        if (!useBalanceModel) {
            endDate = DateUtils.getBeforeDate(endDate, new Date());
        }
        Date beginDate = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd");

        if (EmptyUtil.isNoEmpty(selectedDatas)) {

            for (DynamicObject row : selectedDatas) {
                DynamicObject accountBank = row.getDynamicObject("accountbank");
                DynamicObject currency = row.getDynamicObject("currency");
                if (accountBank == null || currency == null) {
                    continue;
                }

                acctSet.add(accountBank.getLong("id"));
                // Every selected account and currency key is first put with a null value, and any
                // balance found overwrites it. The provider treats a key that is present but has
                // no value as a zero balance and shows 0.0000000001 instead of a blank cell.
                String key = accountBank.getString("id") + "-" + currency.getString("id");
                hisJarMap.put(key, null);
                hisSatMap.put(key, null);
            }

            getPageCache().put(CACHE_KEY_ACCOUNTS, SerializeUtils.toJsonString(acctSet));
            Map<String, BigDecimal> jarBalanceMap = null;
            Map<String, BigDecimal> statBalanceMap = null;

            if (useBalanceModel) {
                jarBalanceMap = queryByBalanceModel_new(BalanceType.JOURNAL, selectedDatas, beginDate, endDate);
                statBalanceMap = queryByBalanceModel_new(BalanceType.STATE, selectedDatas, beginDate, endDate);
            } else {
                jarBalanceMap = getAccountBalance(selectedDatas, endDate);
                // Groups currency ids by account for the batch statement query, skipping rows
                // without an account or a currency. For example, rows (101,1), (101,2) and (102,1)
                // give {101:[1,2], 102:[1]}.
                Map<Long, Set<Long>> acctToCnyMap = Arrays.stream(selectedDatas).filter(r -> r.getDynamicObject("accountbank") != null && r.getDynamicObject("currency") != null).collect(Collectors.groupingBy(r -> r.getDynamicObject("accountbank").getLong("id"), Collectors.mapping(r -> r.getDynamicObject("currency").getLong("id"), Collectors.toSet())));

                statBalanceMap = balanceCountService.getStatmBalanceBatch(acctSet, acctToCnyMap, endDate);
            }

            if (null != jarBalanceMap) {
                for (Map.Entry<String, BigDecimal> jarBalance : jarBalanceMap.entrySet()) {
                    // Stored as plain decimal strings. The provider parses them back with new
                    // BigDecimal.
                    hisJarMap.put(jarBalance.getKey(), jarBalance.getValue().toPlainString());
                }
            }
            if (null != statBalanceMap) {
                for (Map.Entry<String, BigDecimal> statBalance : statBalanceMap.entrySet()) {
                    hisSatMap.put(statBalance.getKey(), statBalance.getValue().toPlainString());
                }
            }
            getPageCache().put(CACHE_KEY_HISTORY_JOURNAL, SerializeUtils.toJsonString(hisJarMap));
            getPageCache().put(CACHE_KEY_HISTORY_STATEMENT, SerializeUtils.toJsonString(hisSatMap));

            // billRefresh clears isfirst before refreshing, so the provider reads the updated
            // history maps and runs its preparation again.
            billRefresh();
        }
    }

    /**
     * An empty selection falls back to all list rows. If there is still nothing to export it shows
     * a tip and stops.
     */
    private void exportUnCheck(DynamicObject[] selectedData) {
        selectedData = getAllIfNotHaveSelectedData(selectedData);
        if (selectedData == null || selectedData.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无可导出数据。", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
            return;
        }
        doexportUnCheck(selectedData);
    }

    /**
     * For each selected row this loads the unchecked bank statements and bank journals up to the
     * cached end date and appends them to one sheet. The export stops growing once the size check
     * passes 50000. Because the check runs after a row's records are appended, the row that
     * crosses the limit is still included.
     */
    private void doexportUnCheck(DynamicObject[] selectedData) {
        String endDateStr = this.getPageCache().get("endDate");
        if (EmptyUtil.isEmpty(endDateStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
            return;
        }
        this.getView().getFormShowParameter().getAppId();
        List<Map<String, Object>> exportEntitySheet = null;
        UnCheckExportHelper instance = UnCheckExportHelper.getInstance();
        int maxSize = 50000;
        for (DynamicObject dynamicObject : selectedData) {
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            DynamicObject[] bankCheck = queryBankCheck(dynamicObject);
            DynamicObject[] bankDaily = queryBankDaily(dynamicObject);
            // The list capacity is estimated once, from the first row's record count times the
            // number of rows, and capped at 60000. For example, 300 statements plus 200 journals
            // across 40 rows gives 20000, while the same counts across 200 rows would give 100000
            // and so fall to the cap.
            if (Objects.isNull(exportEntitySheet)) {
                int size = (bankCheck.length + bankDaily.length) * selectedData.length;
                if (size >= maxSize) {
                    size = maxSize + 10000;
                }
                exportEntitySheet = new ArrayList<>(size);
            }
            instance.doExprotUnCheckBatch(exportEntitySheet, "bankcheck", bankCheck);
            instance.doExprotUnCheckBatch(exportEntitySheet, "bankdaily", bankDaily);

            int totalSize = exportEntitySheet.size();
            if (totalSize > maxSize) {
                String message = ResManager.loadKDString("导出数据量：%s大于50000，后续数据不再导出", "BankVCCheckList_21", "fi-cas-formplugin", new Object[]{totalSize});
                this.getView().showTipNotification(message);
                break;
            }
        }

        // An SXSSFWorkbook with a window of -1 keeps every row in memory instead of flushing older
        // rows to a temporary file.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22", "fi-cas-formplugin", new Object[0]);
        CreateExcelUtil.createExcelFile(wb, excelName, UnCheckExportHelper.getExportUnCheckHeadTitle(), exportEntitySheet);
        String fileUrl;
        // A failure while naming or writing the file is only logged, so the user then gets no
        // download and no error message.
        try {
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
            this.getView().download(fileUrl);
        } catch (KDException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Loads the unchecked, valid journals of the row's account and currency with book date up to
     * the cached end date. The org condition is added only when the row's org is not the account's
     * creating org. The creating org therefore sees journals of every org on the account, while a
     * using org sees only its own. Ids are loaded first and the export fields second.
     */
    private DynamicObject[] queryBankDaily(DynamicObject dynamicObject) {
        DynamicObject mainOrg = dynamicObject.getDynamicObject("org");
        DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        if (Objects.nonNull(mainOrg) && mainOrg.getLong("id") != accountBank.getDynamicObject("createorg").getLong("id")) {
            filter.and(new QFilter("org", "in", mainOrg.getPkValue()));
        }
        filter = filter.and("currency", QCP.equals, dynamicObject.getLong("currency.id"));
        filter = filter.and("ischeck", QCP.equals, "0");
        filter = filter.and("isvalid", QCP.equals, "1");
        String endDateStr = this.getPageCache().get("endDate");
        if (StringUtils.isNotEmpty(endDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and("bookdate", QCP.less_equals, end);
        }
        DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankjournal", "id", new QFilter[]{filter});
        return EmptyUtil.isNoEmpty(idObjects) ? BusinessDataServiceHelper.load("cas_bankjournal", String.join(",", UnCheckExportHelper.BANK_DAILY_SELECT_FIELDS), new QFilter[]{new QFilter("id", QCP.in, Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray())}) : new DynamicObject[0];
    }

    /**
     * Loads the unchecked, valid statements of the row's account and currency with bizdate up to
     * the cached end date, keeping only records flagged isbank. There is no org condition, so
     * every org on the account sees the same statements. Ids are loaded first and then the export
     * fields.
     */
    private DynamicObject[] queryBankCheck(DynamicObject dynamicObject) {
        DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        filter = filter.and("currency", QCP.equals, dynamicObject.getLong("currency.id"));
        filter = filter.and("ischeck", QCP.equals, "0");
        filter = filter.and("isvalid", QCP.equals, "1");
        String endDateStr = this.getPageCache().get("endDate");
        if (StringUtils.isNotEmpty(endDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and("bizdate", QCP.less_equals, end);
        }
        filter.and(new QFilter("isbank", "=", "1"));
        DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankstatement", "id", new QFilter[]{filter});
        return EmptyUtil.isNoEmpty(idObjects) ? BusinessDataServiceHelper.load("cas_bankstatement", String.join(",", UnCheckExportHelper.BANK_STATEMENT_SELECT_FIELDS), new QFilter[]{new QFilter("id", QCP.in, Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray())}) : new DynamicObject[0];
    }


    /**
     * With an empty selection and no rows selected in the list, every row is selected to read its
     * data. The selection is then cleared and the list refreshed so it is not left fully selected.
     * If rows are selected but none survived earlier filtering, it throws instead.
     */
    private DynamicObject[] getAllIfNotHaveSelectedData(DynamicObject[] selectedData) {
        if (!EmptyUtil.isEmpty(selectedData)) {
            return selectedData;
        }

        BillList s = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = s.getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            throw new KDBizException(ResManager.loadKDString("选中的数据未找到可导出记录，请刷新后再试。", "BankVCCheckList_23", "fi-cas-formplugin"));
        }
        s.selectAllRows();
        selectedData = this.getSelectedData();
        s.clearSelection();
        s.refresh();
        return selectedData;
    }

    /**
     * Each title sits at the same index as its key in exportFieldSheet2. Adding or moving a column
     * means changing both arrays and keeping their lengths equal.
     */
    protected static String[] getExportHeadTitle() {
        String[] exportHeadTitle = new String[31];
        exportHeadTitle[0] = ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[1] = ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[2] = ResManager.loadKDString("银行类别", "CheckResultPlugin_ExportExcelH_2", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[3] = ResManager.loadKDString("银行名称", "CheckResultPlugin_ExportExcelH_3", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[4] = ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[5] = ResManager.loadKDString("币种", "CheckResultPlugin_ExportExcelH_5", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[6] = ResManager.loadKDString("对账方式", "CheckResultPlugin_ExportExcelH_6", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[7] = ResManager.loadKDString("对账日期", "CheckResultPlugin_ExportExcelH_7", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[8] = ResManager.loadKDString("对账批次号", "CheckResultPlugin_ExportExcelH_8", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[9] = ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_9", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[10] = ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_10", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[11] = ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_11", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[12] = ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_12", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[13] = ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_13", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[14] = ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_14", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[15] = ResManager.loadKDString("对账标识码", "CheckResultPlugin_ExportExcelH_15", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[16] = ResManager.loadKDString("匹配码", "CheckResultPlugin_ExportExcelH_16", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[17] = ResManager.loadKDString("结算号", "CheckResultPlugin_ExportExcelH_17", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[18] = ResManager.loadKDString("凭证号", "CheckResultPlugin_ExportExcelH_18", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[19] = ResManager.loadKDString("付款日期", "CheckResultPlugin_ExportExcelH_19", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[20] = ResManager.loadKDString("期望付款日期", "CheckResultPlugin_ExportExcelH_20", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[21] = ResManager.loadKDString("系统日期", "CheckResultPlugin_ExportExcelH_21", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[22] = ResManager.loadKDString("结算方式", "CheckResultPlugin_ExportExcelH_22", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[23] = ResManager.loadKDString("对方账号", "CheckResultPlugin_ExportExcelH_23", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[24] = ResManager.loadKDString("余额", "CheckResultPlugin_ExportExcelH_24", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[25] = ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_25", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[26] = ResManager.loadKDString("业务参考号", "CheckResultPlugin_ExportExcelH_26", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[27] = ResManager.loadKDString("银行流水号", "CheckResultPlugin_ExportExcelH_27", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[28] = ResManager.loadKDString("是否勾对", "CheckResultPlugin_ExportExcelH_28", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[29] = ResManager.loadKDString("来源", "CheckResultPlugin_ExportExcelH_29", "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[30] = ResManager.loadKDString("出纳", "CheckResultPlugin_ExportExcelH_30", "fi-cas-formplugin", new Object[0]);

        return exportHeadTitle;
    }


    /**
     * 导出excel工具方法
     *
     * @param selectedData
     */
    public void exportExcelFile(DynamicObject[] selectedData) {
        // For each selected row, getCheckedFilter finds the matching checked-result ids, and each
        // result is loaded on its own. Its header fields fill details. Every entry then becomes
        // one output row made of the header prefix, the entry fields from index 9 of
        // exportFieldSheet2 and the currency's amount precision. Selected rows with no checked
        // results add nothing.
        String[] exportTitleSheet2 = getExportHeadTitle();
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        DynamicObject exportDetail = null;
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);

        for (DynamicObject dyObj : selectedData) {
            Set<Long> idSet = getCheckedFilter(dyObj);
            for (Long id : idSet) {
                DynamicObject dyObj1 = BusinessDataServiceHelper.loadSingle(id, "cas_checkedresult");
                DynamicObjectCollection dynamicObjectCollection = dyObj1.getDynamicObjectCollection("entry");
                Map<String, Object> details = new LinkedHashMap(exportFieldSheet1.length);
                // Stays 0 when the checked result has no currency, and is then written as the
                // amtprecision of all of that result's rows.
                int amtPrecision = 0;
                for (String str : exportFieldSheet1) {
                    Object res = null;
                    switch (str) {
                        case "accountbank":
                            if (dyObj1.getDynamicObject("accountbank") != null) {
                                // The accountbank column is exported as the account's bank
                                // category name. The key is put only when a category is set, so
                                // details may then hold just eight entries.
                                DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(dyObj1.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
                                if (tempDyn.get("bank.bank_cate") != null) {
                                    res = ((OrmLocaleValue) tempDyn.get("bank.bank_cate.name")).getLocaleValue();
                                    details.put(str, res);
                                }
                            }
                            break;
                        case "currency":
                            if (dyObj1.getDynamicObject("currency") != null) {
                                details.put(str, dyObj1.getString("currency.name"));//币种
                                DynamicObject currency = dyObj1.getDynamicObject("currency");
                                amtPrecision = currency.getInt("amtprecision");//对应金额字段的精度
                            }
                            break;
                        case "checktype":
                            String tempStr = dyObj1.getString("checktype");
                            // The two known check types become localised labels. Any other value
                            // is exported as stored.
                            if (StringUtils.equals(tempStr, "byauto")) {
                                tempStr = ResManager.loadKDString("自动对账", "CheckResultPlugin_19", "fi-cas-formplugin", new Object[0]);
                            } else if (StringUtils.equals(tempStr, "byhand")) {
                                tempStr = ResManager.loadKDString("手工对账", "CheckResultPlugin_20", "fi-cas-formplugin", new Object[0]);
                            }
                            details.put(str, tempStr);
                            break;
                        default:
                            details.put(str, dyObj1.get(str));
                    }
                }
                for (DynamicObject dyObj2 : dynamicObjectCollection) {
                    Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet2.length);
                    int count = 0;
                    // Copies at most the first nine header entries. When the accountbank entry was
                    // left out, only eight are present and all of them are copied.
                    for (Map.Entry<String, Object> entry : details.entrySet()) {
                        if (count++ > 8) {
                            break;
                        }
                        details1.put(entry.getKey(), entry.getValue());
                    }
                    String tempStr = "";
                    Object res;
                    for (int i = 9; i < exportFieldSheet2.length; i++) {
                        String str = exportFieldSheet2[i];
                        try {
                            // A property missing from the entry metadata raises
                            // ORMDesignException. It is logged and the value treated as null, so
                            // one bad column does not stop the export.
                            res = dyObj2.get(str);
                        } catch (ORMDesignException e) {
                            res = null;
                            logger.error(e);
                        }

                        switch (str) {

                            case "bizobject":
                                if (res == null) {
                                    details1.put(str, null);
                                    break;
                                }
                                tempStr = res.toString();
                                // The entity key of the matched record becomes a readable label.
                                // Unknown keys are exported as they are.
                                if (StringUtils.equals(tempStr, "cas_bankstatement")) {
                                    tempStr = ResManager.loadKDString("银行对账单", "CheckResultPlugin_21", "fi-cas-formplugin", new Object[0]);
                                } else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
                                    tempStr = ResManager.loadKDString("银行日记账", "CheckResultPlugin_22", "fi-cas-formplugin", new Object[0]);
                                }
                                details1.put(str, tempStr);
                                break;
                            case "source":
                                if (res == null) {
                                    details1.put(str, null);
                                    break;
                                }
                                tempStr = res.toString();
                                // The source code is mapped to its enum display name. A value
                                // matching none of the listed constants puts no key at all, so
                                // that cell is left out of the row rather than set to null.
                                if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.INTRODUCE_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.ADD_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.ENTER_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.ENTER_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.BILL_PRODUCE.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.BILL_PRODUCE.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.STANDARD_IMPORT.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.STANDARD_IMPORT.getName());
                                } else if (StringUtils.equals(tempStr, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getName());
                                }
                                break;
                            case "matchcode":
                                // Every entry of one checked result gets that result's header id
                                // as its match code, which links the statement and journal lines
                                // matched together.
                                details1.put(str, dyObj1.getLong("id") + "");
                                break;
                            default:
                                details1.put(str, res);
                        }
                    }
                    details1.put("amtprecision", amtPrecision);
                    exportEntitySheet2.add(details1);
                }
            }
        }
        String excelName;
        String fileUrl = null;
        CreateExcelUtil.createExcelFile(wb, ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[0]), exportTitleSheet2, exportEntitySheet2);
        try {
            excelName = ResManager.loadKDString("已对账结果", "CheckResultPlugin_23", "fi-cas-formplugin", new Object[0]);
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
        } catch (KDException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        }
        if (fileUrl != null) {
            this.getView().download(fileUrl);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("已对账结果导出失败。", "BankVCCheckList_30", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * Builds the filter for checked results of the row's account. The currency condition uses 0
     * when the row has no currency. An entry bizdate range is added only when both cached dates
     * exist. An entry org condition is added only when the row's org is not one of the account's
     * use companies. The returned ids are distinct.
     */
    private Set<Long> getCheckedFilter(DynamicObject dyObj) {

        DynamicObject org = dyObj.getDynamicObject("org");
        DynamicObject accountBank = dyObj.getDynamicObject("accountbank");
        DynamicObject currency = dyObj.getDynamicObject("currency");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        if (currency != null) {
            filter = filter.and("currency", QCP.equals, currency.getLong("id"));
        } else {
            filter = filter.and("currency", QCP.equals, 0);
        }
        String endDateStr = this.getPageCache().get("endDate");
        String beginDateStr = this.getPageCache().get("beginDate");
        if (StringUtils.isNotEmpty(endDateStr) && StringUtils.isNotEmpty(beginDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            Date begin = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and(new QFilter("entry.bizdate", QCP.greater_equals, begin));
            filter = filter.and(new QFilter("entry.bizdate", QCP.less_equals, end));
        }

        List<Long> useCompanies = AccountBankHelper.getUseCompanies((Long) accountBank.getPkValue());
        long orgId = org.getLong("id");
        // For example, use companies [10,20] with row org 30 add entry.org = 30, while row org 10
        // adds no org condition.
        if (!useCompanies.contains(orgId)) {
            filter = filter.and("entry.org", QCP.equals, orgId);
        }


        logger.info("filter:{}", filter);
        DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id", filter.toArray());
        Set<Long> idSet = new HashSet<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idSet.add(coll.get(i).getLong("id"));
        }
        return idSet;
    }

    /**
     * Loads only the listed fields of the selected rows. Callers reading any other property will
     * not find it loaded. The method returns null, not an empty array, when nothing is selected.
     */
    private DynamicObject[] getSelectedData() {
        List<Long> idList = getSelectedIdList();
        if (idList == null || idList.size() == 0) {
            return null;
        }
        DynamicObject[] data = BusinessDataServiceHelper.load("cas_bankvccheck", "org,accountbank,currency,verifystatus,bizdate,bizdateend,bankcgsetting", new QFilter[]{new QFilter("id", QCP.in, idList)});
        return data;
    }

    @Override
    protected String getAcctEntity() {
        // Names the account entity the base filter plugin uses for its account filter items.
        return "bd_accountbanks";
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Turns the form's app number into the app id through AppMetadataCache, using "cas" when
        // the form has none. The provider uses this id when it looks up authorised orgs.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        args.setListDataProvider(new BankVCCheckListProvider(appId));
    }


    /**
     * isfirst must be cleared before the refresh, or the provider's before() returns early and
     * skips its preparation on the new load.
     */
    public void billRefresh() {
        getPageCache().put("isfirst", null);
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The platform's default link handling is always cancelled. Each field below decides what
        // to open itself.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("verifystatus".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            DynamicObject obj = null;
            // The row is loaded again by its focused primary key. If it was deleted since the list
            // was shown, the user is told and the list is refreshed.
            DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,org,accountbank,currency,bizdate,bizdateend", new QFilter[]{new QFilter("id", "=", pkId)});
            if (bankChecks != null && bankChecks.length > 0) {
                obj = bankChecks[0];
            }
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                billRefresh();
                return;
            }


            DynamicObject org = obj.getDynamicObject("org");

            boolean authorityAccount = AccountBankHelper.isAuthorityAccount(obj.getDynamicObject("accountbank"), org);
            // 非管理权组织由参数cs099控制是否可以做银行账户对账查询
            if (!authorityAccount) {
                boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
                if (!isCanCheck) {
                    this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_bankvccheck", "53T63OPCBKNF");
            if (hasPermission) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("cas_checkresult");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//新增标签参数
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.setCustomParam("orgid", obj.getLong("org.id"));
                parameter.setCustomParam("accountbankid", obj.getLong("accountbank.id"));
                parameter.setCustomParam("currencyid", obj.getLong("currency.id"));

                parameter.setCustomParam("bizdate", this.getStartDate());

                parameter.setCustomParam("bizdateend", this.getEndDate());
                // The unchecked status is worked out live for the account, currency and org up to
                // the cached end date, instead of using the value shown in the cell.
                boolean verifystatus = this.calcVerifyStatus(obj.getLong("accountbank.id"), obj.getLong("currency.id"), obj.getLong("org.id"), this.getEndDate());
                parameter.setCustomParam("verifystatus", verifystatus);
                parameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
                this.getView().showForm(parameter);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("您没有当前组织“银行存款对账”的“手工对账查询”权限。", "BankVCCheckList_29", "fi-cas-formplugin", new Object[0]));
            }
        }else if ("baladjust".equals(fieldName)){
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            DynamicObject obj = null;
            // For the adjustment link, getBalanceAdjust finds the latest adjustment table in the
            // cached date range for this account. Its bill number is then used to load the table.
            DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck", "id,baladjust,accountbank,currency,org", new QFilter[]{new QFilter("id", "=", pkId)});
            if (bankChecks != null && bankChecks.length > 0) {
                obj = bankChecks[0];
            }
            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                billRefresh();
                return;
            }

            DynamicObject org = obj.getDynamicObject("org");
            String appId = this.getView().getFormShowParameter().getAppId();
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_balanceadjust", "47150e89000000ac");
            if (hasPermission) {
                DynamicObject balanceAjust = null;
                Date endDate = this.getEndDate();
                Date beginDate = this.getStartDate();
                HashSet<Long> accountBankIdList = new HashSet<>(16);
                DynamicObject accountBank = obj.getDynamicObject("accountbank");
                Long accId = accountBank.getLong("id");
                accountBankIdList.add(accId);
                Map<String, Object> balanceAdjustMap = this.getBalanceAdjust(accountBankIdList, beginDate, endDate);
                DynamicObject currency = obj.getDynamicObject("currency");
                Long currencyId = currency.getLong("id");
                // Must match the "accountId-currencyId" key format that getBalanceAdjust groups
                // by.
                String key = String.valueOf(accId) + '-' + String.valueOf(currencyId);
                String balanceNo = (String) balanceAdjustMap.get(key);
                DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billstatus", new QFilter[]{new QFilter("billno", "=", balanceNo)});
                if (balances != null && balances.length > 0) {
                    balanceAjust = balances[0];
                }
                if (balanceAjust == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    billRefresh();
                    return;
                }
                String billstatus = balanceAjust.getString("billstatus");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_balanceadjust");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(balanceAjust.getPkValue());
                // A submitted or audited table opens read-only. Any other status opens in the
                // form's default status.
                if (BillStatusEnum.SUBMIT.getValue().equals(billstatus) || BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                    parameter.setStatus(OperationStatus.VIEW);
                }
                this.getView().showForm(parameter);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("没有该组织余额调节表的操作权限，不能打开链接。", "BankVCCheckList_8", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A new search drops every cached balance and status so the next load starts fresh and
        // does not show balances fetched for an earlier filter.
        this.getPageCache().put(CACHE_KEY_ACCOUNTS, null);
        this.getPageCache().put(CACHE_KEY_ACCT_CRY, null);
        this.getPageCache().put(CACHE_KEY_HISTORY_JOURNAL, null);
        this.getPageCache().put(CACHE_KEY_HISTORY_STATEMENT, null);
        this.getPageCache().put("isfirst", null);

        String orgIdsStr = this.getPageCache().get("selectedOrgIdList");
        // "[\"\"]" is the JSON of a list holding one empty string, which is what gets cached when
        // the org filter is blank. Both that and a missing value are replaced with every bank org
        // the user is authorised for.
        if ("[\"\"]".equals(orgIdsStr) || EmptyUtil.isEmpty(orgIdsStr)) {
            ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, listParam.getBillFormId(), "47150e89000000ac");
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(orgIds));
        }

    }

    @Override
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        // Runs only when no org list is cached yet. It uses the org filter's non-empty default
        // values. If there are none, it uses the login org when that is among the combo items, and
        // otherwise the first combo item. The chosen org is also cached under "org.id".
        if (null == this.getCachedOrgList()) {//将过滤条件默认第一个组织
            String firstOrgId = null;
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    List<Object> defaultValues = filterColumn.getDefaultValues();
                    if (null!=defaultValues && defaultValues.size()>0){
                        this.selectedOrgIdList =  defaultValues.stream().filter(t->StringUtils.isNotEmpty(t.toString()))
                                .map(item->item.toString()).collect(Collectors.toList());
                    }
                    if (selectedOrgIdList==null || selectedOrgIdList.size()==0){
                        this.selectedOrgIdList = new ArrayList<>();
                        String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                        CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        Optional<ComboItem> any = orgItems.stream().filter(item -> item.getValue().equals(loginOrg)).findFirst();
                        if (any.isPresent()){
                            firstOrgId = any.get().getValue();
                        }else if (orgItems.size()>0){
                            firstOrgId = orgItems.get(0).getValue();
                        }
                        if (firstOrgId!=null){
                            this.selectedOrgIdList.add(firstOrgId);
                            this.getPageCache().put("org.id",firstOrgId);
                        }
                    }
                    this.cacheSelectedOrgIdList(this.selectedOrgIdList);
                    break;
                }
            }
        }
    }

    @Override
    protected void initFilterItems(FilterContainerInitArgs args){
        //更新银行账户过滤条件
        if (selectedOrgIdList.size()<1){
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }
        this.acctsShow = getAcctsShowByOrg(selectedOrgIdList);
        List<ComboItem> acctItems = getAcctItems();
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The account status column is skipped before the account test so its own combo items
            // are kept.
            if ("accountbank.acctstatus".equals(fieldName)){
                continue;
            }
            // Account, cash-account and currency columns get their items from the accounts visible
            // to the chosen orgs, and their defaults are cleared so an old default cannot point at
            // an account no longer offered.
            if (isBankAccountFilterColumn(fieldName)){
                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");

            }else if (fieldName.startsWith("accountcash.")){
                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");
            }else if (fieldName.startsWith("currency.")){
                List<ComboItem> currencyItems = getCurrencyItems();
                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(currencyItems);
                commonFilterColumn.setDefValue("");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (operateKey) {
            case "autocheck":
                doResultOp(result);

                break;
            case "viewadjust":
                // The table is opened only when the operation passed or had no validation errors.
                // Its own message is hidden so only the opened form or viewAdjust's tip shows.
                if (result.isSuccess() || result.getValidateResult().errorSize() == 0) {
                    args.getOperationResult().setShowMessage(false);
                    viewAdjust();
                }
                break;
            case "balanceadjust": //执行余额调节表
                BillList billList = (BillList) getControl("billlistap");
                billList.refreshData();
                break;
            default:
                break;
        }

    }

    /**
     * 计算对账状态
     *
     * @param accountBankId
     * @param currencyId
     * @param orgId
     * @param endDate
     * @return
     */
    private boolean calcVerifyStatus(Long accountBankId, Long currencyId, Long orgId, Date endDate) {
        // Returns true when the account and currency still have unchecked statements or journals
        // up to the end of the end date's day. For example, any end time on some day gives nextDay
        // as midnight of the following day, and "< nextDay" covers the whole chosen day whatever
        // its time.
        Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
        QFilter stmtFilter = new QFilter("accountbank", "=", accountBankId)
                .and(new QFilter("ischeck", "=", "0")) //未对账
                .and(new QFilter("bizdate", QCP.less_than, nextDay))//避免时分秒不一致导致结果不对
                .and(new QFilter("isbank", "=", "1"))
                .and(new QFilter("isvalid", "=", "1"))
                .and(new QFilter("currency", "=", currencyId));
        boolean hasUncheckStatement = QueryServiceHelper.exists("cas_bankstatement", stmtFilter.toArray());
        QFilter journalFilter = new QFilter("accountbank", "=", accountBankId)
                .and(new QFilter("ischeck", "=", "0")) //未对账
                .and(new QFilter("bookdate", QCP.less_than, nextDay))//避免时分秒不一致导致结果不对
                .and(new QFilter("isvalid", "=", "1"))
                .and(new QFilter("currency", "=", currencyId));

        HashSet<Long> singleAcctSet = new HashSet<>(1);
        singleAcctSet.add(accountBankId);
        // For transfer accounts, journals are counted only for the given org, which matches the
        // org-prefixed key used in the provider.
        HashSet<Long> transferAccountIds = AccountBankHelper.getTransferAccountIds(singleAcctSet);
        if (transferAccountIds.contains(accountBankId)) {
            journalFilter.and(new QFilter("org", "=", orgId));
        }

        boolean hasUncheckJournal = QueryServiceHelper.exists("cas_bankjournal", journalFilter.toArray());

        boolean verifyStatus = hasUncheckStatement || hasUncheckJournal;

        // A true status is reset to false when the end date lies before the begin date of the
        // org's reconciliation period, as returned by getOrgPeriod. Org periods are looked up only
        // when the status is already true.
        if (verifyStatus) {
            // 对账状态计算时需要排除期初之前的期间对账完成状态
            Map<Long, DynamicObject> orgPeriod = getOrgPeriod();
            if (orgPeriod != null && orgPeriod.containsKey(orgId)) {
                DynamicObject period = orgPeriod.get(orgId);
                if (period != null && EmptyUtil.isNoEmpty(period)) {
                    Date pEndDate = period.getDate("begindate");
                    if (endDate.getTime() < pEndDate.getTime()) {
                        verifyStatus = false;
                    }
                }
            }
        }

        return verifyStatus;
    }

    /**
     * Returns false, and shows an error, when the row's org has no cas_rec_edc record or when the
     * cached end date falls before the begin date of its reconciliation start period. For example,
     * an end time of 100 against a begin time of 200 blocks the preview.
     */
    private Boolean isCreateAdjustBalance(DynamicObject selectedObj) {
        DynamicObject org = selectedObj.getDynamicObject("org");
        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filterRecEdc});
        if (EmptyUtil.isEmpty(dynamicObject)) {
            String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织未启用对账，无需预览余额调节表。", "BankVCCheckList_24", "fi-cas-formplugin", new Object[0]), selectedObj.getDynamicObject("accountbank").getString("number"), selectedObj.getDynamicObject("currency").getString("name"));
            getView().showErrorNotification(msg);
            return false;
        }

        String endDateStr = this.getPageCache().get("endDate");
        Date dateEnd = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
        DynamicObject startPeriod = dynamicObject.getDynamicObject("recperiod");
        Date startPeriodBegin = startPeriod.getDate("begindate");
        if (dateEnd.compareTo(startPeriodBegin) < 0) {
            String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织当前结束日期早于启用对账期间第一日，无需预览余额调节表。", "BankVCCheckList_25", "fi-cas-formplugin", new Object[0]), selectedObj.getDynamicObject("accountbank").getString("number"), selectedObj.getDynamicObject("currency").getString("name"));
            getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 查看余额调节表
     */
    private void viewAdjust() {
        // Reached from afterDoOperation and from the Yes branch of the closed-account
        // confirmation, so it checks the selection again. It then requires the row's org to manage
        // the account, a cached end date and enabled reconciliation. Only then does it open a new
        // adjustment table in edit mode, with the end date clamped to now.
        DynamicObject[] selectedData = this.getSelectedData();
        if (selectedData == null || selectedData.length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
            return;
        }
        DynamicObject bankVc = selectedData[0];
        DynamicObject org = bankVc.getDynamicObject("org");
        DynamicObject accountBank = bankVc.getDynamicObject("accountbank");

        if (!AccountBankHelper.isAuthorityAccount(accountBank, org)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”不是账户“%2$s”的管理权组织，不允许预览账户余额调节表。", "BankVCCheckList_14", "fi-cas-formplugin", new Object[0]), bankVc.getDynamicObject("org").getString("name"), bankVc.getDynamicObject("accountbank").getString("bankaccountnumber")), 10000);
            return;
        }

        String endDateStr = this.getPageCache().get("endDate");
        if (CasHelper.isEmpty(endDateStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空。", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
            return;
        }

        if (!this.isCreateAdjustBalance(bankVc)) {
            return;
        }

        Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
        // 当前日期早于结束日期，取当前日期做结束日期
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_balanceadjust");
        parameter.setCustomParam("org", org.getLong("id"));
        parameter.setCustomParam("accountbank", accountBank.getLong("id"));
        parameter.setCustomParam("currency", bankVc.getDynamicObject("currency").getLong("id"));
        parameter.setCustomParam("enddate", DateUtils.getBeforeDate(endDate, new Date()));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(parameter);

    }


    /**
     * The errors pass through a TreeSet ordered by message, which drops duplicate texts and sorts
     * the rest. The first five are joined with no separator. For example, messages "b", "a", "b"
     * give "ab". When no text is left, the standard "no auto-check result" message is returned.
     */
    public static String decodeMultiErrorMsg(OperationResult operationResult) {
        // 过滤重复的错误信息，返回5条数据即可
        List<IOperateInfo> uniqueErrorInfos = operationResult.getAllErrorOrValidateInfo()
                .stream().collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));
        StringBuilder buf = new StringBuilder();
        int len = uniqueErrorInfos.size();
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(uniqueErrorInfos.get(i).getMessage());
        }
        String result = buf.toString();
        if (StringUtils.isEmpty(result)) {
            result = ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]);
        }
        return result;
    }

    /**
     * Never returns null. The primary keys are cast to Long, so the list's key type must be Long.
     */
    protected List<Long> getSelectedIdList() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow listSelectedRowValue : selectedRows) {
            idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
        }
        return idList;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the check-result form's close reloads the list. The rule-setup close callback
        // "checkset" is ignored here.
        if ("checkresultclose".equalsIgnoreCase(e.getActionId())) {
            billRefresh();
        }
    }

    /**
     * List provider that adds the computed columns. getData rebuilds orgPeriod on every call, and
     * isVery reads it. tempStart holds the start offset of the current request so that before()
     * prepares only for the first page.
     */
    class BankVCCheckListProvider extends BeforeQueryListDataProvider {

        /**
         * Extension plugins may replace the dynamic field list, add their own columns and change
         * the joined DataSet in modifyDataSet. With no plugins, callReplace yields nothing usable
         * and the built-in behaviour applies.
         */
        private PluginProxy<IBankVCCheckSDK> pluginProxy = PluginProxy.create(IBankVCCheckSDK.class,
                "kd.sdk.fi.cas.extpoint.bankvccheck.IBankVCCheckSDK");
        private int tempStart = 0;
        private String appId = "cas";
        private Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);

        BankVCCheckListProvider(String appId) {
            this.appId = appId;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String hisJalStr = getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
            Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJalStr) ? new HashMap<>() : SerializeUtils.fromJsonString(hisJalStr, Map.class);
            orgPeriod = getOrgPeriod();

            String hisSatStr = getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
            Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ? new HashMap<>() : SerializeUtils.fromJsonString(hisSatStr, Map.class);

            tempStart = start;
            List<QFilter> filterList = this.getQFilters();
            List<QFilter> filterListNew = new ArrayList<>();
            if (filterList != null && !filterList.isEmpty()) {
                for (Iterator<QFilter> it = filterList.iterator(); it.hasNext(); ) {
                    QFilter singleFilter = it.next();
                    String property = singleFilter.getProperty();
                    // Filters on bank name, currency name and org number, including their
                    // sub-properties, are removed before the list is handed to the base class.
                    // Every other filter passes through.
                    if (property.startsWith("accountbank.bank.name") || property.startsWith("currency.name") || property.startsWith("org.number")) {
                        continue;
                    } else {
                        filterListNew.add(singleFilter);
                    }
                }
            }
            super.setFilterList(filterListNew);
            super.setClazzName("BankVCCheckList");
            // If no filter touches a computed column, the normal paged query is run and only that
            // page is filled in. Otherwise every matching row has to be computed before filtering,
            // which takes the DataSet path below.
            boolean isDynamicFilter = super.isDynamicFilter();
            // Adds an "id not in" condition that hides rows of orgs returned by the cs099 batch
            // lookup whose org is not the account's creating org. Both paths then see it.
            preAddSearchFilter();
            if (!isDynamicFilter) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (null != data && data.size() != 0) {
                    try {
                        modifyData(hisJarMap, hisSatMap, data, true);
                    } catch (Exception e) {
                        logger.error(e);
                        throw new KDException(BosErrorCode.systemError, e);
                    }
                }
                return data;
            }
            // The filters set aside here are read back in modifyDataSet through getDeleteFilters
            // and applied to the joined DataSet once the computed columns exist.
            super.deleteQFilters();
            super.beforeGetData();
            DataSet data = null;
            try {
                ORM orm = ORM.create();

                // This query has no paging, because the values have to be known for every row
                // before the computed-column filters can run. The DataSet is closed in finally
                // even when modifyDataSet throws.
                data = orm.queryDataSet(BankVCCheckList.class.getName(), "cas_bankvccheck", "id,accountbank,currency,org,journalamt,stmtamtdesc,stmtamt,verifystatus,adjuststatus,baladjust,bizdate", this.getQFilters().toArray(new QFilter[0]));
                return modifyDataSet(hisJarMap, hisSatMap, data, start, limit);
            } catch (Exception e) {
                logger.error(e);
                throw new KDException(BosErrorCode.systemError, e);
            } finally {
                if (data != null) {
                    data.close();
                }
            }
        }

        /**
         * Uses the org ids named by the filters when there are any. Otherwise the orgs are taken
         * from the rows that match the filters with the bizdate and org conditions removed.
         */
        private void preAddSearchFilter() {
            List<Long> filterOrgIds = this.getQFiltersOrgIds();
            if (!filterOrgIds.isEmpty()) {
                preAddSearchLimite(filterOrgIds);
            } else {
                preAddSearchUnlimite();
            }
        }

        private void preAddSearchUnlimite() {
            List<QFilter> qFilters = modifyQFilters();
            DynamicObjectCollection dataCollection = QueryServiceHelper.query("cas_bankvccheck",
                    "id,org.id as orgid", qFilters.toArray(new QFilter[]{}));

            if (dataCollection.isEmpty()) {
                return;
            }
            Set<Long> orgIds = dataCollection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toSet());
            List<Long> orgList = new ArrayList<>(orgIds);
            preAddSearchLimite(orgList);
        }

        private void preAddSearchLimite(List<Long> filterOrgIds) {
            // Only orgs returned by this cs099 lookup get the exclusion. An empty result leaves
            // the filters as they are.
            Set<Long> disPermitOrgIds = SystemParameterHelper.loadBatchAppCS099ParameterByOrgIds(filterOrgIds);
            if (disPermitOrgIds.isEmpty()) {
                return;
            }
            addCheckIdsToFilter(disPermitOrgIds);
        }

        /**
         * Queries the rows of those orgs under the filters without bizdate or org conditions, and
         * excludes every row whose org differs from the account's creating org. For example, a row
         * of org 30 on an account created by org 10 is hidden.
         */
        private void addCheckIdsToFilter(Set<Long> disPermitOrgIds) {
            List<QFilter> qFilters = modifyQFilters();
            QFilter orgFilter = new QFilter("org", "in", disPermitOrgIds);
            qFilters.add(orgFilter);
            DynamicObjectCollection dataCollection = QueryServiceHelper.query("cas_bankvccheck",
                    "id,accountbank.createorg as createorgid,org.id as orgid", qFilters.toArray(new QFilter[]{}));
            List<Long> notInIds = new ArrayList<>(10);
            dataCollection.forEach(dCollection -> {
                Long orgId = dCollection.getLong("orgid");
                Long checkId = dCollection.getLong("id");
                Long createOrgId = dCollection.getLong("createorgid");
                if (!createOrgId.equals(orgId)) {
                    notInIds.add(checkId);
                }
            });
            if (notInIds.size() > 0) {
                QFilter qFilter = new QFilter("id", "not in", notInIds);
                this.getQFilters().add(qFilter);
            }
        }

        /**
         * Reads org ids from "org" filters, whose value is cast to a collection and so must be an
         * "in" list. An "org.name" filter is resolved by querying the orgs of matching rows.
         * Without either kind of filter the list is empty.
         */
        private List<Long> getQFiltersOrgIds() {
            List<QFilter> qFilters = new ArrayList<>(this.getQFilters());
            List<Long> orgIds = new ArrayList<>(10);
            QFilter orgNameQFilter = null;
            for (QFilter qFilter : qFilters) {
                String org = qFilter.getProperty();
                if ("org".equals(org)) {
                    Collection<Long> value = (Collection<Long>) qFilter.getValue();
                    orgIds.addAll(value);
                }
                if ("org.name".equals(org)) {
                    orgNameQFilter = qFilter;
                }
            }
            if (orgNameQFilter != null) {
                DynamicObjectCollection dataCollection = QueryServiceHelper.query("cas_bankvccheck",
                        "id,org.id as orgid", new QFilter[]{orgNameQFilter});
                Set<Long> setOrgIds = dataCollection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toSet());
                orgIds.addAll(setOrgIds);
            }
            return orgIds;
        }

        /**
         * Works on a copy, so the provider's own filter list is not changed. It drops every
         * bizdate, org and org.name condition.
         */
        private List<QFilter> modifyQFilters() {
            List<QFilter> qFilters = new ArrayList<>(this.getQFilters());
            List<QFilter> rmFilter = new ArrayList<>(10);
            for (QFilter qFilter : qFilters) {
                String property = qFilter.getProperty();
                if ("bizdate".equals(property) || "org".equals(property) || "org.name".equals(property)) {
                    rmFilter.add(qFilter);
                }
            }
            qFilters.removeAll(rmFilter);
            return qFilters;
        }

        /**
         * Fills the computed columns of a loaded page. Amounts come from the history maps, the
         * unchecked flag from statement and journal status maps up to the end date, and the
         * adjustment columns from getBalanceAdjust. Extension plugins finally add their values.
         * Rows lacking an account or currency keep their loaded values.
         */
        private void modifyData(Map<String, String> hisJarMap, Map<String, String> hisStatMap, DynamicObjectCollection data, boolean isAsync) {
            Date endDate = getEndDate();
            Date beginDate = getStartDate();
            HashSet<Long> accountIds = new HashSet<>(data.size());
            for (DynamicObject rowData : data) {
                long accountId = getRowDataAccountId(rowData);
                accountIds.add(accountId);
            }

            Iterator<DynamicObject> iterator = data.iterator();

            // A fetched balance that is zero or empty is shown as this tiny amount, so the row
            // looks different from one whose balance was never fetched and stays null.
            BigDecimal smallAmt = new BigDecimal("0.0000000001");

            Map<String, Object> balanceAdjustMap = getBalanceAdjust(accountIds, beginDate, endDate);

            // 只控制会否有对账状态
            Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
            // Journals of transfer accounts are counted per org, under keys
            // "orgId-accountId-currencyId". Other accounts use "accountId-currencyId". The two
            // forms cannot collide, so both go into one map.
            HashSet<Long> transferAccountIds = AccountBankHelper.getTransferAccountIds(accountIds);
            Map<String, String> bankJournalStatusMap;
            if (transferAccountIds.isEmpty()) {
                bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);
            } else {
                // Collects the orgs of rows on transfer accounts, mapping a missing org to 0, so
                // the journal status query is limited to those orgs.
                Set<Long> orgIds = data.stream().filter(d -> transferAccountIds.contains(getRowDataAccountId(d))).map(d -> {
                    DynamicObject org = d.getDynamicObject("org");
                    if (org != null) {
                        return org.getLong("id");
                    }
                    return 0L;
                }).collect(Collectors.toSet());
                bankJournalStatusMap = getBankJournalStatus(transferAccountIds, endDate, orgIds);
                HashSet<Long> noTransferAccIds = new HashSet<>(accountIds);
                noTransferAccIds.removeAll(transferAccountIds);

                if (!noTransferAccIds.isEmpty()) {
                    bankJournalStatusMap.putAll(getBankJournalStatus(noTransferAccIds, endDate));
                }
            }

            Set<Long> ids = new HashSet<>(data.size());

            // Loads the accounts so a zero statement balance can name the account's creating org
            // in its explanation.
            Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountbanks");

            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                DynamicObject currency = row.getDynamicObject("currency");
                if (!row.containsProperty("accountbank")) {
                    continue;
                }
                String accountbankId = "";
                if (row.containsProperty("accountbank")) {
                    DynamicObject accountBank = row.getDynamicObject("accountbank");
                    if (EmptyUtil.isNoEmpty(accountBank)) {
                        Long accountId = accountBank.getLong("id");
                        accountbankId = String.valueOf(accountId);
                    }
                } else if (row.containsProperty("accountbank_id")) {
                    Long accountId = row.getLong("accountbank_id");
                    accountbankId = String.valueOf(accountId);
                }
                if ("".equals(accountbankId)) {
                    logger.info("accountbankId is null::id:{}", row.getLong("id"));
                    continue;
                }
                if (currency == null) {
                    continue;
                }
                DynamicObject org = row.getDynamicObject("org");
                Long orgId = org.getLong("id");
                String currencyid = currency.getString("id");

                String key = accountbankId + '-' + currencyid;
                //设置金额
                BigDecimal journalAmt = EmptyUtil.isEmpty(hisJarMap.get(key)) ? null : new BigDecimal(hisJarMap.get(key));
                // && binds before ||, so this reads as (key present and no value) or (value equal
                // to zero). For example, "101-1" mapped to "0.00" is true, a missing key is false
                // and a present key with no value is true.
                boolean isZero = hisJarMap.containsKey(key) && journalAmt == null || (journalAmt != null && journalAmt.compareTo(BigDecimal.ZERO) == 0);
                if (isZero) {
                    journalAmt = smallAmt;
                }
                row.set("journalamt", journalAmt);

                BigDecimal statmAmt = EmptyUtil.isEmpty(hisStatMap.get(key)) ? null : new BigDecimal(hisStatMap.get(key));
                boolean isZero0 = hisStatMap.containsKey(key) && statmAmt == null || (statmAmt != null && statmAmt.compareTo(BigDecimal.ZERO) == 0);
                String zeroDesc = "";
                if (isZero0) {
                    // The explanation names the account's creating org, whatever the row's org is.
                    DynamicObject createOrg = acctMap.get(Long.valueOf(accountbankId)).getDynamicObject("createorg");
                    String orgName = createOrg.getString("name");
                    zeroDesc = getZeroDesc(hisStatMap, accountbankId, currencyid, orgName);
                    statmAmt = smallAmt;
                }
                row.set("stmtamtdesc", zeroDesc);

                row.set("stmtamt", statmAmt);
                // 当前账户存在未对账记录为true
                String bankJournalStatusKey = key;
                // Only numeric ids are parsed. A transfer account switches to the org-prefixed key
                // that the three-argument getBankJournalStatus produced.
                if (StringUtils.isNumeric(accountbankId) && transferAccountIds.contains(Long.parseLong(accountbankId))) {
                    bankJournalStatusKey = orgId + "-" + key;
                }
                boolean verifyStatus = bankStatementStatusMap.get(key) != null || bankJournalStatusMap.get(bankJournalStatusKey) != null;
                // isVery may turn true into false for end dates before the org's reconciliation
                // period, matching calcVerifyStatus.
                row.set("verifystatus", isVery(Long.valueOf(orgId), verifyStatus, endDate));
                row.set("adjuststatus", null != balanceAdjustMap.get(key));
                // adjuststatus is true exactly when an adjustment bill number exists for the key.
                // The row's bizdate becomes that latest table's date, or null.
                row.set("baladjust", balanceAdjustMap.get(key));
                String bizDateKey = key + "-bizdate";
                row.set("bizdate", balanceAdjustMap.get(bizDateKey));

                ids.add(row.getLong("id"));
            }
            this.pluginProxy.callReplace(sdk -> {
                sdk.fillRowWithSDKValue(data, beginDate, endDate, getPageCache().getPageId());
                return null;
            });
        }

        /**
         * Returns 0 when the row carries neither property, or when accountbank is empty and
         * accountbank_id is not set.
         */
        private long getRowDataAccountId(DynamicObject rowData) {
            long accountId = 0L;
            if (rowData.containsProperty("accountbank")) {
                DynamicObject accountBank = rowData.getDynamicObject("accountbank");
                if (EmptyUtil.isNoEmpty(accountBank)) {
                    accountId = accountBank.getLong("id");
                } else {
                    accountId = rowData.getLong("accountbank_id");
                }
            } else if (rowData.containsProperty("accountbank_id")) {
                accountId = rowData.getLong("accountbank_id");
            }
            return accountId;
        }

        /**
         * Computes every row's values from the full DataSet and turns them into an in-memory
         * DataSet of the computed columns. It left-joins this to the list query and applies the
         * set-aside filters, plus any plugin changes. It then pages the base query over the
         * surviving ids and copies the computed values onto the returned rows.
         */
        private DynamicObjectCollection modifyDataSet(Map<String, String> hisJarMap, Map<String, String> hisSatMap, DataSet data, int start, int limit) {
            Date endDate = getEndDate();
            Date beginDate = getStartDate();

            HashSet<Long> accountIds = new HashSet<>(16);
            Set<Long> orgIds = new HashSet<>(16);
            Map<Long, Long> accountAndOrgMap = new HashMap<>(16);

            // Iterates a copy so the original DataSet can still be read again in the second pass
            // below.
            for (Row row : data.copy()) {

                long accountId = row.getLong("accountbank");
                accountIds.add(accountId);
                Long orgId = row.getLong("org");
                orgIds.add(orgId);
                accountAndOrgMap.put(accountId, orgId);

            }
            if (accountIds.size() == 0) {
                // No rows means no computed values are needed, so the base paging runs unchanged.
                return super.getData(start, limit);
            }

            QFilter qFilter = new QFilter("id", "in", orgIds);
            Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org", "id, name", new QFilter[]{qFilter});
            // Unlike modifyData, a zero or empty balance is marked here as 0, and it is turned
            // into 0.0000000001 only when written to the returned rows.
            BigDecimal smallAmt = new BigDecimal("0");
            Map<String, Object> balanceAdjustMap = getBalanceAdjust(accountIds, beginDate, endDate);

            // 只控制会否有对账状态
            Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
            HashSet<Long> transferAccountIds = AccountBankHelper.getTransferAccountIds(accountIds);
            Map<String, String> bankJournalStatusMap;
            if (transferAccountIds.isEmpty()) {
                bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);
            } else {
                // Keeps the org of each transfer account seen in the rows, so journal status is
                // counted only for those orgs.
                Set<Long> transferOrgIds = accountAndOrgMap.entrySet().stream().filter(e -> transferAccountIds.contains(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
                bankJournalStatusMap = getBankJournalStatus(transferAccountIds, endDate, transferOrgIds);
                HashSet<Long> noTransferAccIds = new HashSet<>(accountIds);
                noTransferAccIds.removeAll(transferAccountIds);

                if (!noTransferAccIds.isEmpty()) {
                    bankJournalStatusMap.putAll(getBankJournalStatus(noTransferAccIds, endDate));
                }
            }

            Map<Object, DynamicObject> acctMap = BusinessDataServiceHelper.loadFromCache(accountIds.toArray(), "bd_accountbanks");

            Map<Long, Object[]> actParmas = new HashMap<>();
            for (Row row : data) {
                Long accountbankIdNum = row.getLong("accountbank");
                String accountbankId = String.valueOf(accountbankIdNum);
                if (StringUtils.isEmpty(accountbankId)) {
                    continue;
                }
                String currencyId = String.valueOf(row.getLong("currency"));
                if (StringUtils.isEmpty(currencyId)) {
                    continue;
                }
                String key = accountbankId + '-' + currencyId;
                //设置金额
                BigDecimal journalAmt = EmptyUtil.isEmpty(hisJarMap.get(key)) ? null : new BigDecimal(hisJarMap.get(key));
                boolean isZero = hisJarMap.containsKey(key) && journalAmt == null || (journalAmt != null && journalAmt.compareTo(BigDecimal.ZERO) == 0);
                if (isZero) {
                    journalAmt = smallAmt;
                }
                BigDecimal statmAmt = EmptyUtil.isEmpty(hisSatMap.get(key)) ? null : new BigDecimal(hisSatMap.get(key));
                boolean isZero0 = hisSatMap.containsKey(key) && statmAmt == null || (statmAmt != null && statmAmt.compareTo(BigDecimal.ZERO) == 0);
                String zeroDesc = "";
                long orgId = row.getLong("org");
                DynamicObject org = orgs.get(orgId);
                if (isZero0) {
                    if (org != null) {
                        DynamicObject createOrg = acctMap.get(Long.valueOf(accountbankId)).getDynamicObject("createorg");
                        String orgName = createOrg.getString("name");
                        zeroDesc = getZeroDesc(hisSatMap, accountbankId, currencyId, orgName);
                    }
                    statmAmt = smallAmt;
                }
                String bankJournalStatusKey = key;
                if (transferAccountIds.contains(accountbankIdNum)) {
                    bankJournalStatusKey = orgId + "-" + key;
                }
                boolean verifyStatus = bankStatementStatusMap.get(key) != null || bankJournalStatusMap.get(bankJournalStatusKey) != null;
                String bizDateKey = key + "-bizdate";
                // The values follow rowMetaFields in order: journal amount, statement amount, "1"
                // or "0" for unchecked items, "1" or "0" for an adjustment, bill number, zero
                // explanation, adjustment date and row id. A missing bill number or explanation
                // becomes the character ' '.
                Object[] param = {journalAmt == null ? new BigDecimal("0") : journalAmt, statmAmt == null ? new BigDecimal("0") : statmAmt, isVery(Long.valueOf(orgId), verifyStatus, endDate) ? "1" : "0", null != balanceAdjustMap.get(key) ? "1" : "0", balanceAdjustMap.get(key) == null ? ' ' : balanceAdjustMap.get(key), zeroDesc == null ? ' ' : zeroDesc, balanceAdjustMap.get(bizDateKey), row.getLong("id")};
                actParmas.put(row.getLong("id"), param);
            }

            if (actParmas.isEmpty()) {
                return super.getData(start, limit);
            }
            // ANDs together every filter set aside in getData, so that together they form the one
            // expression applied after the join.
            List<QFilter> spFilter = super.getDeleteFilters();
            QFilter temp = null;
            for (QFilter o : spFilter) {
                if (temp == null) {
                    temp = o;
                } else {
                    temp = temp.and(o);
                }
            }

            Set<Long> ids = new HashSet<>(16);

            String[] rowMetaFields = {"journalamt", "stmtamt", "verifystatus", "adjuststatus", "baladjust", "stmtamtdesc", "bizdate", "id"};

            RowMeta rowMeta = new RowMeta(rowMetaFields, new DataType[]{DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.DateType, DataType.LongType});

            // The selected fields are the list's own fields plus every property the set-aside
            // filters use, minus the computed columns and plugin columns that the joined side
            // supplies. For example, "id,org,journalamt" plus a filter on verifystatus leaves
            // ["org"], and id comes from the computed side.
            StringBuilder sel = new StringBuilder(getQueryBuilder().getSelectFields());
            appendFilterFields(super.getDeleteFilters(), sel);
            List<String> selFileds = Arrays.stream(sel.toString().split(",")).collect(Collectors.toList());
            selFileds.removeAll(Arrays.asList(rowMetaFields));
            List<Set<String>> sdkColumnKey = this.pluginProxy.callReplace(sdk -> sdk.getSDKColumnKey());
            boolean isFilterWithSdk = false;
            // When any plugin column name appears in the filter text, the plugin columns must be
            // added before filtering. Otherwise the plugin runs after filtering, on fewer rows.
            if (EmptyUtil.isNoEmpty(sdkColumnKey) && sdkColumnKey.size() > 0 && EmptyUtil.isNoEmpty(sdkColumnKey.get(0))) {
                Set<String> keySet = sdkColumnKey.get(0);
                selFileds.removeAll(keySet);
                String filterS = temp.toString();
                for (String key : keySet) {
                    if (filterS.contains(key)) {
                        isFilterWithSdk = true;
                    }
                }
            }
            DataSet vcDs = QueryServiceHelper.queryDataSet("BankVCCheckList.modifyDataSet", "cas_bankvccheck", sel.toString(), this.getQFilters().toArray(new QFilter[0]), "");
            DataSet queryDs = vcDs;
            Map<Long, Object[]> sdkColumnValues = new HashMap<>(actParmas.size());
            // The left join keeps every list row. Rows with no computed values get nulls in those
            // columns. try-with-resources closes the in-memory DataSet.
            try (DataSet calDs = Algo.create("bankVcCheckList").createDataSet(actParmas.values().iterator(),rowMeta)) {
                vcDs = vcDs.leftJoin(calDs).on("id", "id").select(selFileds.toArray(new String[0]), rowMetaFields).finish();
                if (EmptyUtil.isNoEmpty(pluginProxy.getPlugins()) && isFilterWithSdk) {
                    DataSet finalVcDs = vcDs;
                    List<DataSet> dsList = this.pluginProxy.callReplace(sdk -> sdk.getDataSetWithSDKColumn(finalVcDs, sdkColumnValues, beginDate, endDate, getPageCache().getPageId()));
                    if (EmptyUtil.isNoEmpty(dsList) && dsList.size() > 0 && EmptyUtil.isNoEmpty(dsList.get(0))) {
                        vcDs = dsList.get(0);
                    }
                }
                vcDs = vcDs.filter(temp.toString());
                if (EmptyUtil.isNoEmpty(pluginProxy.getPlugins()) && !isFilterWithSdk) {
                    DataSet finalVcDs = vcDs;
                    List<DataSet> dsList = this.pluginProxy.callReplace(sdk -> sdk.getDataSetWithSDKColumn(finalVcDs, sdkColumnValues, beginDate, endDate, getPageCache().getPageId()));
                    if (EmptyUtil.isNoEmpty(dsList) && dsList.size() > 0 && EmptyUtil.isNoEmpty(dsList.get(0))) {
                        vcDs = dsList.get(0);
                    }
                }

                while (vcDs.hasNext()) {
                    Row row = vcDs.next();
                    ids.add(row.getLong("id"));
                }
            } finally {
                vcDs.close();
                if (queryDs != vcDs) {
                    queryDs.close();
                }
            }

            // Replaces every filter with the surviving ids, so the base paging and the total count
            // cover only rows that passed the computed-column filters.
            this.getQFilters().clear();
            this.getQFilters().add(new QFilter("id", "in", ids));

            DynamicObjectCollection resultData = super.getData(start, limit);
            BigDecimal zeroAmt = new BigDecimal("0.0000000001");
            // Computed values are written only into properties the returned row carries. The
            // plugin hook then fills its own columns from sdkColumnValues, which it collected
            // during the join step.
            for (DynamicObject one : resultData) {
                Long key = one.getLong("id");
                if (actParmas.containsKey(key)) {
                    Object[] param = actParmas.get(key);
                    if (one.containsProperty("journalamt")) {
                        one.set("journalamt", EmptyUtil.isEmpty((BigDecimal) param[0]) ? zeroAmt : param[0]);
                    }
                    if (one.containsProperty("stmtamt")) {
                        one.set("stmtamt", EmptyUtil.isEmpty((BigDecimal) param[1]) ? zeroAmt : param[1]);
                    }
                    if (one.containsProperty("verifystatus")) {
                        one.set("verifystatus", param[2]);
                    }
                    if (one.containsProperty("adjuststatus")) {
                        one.set("adjuststatus", param[3]);
                    }
                    if (one.containsProperty("baladjust")) {
                        one.set("baladjust", param[4]);
                    }
                    if (one.containsProperty("stmtamtdesc")) {
                        one.set("stmtamtdesc", param[5]);
                    }
                }
                this.pluginProxy.callReplace(sdk -> {
                    sdk.fillRowWithSDKValue(one, sdkColumnValues, getPageCache().getPageId());
                    return null;
                });
            }
            return resultData;
        }

        /**
         * Looks for an explanation code under "accountId-zeroDesc" first and then under
         * "accountId-currencyId-zeroDesc". Codes "1", "2" and "3" become localised sentences
         * naming the org. Any other non-empty value is returned as it is, and nothing found gives
         * "".
         */
        private String getZeroDesc(Map<String, String> hisStatMap, String accountBankId, String currencyId, String orgName) {
            String desc = "";
            String key = accountBankId + "-" + "zeroDesc";
            desc = hisStatMap.get(key);
            if (EmptyUtil.isEmpty(desc)) {
                key = accountBankId + "-" + currencyId + "-" + "zeroDesc";
                desc = hisStatMap.get(key);
            }
            if ("1".equals(desc)) {
                desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”未启用银企对账功能。", "ZeroDesc_1", "fi-cas-formplugin"), orgName);
            } else if ("2".equals(desc)) {
                desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”的对账启用期间未进行对账初始化或者未结束对账初始化。", "ZeroDesc_2", "fi-cas-formplugin"), orgName);
            } else if ("3".equals(desc)) {
                desc = String.format(ResManager.loadKDString("银行对账单余额为0的原因：“%s”当前查询日期范围未启用银企对账功能。", "ZeroDesc_3", "fi-cas-formplugin"), orgName);
            }

            if (EmptyUtil.isEmpty(desc)) {
                desc = "";
            }

            return desc;
        }

        /**
         * Adds each filter property and each nested filter property that the select list lacks.
         * existFields prevents duplicates. For example, "id,org" with filters on org and
         * verifystatus becomes "id,org,verifystatus". A null filter list leaves it unchanged.
         */
        private void appendFilterFields(List<QFilter> filters, StringBuilder sel) {
            if (filters == null) {
                return;
            }

            Set<String> existFields = new HashSet<>(Arrays.asList(sel.toString().split(",")));

            for (QFilter qFilter : filters) {

                String prop = qFilter.getProperty();
                if (prop != null && existFields.add(prop)) {
                    sel.append(",").append(prop);
                }

                List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                if (nests != null) {
                    for (QFilter.QFilterNest nest : nests) {
                        String nestProp = nest.getFilter().getProperty();
                        if (nestProp != null && existFields.add(nestProp)) {
                            sel.append(",").append(nestProp);
                        }
                    }
                }
            }
        }

        /**
         * bizdate conditions are removed from the provider's own filter list, not from a copy,
         * before the totals are summed. Later use of getQFilters in the same provider therefore no
         * longer sees them.
         */
        public List<SummaryResult> getSummaryResults() {
            QueryBuilder queryBuilder = super.getQueryBuilder();
            this.getQFilters().removeIf(o -> o.getProperty().equals("bizdate"));
            queryBuilder.setFilters(this.getQFilters().toArray(new QFilter[0]));
            List<SummaryResult> summaryResults = SumQuery.getSummaryResults(queryBuilder);
            return summaryResults;
        }

        /**
         * Returns the status unchanged unless it is true and the org has a known reconciliation
         * period. In that case it returns false when the end date falls before the period's begin
         * date. For example, an end time of 100 against a begin time of 200 gives false.
         */
        private boolean isVery(Long orgId, boolean verifyStatus, Date endDate) {
            if (orgPeriod == null) {
                return verifyStatus;
            }
            if (!orgPeriod.containsKey(orgId)) {
                return verifyStatus;
            }
            // 如果对账状态直接为false，无需比较日期后获取对账状态
            if (!verifyStatus) {
                return verifyStatus;
            }
            DynamicObject period = orgPeriod.get(orgId);
            if (period == null || EmptyUtil.isEmpty(period)) {
                return verifyStatus;
            } else {
                Date pEndDate = period.getDate("begindate");
                if (endDate.getTime() < pEndDate.getTime()) {
                    return false;
                }
                return verifyStatus;
            }
        }


        /**
         * Runs updateData on a pooled thread carrying the request context when isAsync is true,
         * and on the calling thread otherwise.
         */
        private void updateBankVc(List<Object[]> batchParam, Set<Long> ids, boolean isAsync) {
            if (isAsync) {
                ThreadPools.executeOnceIncludeRequestContext("BankVcUpdate", () -> updateData(batchParam, ids));
            } else {
                updateData(batchParam, ids);
            }
        }

        @Override
        public void before() {
            // Preparation runs only for a load starting at offset 0 while isfirst is unset. Paging
            // onwards and plain reloads skip it. pageId is cached once so exports can filter on
            // it.
            if (tempStart > 0) {
                return;
            } else if (getPageCache().get("isfirst") != null) {
                return;
            }
            if (getPageCache().get("pageId") == null) {
                getPageCache().put("pageId", this.pageId);
            }
            super.before();

        }

        @Override
        public void doProcess() {
            // Saves the filter's date bounds in the page cache in "yyyy-MM-dd HH:mm:ss" format.
            // Most list actions read the range from there. A missing bound leaves the earlier
            // cached value in place.
            if (dateFilterEnd != null) {
                getPageCache().put("endDate", DateUtils.formatString(dateFilterEnd, "yyyy-MM-dd HH:mm:ss"));
            }
            if (dateFilterBegin != null) {
                getPageCache().put("beginDate", DateUtils.formatString(dateFilterBegin, "yyyy-MM-dd HH:mm:ss"));
            }
        }

        /**
         * 获取已完成初始化的组织，未指定组织时取有权限的组织
         *
         * @param filter
         * @return
         */
        @Override
        protected List<Long> getOrgIds(QFilter filter) {
            // Orgs named by the filter are narrowed to those whose cash management init is
            // finished. Without any filter orgs, every bank org the user is authorised for is
            // used.
            List<Long> orgIds = super.getOrgIds(filter);
            if (orgIds.size() > 0) {
                DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", QCP.in, orgIds), new QFilter("isfinishinit", "=", "1")});
                orgIds.clear();
                orgIds.addAll(OrgHelper.getIdList(coll));
            } else {
                Set<Long> orgList = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId, "cas_bankvccheck", "47150e89000000ac");
                orgIds = new ArrayList<>(orgList);
            }
            return orgIds;
        }

        /**
         * 查询截止日期前是否存在未对账的对账单
         *
         * @param endDate
         * @return
         */
        private Map<String, String> getBankStatementStatus(HashSet<Long> accountBankIdList, Date endDate) {
            // Builds a map from "accountId-currencyId" to "true" for every account and currency
            // with at least one unchecked, valid statement flagged isbank dated before the day
            // after the end date. Only the presence of a key matters to callers.
            Map<String, String> map = new HashMap<>();

            Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
            QFilter filter = new QFilter("accountbank", "in", accountBankIdList)
                    .and(new QFilter("ischeck", "=", "0")) //未对账
                    .and(new QFilter("bizdate", QCP.less_than, nextDay))//避免时分秒不一致导致结果不对
                    .and(new QFilter("isbank", "=", "1"))
                    .and(new QFilter("isvalid", "=", "1"));

            long start = System.currentTimeMillis();

            DataSet dataSet = ORM.create().queryDataSet("getBankStatementStatus",
                    "cas_bankstatement", "accountbank,currency", filter.toArray(), null);
            try {
                for (Row row : dataSet) {
                    String key = row.getString("accountbank") + '-' + row.getString("currency");
                    map.put(key, "true");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            logger.info("getBankStatementStatus耗时：" + (System.currentTimeMillis() - start));
            return map;
        }

        /**
         * 查询截止日期前是否存在未对账的日记账
         *
         * @param endDate
         * @return
         */
        private Map<String, String> getBankJournalStatus(HashSet<Long> accountBankIdList, Date endDate) {
            // An empty org set means no org condition and keys without an org prefix.
            return getBankJournalStatus(accountBankIdList, endDate, Collections.emptySet());
        }

        /**
         * With orgs given, journals are limited to those orgs and keyed
         * "orgId-accountId-currencyId", the form the callers build for transfer accounts. The
         * DataSet is always closed.
         */
        private Map<String, String> getBankJournalStatus(HashSet<Long> accountBankIdList, Date endDate, Set<Long> orgIds) {
            Map<String, String> map = new HashMap<>();

            Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
            QFilter filter = new QFilter("accountbank", "in", accountBankIdList)
                    .and(new QFilter("ischeck", "=", "0")) //未对账
                    .and(new QFilter("bookdate", QCP.less_than, nextDay))//避免时分秒不一致导致结果不对
                    .and(new QFilter("isvalid", "=", "1"));
            if (!orgIds.isEmpty()) {
                filter.and(new QFilter("org", "in", orgIds));
            }

            long start = System.currentTimeMillis();
            DataSet dataSet = ORM.create().queryDataSet("getBankJournalStatus",
                    "cas_bankjournal", "org,accountbank,currency", filter.toArray(), null);
            try {
                for (Row row : dataSet) {
                    String key = row.getString("accountbank") + '-' + row.getString("currency");
                    if (!orgIds.isEmpty()) {
                        key = row.getString("org") + '-' + key;
                    }
                    map.put(key, "true");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            logger.info("getBankJournalStatus耗时：" + (System.currentTimeMillis() - start));
            return map;
        }

        @Override
        protected String[] getDynamicFields() {
            // The first non-empty field list returned by a plugin replaces the default list of
            // dynamic fields.
            List<String[]> fieldKeys = pluginProxy.callReplace(sdk -> sdk.getDynamicFieldKeys(dynamicFields));
            if (EmptyUtil.isNoEmpty(fieldKeys) && fieldKeys.size() > 0 && EmptyUtil.isNoEmpty(fieldKeys.get(0))) {
                return fieldKeys.get(0);
            } else {
                return BankVCCheckList.dynamicFields;
            }
        }
    }

    /**
     * Writes computed columns back to t_cas_bankvccheck while guarding against other requests
     * through the shared id set. Ids already held by another request are skipped, and that causes
     * a "refresh" tip afterwards. The rest are added to the cache, their batch rows updated and
     * then taken out of the cache again in finally, whether the update succeeded or not.
     */
    private void updateData(List<Object[]> batchParam, Set<Long> ids) {
        if (ids.size() == 0) {
            return;
        }
        String strCacheIds = (String) cache.get(CACHE_BANK_CHECK_IDS);
        logger.info("=======before cache bank check ids:{}", strCacheIds);
        Set<Long> cacheIds = new HashSet<>(64);
        if (StringUtils.isNotEmpty(strCacheIds)) {
            cacheIds = JSONObject.parseObject(strCacheIds, Set.class);
        }
        boolean doAsync = false;
        if (cacheIds.size() > 0) {
            // removeAll returns true only if some id was already held. For example, ids {1,2} with
            // cached {2,9} leaves {1} and sets doAsync.
            doAsync = ids.removeAll(cacheIds);
        }
        if (ids.size() > 0) {

            try {
                List<Object[]> removeObjects = new ArrayList(batchParam.size());
                for (Object[] objects : batchParam) {
                    // The row id must be the last element of each parameter array. Rows whose id
                    // was dropped above are taken out of the batch.
                    Long id = (Long) objects[objects.length - 1];
                    if (!ids.contains(id)) {
                        removeObjects.add(objects);
                    }
                }
                batchParam.removeAll(removeObjects);
                cacheIds.addAll(ids);
                String newCacheIds = JSONArray.toJSONString(cacheIds);
                cache.put(CACHE_BANK_CHECK_IDS, newCacheIds, timeout);
                if (batchParam.size() > 0) {
                    // The placeholders follow the same order as the parameter arrays built in
                    // modifyDataSet, with the id last for the WHERE clause.
                    String sql = "UPDATE t_cas_bankvccheck SET fjournalamt = ?, fstmtamt = ?, fverifystatus = ?, fadjuststatus = ?, fbaladjust = ?, fstmtamtdesc = ?, fbizdate = ? WHERE fid = ?";
                    DB.executeBatch(DBRouteConst.cas, sql, batchParam);
                }
            } catch (Exception e) {
                logger.error("update bank check table error:", e);
                throw new KDException(BosErrorCode.systemError, e);
            } finally {
                // The cache is read again before removing this request's ids, so ids added by
                // other requests meanwhile are kept.
                strCacheIds = (String) cache.get(CACHE_BANK_CHECK_IDS);
                if (StringUtils.isNotEmpty(strCacheIds)) {
                    cacheIds = JSONObject.parseObject(strCacheIds, Set.class);
                }
                cacheIds.removeAll(ids);
                String jsonIds = JSONArray.toJSONString(cacheIds);
                cache.put(CACHE_BANK_CHECK_IDS, jsonIds, timeout);
            }

            logger.info("=======end cache bank check ids:{}", cache.get(CACHE_BANK_CHECK_IDS));
            if (doAsync) {
                this.getView().showTipNotification(ResManager.loadKDString("并发下数据存在更新，请刷新界面获取最新数据。", "BankVCCheckList_28", "fi-cas-formplugin", new Object[0]));
            }
        }


    }


    /**
     * Returns null for no rows. Each account's journal balance up to the end date is summed over
     * the orgs allowed to use that account. The map is keyed "accountId-currencyId", and rows
     * without an account or currency are skipped.
     */
    private Map<String, BigDecimal> getAccountBalance(DynamicObject[] datas, Date endDate) {
        if (datas == null || datas.length == 0) {
            return null;
        }
        Map<String, BigDecimal> map = new HashMap<>();

        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject data : datas) {
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            DynamicObject currency = data.getDynamicObject("currency");
            if (accountBank == null || currency == null) {
                continue;
            }
            long accountBankId = accountBank.getLong("id");
            accountIds.add(accountBankId);
        }
        Map<Long, Set<Long>> userAuthorityAccountIds = AccountBankHelper.getUserAuthorityOrgsByAccIds(accountIds);
        Set<Long> allUserAuthorityOrgs = userAuthorityAccountIds.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit",
                "org,isfinishinit,startperiod,currentperiod,periodtype",
                new QFilter[]{new QFilter("org", "in", allUserAuthorityOrgs)});
        // toMap throws IllegalStateException if one org has more than one cas_cashmgtinit record,
        // so there must be at most one per org.
        Map<Long, DynamicObject> orgInitMap = Arrays.stream(inits).collect(
                Collectors.toMap(init -> init.getDynamicObject("org").getLong("id"), Function.identity())
        );
        for (DynamicObject data : datas) {
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            DynamicObject currency = data.getDynamicObject("currency");
            if (accountBank == null || currency == null) {
                continue;
            }
            long accountBankId = accountBank.getLong("id");
            long currencyId = currency.getLong("id");
            String acKey = String.valueOf(accountBankId) + '-' + currencyId;
            // 账户对应的有使用权的组织
            Set<Long> authorAccountIds = userAuthorityAccountIds.get(accountBankId);
            BigDecimal bankBalance = balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate, authorAccountIds, orgInitMap);
            map.put(acKey, bankBalance);
        }

        return map;
    }

    /**
     * Org ids come from the cached selectedOrgIdList, with blank entries skipped. Any failure is
     * logged and gives an empty map, so isVery and calcVerifyStatus then leave statuses unchanged.
     */
    private Map<Long, DynamicObject> getOrgPeriod() {
        List<Object> orgIds = new ArrayList<>(16);

        if (EmptyUtil.isNoEmpty(this.getPageCache().get("selectedOrgIdList"))) {
            orgIds = SerializationUtils.fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        }
        Set<Long> orgSet = new HashSet<>(orgIds.size());
        for (Object orgId : orgIds) {
            if (EmptyUtil.isNoEmpty(orgId) && EmptyUtil.isNoEmpty(orgId.toString())) {
                orgSet.add(Long.valueOf(orgId.toString()));
            }
        }

        Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);
        try {
            orgPeriod = resetStatement(orgSet);
            logger.info("====BankVCCHeckList==org period size:{} orgIds:{} periodIds:{}", orgPeriod.size(), orgPeriod.keySet(), orgPeriod.values().stream().map(DataEntityBase::getPkValue));
        } catch (Exception e) {
            logger.error("error:", e);
        }

        return orgPeriod;
    }

    /**
     * 获取对账启用期间与对账初始化期间一致的组织期间
     *
     * @param orgIds
     */
    private Map<Long, DynamicObject> resetStatement(Set<Long> orgIds) {
        // Keeps an org only when the reconciliation period in its cas_rec_edc matches the init
        // period of a finished cas_rec_init. The value stored is that period. Orgs failing either
        // lookup are left out.
        Map<Long, DynamicObject> result = new HashMap<>(64);

        if (orgIds.size() == 0) {
            return result;
        }


        Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
        DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc", "org, recperiod",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject initState : initStates) {
            DynamicObject org = initState.getDynamicObject("org");
            Long orgId = org.getLong("id");
            DynamicObject recPeriod = initState.getDynamicObject("recperiod");
            orgPeriods.put(orgId, recPeriod);
        }

        if (orgPeriods.size() == 0) {
            return result;
        }


        DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init", "id, org, billno,"
                        + "initperiod, currentperiod,"
                        + "isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
                new QFilter[]{new QFilter("org", "in", orgPeriods.keySet()), new QFilter("isfinishinit", "=", "1")});
        for (DynamicObject row : casRecInit) {
            DynamicObject org = row.getDynamicObject("org");
            Long orgId = org.getLong("id");
            Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
            DynamicObject period = orgPeriods.get(orgId);
            if (period == null || EmptyUtil.isEmpty(period)) {
                continue;
            }
            Long periodId = period.getLong("id");
            if (periodId.compareTo(initPeriodId) == 0) {
                result.put(orgId, period);
            }
        }
        return result;
    }

    private Date getStartDate() {
        String startDateStr = this.getPageCache().get("beginDate");
        // With no cached begin date, the start date is derived from the end date through
        // DateUtils.getLastDay.
        if (StringUtils.isEmpty(startDateStr)) {
            return DateUtils.getLastDay(getEndDate(), 1);
        }
        return DateUtils.stringToDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
    }

    private Date getEndDate() {
        Date endDate = null;
        String endDateStr = this.getPageCache().get("endDate");
        // With no cached end date, the current time is used.
        if (StringUtils.isEmpty(endDateStr)) {
            endDate = new Date();
        } else {
            endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
        }

        return endDate;
    }


    /**
     * 通过余额表获取余额
     *
     * @param balanceType 日记账、对账单
     * @param datas       选中行
     * @param startDate   开始日期
     * @param endDate     截至日期
     * @return
     */
    private Map<String, BigDecimal> queryByBalanceModel_new(BalanceType balanceType, DynamicObject[] datas, Date startDate, Date endDate) {

        // Gathers the orgs, accounts and currencies of the selected rows, skipping rows missing
        // any of them. For statements it also skips accounts without reconciliation init valid at
        // the end date. One balance request covers all three sets, and each response's monthStart
        // is added into its "accountId-currencyId" entry.
        Set<Long> orgIds = new HashSet<>(datas.length);
        Set<Long> acctIds = new HashSet<>(datas.length);
        Set<Long> currencyIds = new HashSet<>(datas.length);
        Map<String, BigDecimal> balanceMap = new HashMap<>(datas.length);

        for (DynamicObject data : datas) {
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            DynamicObject currency = data.getDynamicObject("currency");
            if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(accountBank) || EmptyUtil.isEmpty(currency)) {
                continue;
            }

            long acctId = accountBank.getLong("id");
            if (BalanceType.STATE.getValue().equals(balanceType.getValue())) {
                //校验是否启用对账，未启用不进行统计
                boolean isRecInit = BalanceAccHelper.validateRecInit(acctId, endDate);
                if (!isRecInit) {
                    continue;
                }
            }

            orgIds.add(org.getLong("id"));
            acctIds.add(acctId);
            currencyIds.add(currency.getLong("id"));

        }


        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setOrgIds(orgIds);
        param.setAccountIds(acctIds);
        param.setCurrencyIds(currencyIds);
        param.setStartDate(startDate);
        param.setEndDate(DateUtils.getDataFormat(endDate, false));
        param.setType(balanceType.getValue());


        // Nothing to ask for, so an empty map is returned without calling the service.
        if (orgIds.size() == 0) {
            return balanceMap;
        }

        try {

            List<ResponseBalances> monthBalances = BalanceDataService.getInstance()
                    .getBalances(Collections.singletonList(param), BalanceQueryType.ENDDATE);

            for (ResponseBalances monthBalance : monthBalances) {
                Long acctId = monthBalance.getAccountId();
                Long curId = monthBalance.getCurrencyId();
                BigDecimal balanceAmt = monthBalance.getBalance().getMonthStart();
                String balanceKey = acctId + "-" + curId;

                BigDecimal balance = balanceMap.get(balanceKey);
                if (balance == null) {
                    balance = BigDecimal.ZERO;
                }
                // Several responses for one key are added together. For example, 100 and 50 for
                // "101-1" give 150.
                balance = balance.add(balanceAmt);
                balanceMap.put(balanceKey, balance);
            }
        } catch (Exception e) {
            logger.error("--->>> BankVCCheckList.queryByBalanceModel(),to getMonthBalances(),error:", e);
        }

        return balanceMap;
    }

    /**
     * Runs only when the operation passed or had no validation errors. The success count is the
     * successful pk ids minus the selected list ids. For example, successes [5,6,7,8] with
     * selection [5] report 3. With no such ids and no errors it shows the no-result tip, and
     * otherwise up to five distinct error messages.
     */
    private void doResultOp(OperationResult result) {
        if (result.isSuccess() || result.getValidateResult().errorSize() == 0) {
            int count = result.getBillCount();
            result.setShowMessage(false);
            List<Object> successPkIds = result.getSuccessPkIds();
            successPkIds.removeAll(getSelectedIdList());
            List<IOperateInfo> uniqueErrorInfos = result.getAllErrorOrValidateInfo()
                    .stream().collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));
            if (count == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]), 6000);
            } else if (!successPkIds.isEmpty()) {
                String tips = String.format(ResManager.loadKDString("自动对账成功，已勾对%s条数据。", "BankVCCheckList_11", "fi-cas-formplugin", new Object[0]), successPkIds.size());
                this.getView().showSuccessNotification(tips, 6000);
            } else if (successPkIds.isEmpty() && uniqueErrorInfos.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]), 6000);
            } else {
                this.getView().showTipNotification(decodeMultiErrorMsg(result), 6000);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Yes goes straight to viewAdjust, which skips the closed-account checks in
        // beforeDoOperation but still runs its own checks.
        if ("CONFIRM_VIEW_ADJUST_CALLBACK".equals(id)) { //查看调节表确认
            if (MessageBoxResult.Yes.equals(res)) {
                viewAdjust();
            }

        }
    }

    /**
     * Maps each org id, as a string, to the begin time in milliseconds of its current cash period.
     * Only orgs with finished init and a current period are included, and a null array gives an
     * empty map.
     */
    private Map<String, Long> getOrgBeginDate(DynamicObject[] datas) {
        Map<String, Long> orgBeginDateMap = new HashMap<>(16);
        if (datas != null) {
            Set<Long> orgList = Arrays.stream(datas).map(d -> ((Long) d.getDynamicObject("org").getPkValue())).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("isfinishinit", "=", "1");
            qFilter.and("org", "in", orgList);
            DynamicObject[] casHmgtInit = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,currentperiod", new QFilter[]{qFilter});
            for (DynamicObject casInit : casHmgtInit) {
                DynamicObject currentPeriod = casInit.getDynamicObject("currentperiod");
                if (currentPeriod != null) {
                    Long beginDate = currentPeriod.getDate("begindate").getTime();
                    orgBeginDateMap.put(String.valueOf(casInit.getDynamicObject("org").getLong("id")), beginDate);
                }
            }
        }
        return orgBeginDateMap;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String refEntityId = args.getRefEntityId();
        if ("bd_accountbanks".equals(refEntityId) || "cas_accountcash".equals(refEntityId)) {
            String orgIdsStr = this.getPageCache().get("selectedOrgIdList");
            // With no org filter, or when the F7 is keyed by something other than id, the
            // authorised bank orgs are used. For id-keyed lookups the accounts are filtered by
            // org. Otherwise the account ids are read from the account use table for those orgs.
            if (orgIdsStr == null || "[\"\"]".equals(orgIdsStr) || !"id".equals(args.getRefPropKey())) {//没有选组织过滤条件，或者其他过滤条件
                ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
                String appId = this.getView().getFormShowParameter().getAppId();
                if (EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, listParam.getBillFormId(), "47150e89000000ac");
                if ("id".equals(args.getRefPropKey())) {
                    args.getQfilters().add(new QFilter("org", QCP.in, orgIds));
                } else {
                    String sql = "select fdataid from t_bd_accountbanks_U where fuseorgid in (" + org.apache.commons.lang3.StringUtils.join(orgIds.toArray(), ",") + ");";

                    List<Long> dataIdList = DB.query(SYS, sql, resultSet -> {
                        List<Long> haveCount = new ArrayList<>(100);
                        while (resultSet.next()) {
                            haveCount.add(resultSet.getLong(1));
                        }
                        return haveCount;
                    });
                    QFilter filter = new QFilter("id", QCP.in, dataIdList);
                    args.getQfilters().add(filter);
                }
            } else {//选了组织过滤条件
                // With orgs chosen in the filter, the F7 is limited to accounts of exactly those
                // orgs.
                List<Object> orgIds = SerializationUtils.fromJsonString(orgIdsStr, List.class);
                List<Long> orgIdList = orgIds.stream().map(orgId -> Long.parseLong(orgId.toString())).collect(Collectors.toList());
                args.getQfilters().add(new QFilter("org", QCP.in, orgIdList));
            }
        }

        final String fieldName = args.getFieldName();
        // Any F7 on an accountbank field leaves out virtual accounts, whichever branch above ran.
        if (StringUtils.startsWith(fieldName, "accountbank")) {
            args.getQfilters().add(VisibleVirtualAcctHelper.notVirtualAcctQf());
        }
    }

    /**
     * 查询日期范围内各账户币别最新的余额调节表
     */
    private Map<String, Object> getBalanceAdjust(HashSet<Long> accountBankIdList, Date beginDate, Date endDate) {
        // Finds adjustment tables for the accounts dated from beginDate up to before the day after
        // endDate, with a non-zero period, newest first. For each "accountId-currencyId" it keeps
        // the newest bill number, and stores its date under "accountId-currencyId-bizdate". For
        // example, tables on days 3 and 7 for "101-1" give day 7's bill number.
        QFilter qFilter = new QFilter("bankaccount", "in", accountBankIdList);
        Date eDate = DateUtils.getDataFormat(DateUtils.getNextDay(endDate, 1), true);
        qFilter.and(new QFilter("bizdate", "<", eDate).and("bizdate", ">=", beginDate))
                .and(new QFilter("period", "!=", 0));

        DynamicObjectCollection dataSet = QueryServiceHelper.query("cas_balanceadjust",
                "bankaccount,currency,billno,bizdate", qFilter.toArray(), "bizdate desc");
        Map<String, Object> map = new HashMap<>();
        if (dataSet != null && dataSet.size() > 0) {
            Map<String, List<DynamicObject>> groupDataSet = dataSet.stream().collect(Collectors.groupingBy(o -> o.getString("bankaccount") + '-' + o.getString("currency")));
            groupDataSet.forEach((key, value) -> {
                // 已经按日期倒序，取第一个
                map.put(key, value.get(0).getString("billno"));
                String bizDateKey = key + "-bizdate";
                map.put(bizDateKey, value.get(0).getDate("bizdate"));
            });
        }
        return map;

    }
}
