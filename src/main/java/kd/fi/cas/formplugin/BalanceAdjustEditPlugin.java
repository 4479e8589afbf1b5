/*
 * Builds and edits a bank balance reconciliation bill (cas_balanceadjust) for one organization,
 * bank account and currency up to an end date, by comparing unchecked bank statement lines with
 * unchecked bank journal lines. Opening a preview, reloading a bill in status "A", and pressing
 * refresh all follow the same path. Starting balances are fetched, then adJustAmount queries each
 * side's unchecked rows, totals them into the header amounts and fills enter_entry (statement
 * rows) or bank_entry (journal rows) through getTableVsSetter, and finally copies configured
 * extension fields. Statement rows adjust the journal balance, and journal rows adjust the
 * statement balance. Save and submit are gated by getBalance and by a check for later bills; the
 * page cache key "saveed" lets submit skip those checks.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.business.journal.VoucherMatcher;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Form plugin for the reconciliation bill. The entry-building methods read the form show
 * parameters again each time, so preview parameters such as org, accountbank, currency, journal
 * and statem affect the header amounts and the reason lookup throughout.
 */
public class BalanceAdjustEditPlugin extends BillEditPlugin {
    private static final Log logger = LogFactory.getLog(BalanceAdjustEditPlugin.class);

    /**
     * Used by getNewEntryInfo for both balance queries; the refresh button in itemClick builds its
     * own instance instead.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * Runs when an existing bill is opened. Save and refresh are hidden first, and the bill is
     * reloaded from storage so its org, bank account, currency and bizdate can drive a rebuild.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        getView().setVisible(false, new String[] {"bar_save", "bar_refresh"});

        DynamicObject balAdjust = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "cas_balanceadjust");

        // 条目重新生成
        if ("A".equals(getModel().getValue("billstatus"))) {
            // Both entries are cleared before getNewEntryInfo appends freshly queried rows.
            // Without this the rows would be duplicated, and applyExtFieldsToEntryForm assumes the
            // new rows are the last ones in each entry.
            getModel().deleteEntryData("enter_entry");
            getModel().deleteEntryData("bank_entry");
            getNewEntryInfo(balAdjust.getLong("org.id"), balAdjust.getLong("bankaccount.id"), balAdjust.getLong("currency.id"),
                    balAdjust.getDate("bizdate"));
        } else {
            // 标记源单已被删除的分录行
            int enterindexs = getModel().getEntryRowCount("enter_entry");
            for (int i = 0; i < enterindexs; i++) {
                // In any other status the rows keep their stored values. Each row is checked
                // against its source entity by sourcetype and billid, and a missing source is
                // flagged in enter_errmessage rather than removing the row.
                if (!QueryServiceHelper.exists((String) getModel().getValue("sourcetype", i), getModel().getValue("billid", i))) {
                    getModel().setValue("enter_errmessage", ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2", "fi-cas-formplugin", new Object[0]), i);
                }
            }
            int bankindexs = getModel().getEntryRowCount("bank_entry");
            for (int i = 0; i < bankindexs; i++) {
                // Same check for journal-side rows, using banksourcetype and bankbillid and
                // writing to bank_errmessage.
                if (!QueryServiceHelper.exists((String) getModel().getValue("banksourcetype", i), getModel().getValue("bankbillid", i))) {
                    getModel().setValue("bank_errmessage", ResManager.loadKDString("该数据已被删除", "BalanceAdjustEditPlugin_2", "fi-cas-formplugin", new Object[0]), i);
                }
            }
        }

        // Marks the bill as already saved, so bar_submit in itemClick invokes submit directly.
        // Clearing the dirty flag keeps the rebuilt entries from counting as user edits.
        getPageCache().put("saveed", "1");
        getView().getModel().setDataChanged(false);

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // isinit hides every button that would save, submit or unaudit the bill, leaving it
        // read-only.
        if (customParams.containsKey("isinit")) {
            getView().setVisible(false, new String[] {"bar_save", "bar_submit", "bar_refresh", "btn_submit", "btn_unaudit"});
        }
    }

    /**
     * For a new bill opened as a preview, org, accountbank, currency and enddate must all be
     * present and non-empty; otherwise the form stays empty with a tip. Any failed check below
     * returns before entries are built, leaving the header only partly filled.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, new String[] {"bar_save", "bar_audit", "bar_refresh"});
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.containsKey("org") && customParams.containsKey("accountbank") &&
                customParams.containsKey("currency") && customParams.containsKey("enddate")) {
            if (CasHelper.isEmpty(customParams.get("org")) || CasHelper.isEmpty(customParams.get("accountbank")) ||
                    CasHelper.isEmpty(customParams.get("currency")) || CasHelper.isEmpty(customParams.get("enddate"))) {
                getView().showTipNotification(ResManager.loadKDString("数据不完整，预览失败。", "BalanceAdjustEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Save and refresh become available only for a complete preview; isinit hides them
            // again straight after.
            getView().setVisible(true, new String[] {"bar_save", "bar_refresh"});
            if (customParams.containsKey("isinit")) {
                getView().setVisible(false, new String[] {"bar_save", "bar_submit", "bar_refresh", "btn_submit", "btn_unaudit"});
            }

            // Parameters may arrive as numbers or strings; getLong converts through their string
            // form, so "123" and 123 both give 123L.
            Long orgId = getLong(customParams.get("org"));
            Long accountBankId = getLong(customParams.get("accountbank"));
            Long currencyId = getLong(customParams.get("currency"));
            // enddate must be in yyyy-MM-dd HH:mm:ss form for this parse.
            Date endDate = DateUtils.stringToDate(String.valueOf(customParams.get("enddate")), "yyyy-MM-dd HH:mm:ss");
            setValue("org", orgId);
            setValue("bankaccount", accountBankId);
            setValue("currency", currencyId);
            setValue("bizdate", endDate);
            // The period is set only when one covers the end date; the entries are still built
            // without it.
            DynamicObject periodByDate = PeriodHelper.getPeriodByDate(orgId.longValue(), endDate);
            if (periodByDate != null)
                setValue("period", periodByDate);
            getView().setVisible(false, new String[] {"billstatus"});

            DynamicObject initObj = PeriodHelper.getCasInitInfo(orgId);
            if (initObj == null) {
                getView().showTipNotification(ResManager.loadKDString("组织初始化未完成。", "BalanceAdjustEditPlugin_5", "fi-cas-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }
            DynamicObject startperiod = initObj.getDynamicObject("startperiod");
            if (startperiod == null) {
                getView().showTipNotification(ResManager.loadKDString("组织启用期间为空。", "BalanceAdjustEditPlugin_6", "fi-cas-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }
            Date startDate = startperiod.getDate("begindate");
            // For example, a start period beginning on the first of a month and an enddate in the
            // previous month stops here, unless the form was opened with isinit.
            if (endDate.before(startDate) && !customParams.containsKey("isinit")) {
                getView().showTipNotification(ResManager.loadKDString("截止日期小于组织启用期间的开始日期！", "BalanceAdjustEditPlugin_1", "fi-cas-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }
            getNewEntryInfo(orgId, accountBankId, currencyId, endDate);
        }
        // Printing is offered only when the caller passed a billno.
        if (customParams != null && !customParams.containsKey("billno"))
            getView().setVisible(false, new String[] {"bar_print"});
    }

    /**
     * Fetches starting balances and the unchecked items of both sides, then fills the header
     * amounts and entries. The bank account's creating organization, not orgId, selects the
     * cashier init record, the statement balance and the already-checked ids. orgId selects the
     * period and the reconciliation init.
     */
    private void getNewEntryInfo(Long orgId, Long accountBankId, Long currencyId, Date endDate) {
        DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
        Long createOrgId = (Long)accountBank.getDynamicObject("createorg").getPkValue();
        DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);
        // The end date is passed through DateUtils.getBeforeDate together with the current time,
        // and every query below uses this result rather than the raw parameter.
        endDate = DateUtils.getBeforeDate(endDate, new Date());

        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
        BigDecimal journalbalamt = BigDecimal.ZERO;
        BigDecimal statmntbalamt = BigDecimal.ZERO;
        // With the balance model enabled, both balances come from queryByBalanceModel over the
        // period containing the end date, starting at its begin date. getPeriodByDate must find a
        // period here, because its begin date is read without a null check.
        if (useBalanceModel) {
            logger.info("---->>> BalanceAdjustEditPlugin.getNewEntryInfo(),orgId={},endDate={}", orgId, DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"));
            DynamicObject period = PeriodHelper.getPeriodByDate(orgId.longValue(), endDate);
            Date startDate = period.getDate("begindate");
            journalbalamt = this.balanceCountService.queryByBalanceModel(BalanceType.JOURNAL, orgId, accountBankId, currencyId, startDate, endDate);
            statmntbalamt = this.balanceCountService.queryByBalanceModel(BalanceType.STATE, orgId, accountBankId, currencyId, startDate, endDate);
            logger.info("---->>> BalanceAdjustEditPlugin.getNewEntryInfo(),query balance from balance-model, journalbalamt={},statmntbalamt={}",
                    String.valueOf(journalbalamt), String.valueOf(statmntbalamt));
        } else {
            // Otherwise the journal balance is taken per bank account and the statement balance
            // per creating organization, both as of the end date.
            journalbalamt = this.balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            statmntbalamt = this.balanceCountService.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);
        }

        // Ids returned by getHasCheckedByDate are added back into the entries even though the
        // ischeck filter in getNoReachQfilter excludes them. They arrive as strings and are parsed
        // to Long to match the id column.
        List<String> stateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankstatement");
        List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankjournal");
        List<Long> stateIdsNew = new ArrayList<>(stateIds.size());
        if (stateIds.size() > 0)
            stateIds.forEach(o -> stateIdsNew.add(Long.valueOf(Long.parseLong(o))));
        List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
        if (journalIds.size() > 0)
            journalIds.forEach(o -> journalIdsNew.add(Long.valueOf(Long.parseLong(o))));
        DynamicObject recInitObject = getRecInit(orgId);
        // The pairing is crossed: unchecked statement lines adjust the journal balance, and
        // unchecked journal lines adjust the statement balance. The statement filter uses the
        // reconciliation init from getRecInit; the journal filter uses the cashier init of the
        // creating organization.
        adJustAmount(journalbalamt, endDate, "cas_bankstatement", new QFilter[] { getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, Boolean.valueOf(false)) }, stateIdsNew);
        adJustAmount(statmntbalamt, endDate, "cas_bankjournal", new QFilter[] { getNoReachQfilter(initObj, accountBankId, currencyId, endDate, Boolean.valueOf(true)) }, journalIdsNew);
    }

    /**
     * Loads one side's unchecked rows plus the extra ids, totals their credit and debit amounts
     * into the header, and appends the rows to the matching entry. startbalamt is the balance of
     * the opposite book, which these rows adjust.
     */
    private void adJustAmount(BigDecimal startbalamt, Date endDate, String sourceType, QFilter[] procFilters, List<Long> ids) {
        BigDecimal adjustamt = new BigDecimal("0");
        BigDecimal creditSum = new BigDecimal("0");
        BigDecimal debitSum = new BigDecimal("0");

        //扩展字段映射
        Map<String, String> extMap = sourceType.equals("cas_bankstatement")
                ? BalanceAdjustHelper.getExtFieldMap(false)
                : BalanceAdjustHelper.getExtFieldMap(true);
        // Extension columns are appended to the standard select list so applyExtFieldsToEntryForm
        // can read them from the same rows. The statement side asks getExtFieldMap for false, the
        // journal side for true.
        String selectProps = BalanceAdjustHelper.appendExtFields(getQueryStr(sourceType), extMap.values());
        String orderBy = "cas_bankstatement".equals(sourceType)
                ? "bizdate asc, debitamount desc" : "bookdate asc, createtime asc";

        DynamicObjectCollection colls = QueryServiceHelper.query(sourceType, selectProps, procFilters, orderBy);
        // Ids already returned by the filter query, used so no extra id is loaded twice.
        Set<Long> idsOnce = colls.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        List<Long> willQueryIds = new ArrayList<>();
        // Extra ids are queried only when they are not in the first result; when the first result
        // is empty, the whole list is used. Example: ids [1,2,3] with idsOnce {2} queries only 1
        // and 3.
        if (null != ids && ids.size() > 0) {
            if (null != idsOnce && idsOnce.size() > 0) {
                for (Long id : ids) {
                    if (!idsOnce.contains(id))
                        willQueryIds.add(id);
                }
            } else {
                willQueryIds = ids;
            }

            logger.info("========will query willQueryIds：{}",Integer.valueOf(willQueryIds.size()));
            if (willQueryIds.size() > 0) {
                // This second query drops the accountbank, currency, ischeck and date conditions
                // and keeps only isvalid, plus isbank for statements, so checked rows named in the
                // list are included.
                QFilter qFilter = new QFilter("id", "in", willQueryIds);
                if (sourceType.equals("cas_bankstatement"))
                    qFilter.and(new QFilter("isbank", "=", "1"));
                qFilter.and(new QFilter("isvalid", "=", "1"));
                DynamicObjectCollection collsByIds = QueryServiceHelper.query(sourceType, selectProps, new QFilter[] { qFilter }, orderBy);
                if (null != collsByIds && collsByIds.size() > 0)
                    colls.addAll(collsByIds);
            }
        }
        // The merged list is sorted again because the extra rows were appended after the first
        // query's ordering. Statements sort by bizdate, then larger debitamount first; journals
        // sort by bookdate, then createtime. compareDate puts missing dates last.
        if ("cas_bankstatement".equals(sourceType)) {
            colls.sort((o1, o2) -> {
                Date d1 = o1.getDate("bizdate");
                Date d2 = o2.getDate("bizdate");
                int cmp = compareDate(d1, d2);
                if (cmp != 0) return cmp;
                return o2.getBigDecimal("debitamount").compareTo(o1.getBigDecimal("debitamount"));
            });
        } else {
            colls.sort((o1, o2) -> {
                Date d1 = o1.getDate("bookdate");
                Date d2 = o2.getDate("bookdate");
                int cmp = compareDate(d1, d2);
                if (cmp != 0) return cmp;
                Date c1 = o1.getDate("createtime");
                Date c2 = o2.getDate("createtime");
                return compareDate(c1, c2);
            });
        }

        // Preview parameters can add opening amounts. journal, plus getAmountByPeriod when org,
        // startPeriod and acct are set, raises the journal balance; statem raises the statement
        // balance.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object journal = customParams.get("journal");
        Object statem = customParams.get("statem");
        Object orgId = customParams.get("org");
        Object periodId = customParams.get("startPeriod");
        Object acctId = customParams.get("acct");
        Object currency = customParams.get("currency");
        // The totals cover every row, including those loaded from the extra checked ids.
        for (DynamicObject obj : colls) {
            creditSum = creditSum.add(obj.getBigDecimal("creditamount"));
            debitSum = debitSum.add(obj.getBigDecimal("debitamount"));
        }
        if (sourceType.equals("cas_bankstatement")) {
            if (customParams.containsKey("journal")) {
                if (CasHelper.isNotEmpty(orgId) && CasHelper.isNotEmpty(periodId) && CasHelper.isNotEmpty(acctId)) {
                    BigDecimal amountByPeriod = BalanceAdjustHelper.getAmountByPeriod(Long.parseLong(String.valueOf(periodId)),
                            Long.parseLong(String.valueOf(acctId)), Long.parseLong(String.valueOf(orgId)), Long.parseLong(String.valueOf(currency)));
                    startbalamt = amountByPeriod.add(startbalamt);
                }
                // journal is cast to BigDecimal, so the caller must pass it as a BigDecimal.
                startbalamt = startbalamt.add((BigDecimal)journal);
            }
            // Statement credits are bank receipts not yet in the journal, and debits are bank
            // payments not yet in it. Example: journal balance 1000, credits 200 and debits 50
            // give an adjusted journal balance of 1150.
            adjustamt = startbalamt.add(creditSum).subtract(debitSum);
            getModel().setValue("journalbalamt", startbalamt);
            getModel().setValue("bankgotamt", creditSum);
            getModel().setValue("bankpayedamt", debitSum);
            getModel().setValue("adjustjournalamt", adjustamt);
        } else {
            if (CasHelper.isNotEmpty(statem))
                startbalamt = startbalamt.add((BigDecimal)statem);
            // Journal debits are receipts not yet on the statement and credits are payments not
            // yet on it, so the signs are reversed. Example: statement balance 900, debits 300 and
            // credits 100 give 1100.
            adjustamt = startbalamt.add(debitSum).subtract(creditSum);
            getModel().setValue("statmntbalamt", startbalamt);
            getModel().setValue("entprgotamt", debitSum);
            getModel().setValue("entprpayedamt", creditSum);
            getModel().setValue("adjuststatementamt", adjustamt);
        }
        // Entry rows must exist before extension fields are copied, because
        // applyExtFieldsToEntryForm writes into the rows this call appends.
        getTableVsSetter(sourceType, colls);
        //同步扩展字段（空值保护 + 同步后统一刷新视图）
        applyExtFieldsToEntryForm(sourceType, colls, extMap);
    }

    /**
     * Builds the filter for unchecked, valid items of one bank account and currency. A date bound
     * (bookdate for journals, bizdate for statements) is added only when initObj exists and
     * isfinishinit is true; otherwise items of any date match. Statement filters also require
     * isbank = 1.
     */
    public QFilter getNoReachQfilter(DynamicObject initObj, Long accountBankId, Long currencyId, Date endDate, Boolean isJournal) {
        QFilter procFilters = new QFilter("accountbank", "=", accountBankId);
        procFilters = procFilters.and(new QFilter("currency", "=", currencyId));
        procFilters = procFilters.and(new QFilter("ischeck", "=", "0"));
        procFilters = procFilters.and(new QFilter("isvalid", "=", "1"));
        // Kept as the result for the case where no date bound applies.
        QFilter noReachFilter = procFilters.copy();
        // The end date again goes through getBeforeDate with the current time, then through
        // getDataFormat with false, the same flag getBalance uses for the upper end of a day
        // range.
        Date date = DateUtils.getBeforeDate(endDate, new Date());
        date = DateUtils.getDataFormat(date, false);
        if (initObj != null && initObj.getBoolean("isfinishinit"))
            noReachFilter = procFilters.and(new QFilter(isJournal.booleanValue() ? "bookdate" : "bizdate", "<=", date));
        if (!isJournal.booleanValue())
            noReachFilter.and(new QFilter("isbank", "=", "1"));
        return noReachFilter;
    }

    /**
     * Appends one entry row per item in colls and carries over reasons typed on an earlier bill.
     * Without org, accountbank and currency parameters, reasons come from the current bill id. In
     * a preview they come from the latest bill by bizdate for that org, bank account and currency.
     */
    public void getTableVsSetter(String sourceType, DynamicObjectCollection colls) {
        Map<Object, String> reasonMap = new HashMap<>();
        Object balAdjustId = null;
        QFilter[] reasonFilters = null;
        String reasonSelProp = "";
        DynamicObjectCollection reasonColl = null;
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null || (!customParams.containsKey("org") || !customParams.containsKey("accountbank") ||
                !customParams.containsKey("currency"))) {
            balAdjustId = getModel().getValue("id");
        } else {
            reasonFilters = new QFilter[3];
            reasonFilters[0] = new QFilter("org", "=", customParams.get("org")); reasonFilters[1] = new QFilter("bankaccount", "=", customParams.get("accountbank"));
            reasonFilters[2] = new QFilter("currency", "=", customParams.get("currency"));
            reasonSelProp = "id";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust", reasonSelProp, reasonFilters, "bizdate desc");
            if (!reasonColl.isEmpty())
                balAdjustId = reasonColl.get(0).get("id");
        }
        // Reasons are keyed by the source row id; when an id appears more than once, the first
        // reason is kept.
        if ("cas_bankjournal".equals(sourceType)) {
            reasonFilters = new QFilter[2];
            reasonFilters[0] = new QFilter("id", "=", balAdjustId);
            reasonFilters[1] = new QFilter("bank_entry.banksourcetype", "=", sourceType);
            reasonSelProp = "bank_entry.bankbillid, bank_entry.bank_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust",
                    reasonSelProp, reasonFilters, null);
            if (!reasonColl.isEmpty())
                reasonMap = reasonColl.stream()
                        .collect(Collectors.toMap(dyn -> dyn.get("bank_entry.bankbillid"), dyn -> dyn.getString("bank_entry.bank_reason"), (e1, e2) -> e1));
        } else {
            reasonFilters = new QFilter[2];
            reasonFilters[0] = new QFilter("id", "=", balAdjustId);
            reasonFilters[1] = new QFilter("enter_entry.sourcetype", "=", sourceType);
            reasonSelProp = "enter_entry.billid, enter_entry.enter_reason";
            reasonColl = QueryServiceHelper.query("cas_balanceadjust",
                    reasonSelProp, reasonFilters, null);
            if (!reasonColl.isEmpty())
                reasonMap = reasonColl.stream()
                        .collect(Collectors.toMap(dyn -> dyn.get("enter_entry.billid"), dyn -> dyn.getString("enter_entry.enter_reason"), (e1, e2) -> e1));
        }
        // All rows are built in one TableValueSetter and created in a single batch between
        // beginInit and endInit, then the entry view is refreshed once.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        String entry = "cas_bankjournal".equals(sourceType) ? "bank_entry" : "enter_entry";
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        setFieldValue(vs, colls, sourceType, reasonMap);
        model.batchCreateNewEntryRow(entry, vs);
        model.endInit();
        getView().updateView(entry);
    }

    /**
     * Declares the columns for the target entry and adds one row per item, in the order of colls.
     * For journal rows it first resolves related vouchers, so each row can show voucher and source
     * bill numbers.
     */
    private void setFieldValue(TableValueSetter vs, DynamicObjectCollection colls, String sourceType, Map<Object, String> reasonMap) {
        if ("cas_bankjournal".equals(sourceType)) {
            addBankField(vs);
            Set<Long> rowIds = new HashSet<>();
            colls.forEach(c -> rowIds.add(Long.valueOf(c.getString("id"))));
            // Journals are reloaded with their source bill fields so VoucherMatcher can find the
            // vouchers linked to each one.
            DynamicObject[] journals = BusinessDataServiceHelper.load("cas_bankjournal", "id,sourcebilltype,sourcebillid,sourcebillnumber", new QFilter[] {
                    new QFilter("id", "in", rowIds) });
            Map<DynamicObject, Collection<Long>> voucherJournalMap = (new VoucherMatcher()).findRelatedVouchers(Arrays.asList(journals), "cas_bankjournal");
            Map<DynamicObject, SourceNumber> result = new HashMap<>();
            // getVoucherFields returns null here, so only the voucher type name and number are
            // read unless a subclass supplies more fields.
            String fields = "vouchertype.name,billno";
            if (getVoucherFields() != null && getVoucherFields().size() > 0) {
                fields = fields + "," + String.join(",", getVoucherFields());
            }
            Map<Long, DynamicObject> voucherMap = (new VoucherBookService()).queryVouchers(voucherJournalMap, fields);
            Map<String, List<DynamicObject>> resultMap = new HashMap<>();
            voucherJournalMap.forEach((journal, voucherPks) -> {
                List<String> voucherTypeNos = new ArrayList<>();
                List<String> voucherBillNos = new LinkedList<>();
                voucherPks.forEach(voucherPk -> {
                    DynamicObject voucher = voucherMap.get(voucherPk);
                    if (voucher != null) {
                        String voucherType = voucher.getString("vouchertype.name");
                        String voucherNumber = voucher.getString("billno");
                        // Each voucher appears as its type name and number joined by a space, and
                        // several vouchers are joined by commas. For example, vouchers of type T
                        // numbered 1 and 2 give "T 1,T 2".
                        String voucherTypeNumber = voucherType + " " + voucherNumber;
                        voucherTypeNos.add(voucherTypeNumber);
                        voucherBillNos.add(voucherNumber);
                        // Vouchers are also grouped per journal id: computeIfAbsent creates the
                        // list and computeIfPresent appends to it.
                        resultMap.computeIfAbsent(journal.getString("id"), k -> new ArrayList<>());
                        resultMap.computeIfPresent(journal.getString("id"), (k, v) -> {
                            v.add(voucher);
                            return v;
                        });
                    }
                });
                String sourceBillType = journal.getString("sourcebilltype");
                SourceNumber sourceNumber = new SourceNumber();
                sourceNumber.setSourceType(sourceBillType);
                sourceNumber.setVoucherNo(String.join(",", voucherTypeNos));
                // For journals whose source bill type is gl_voucher, the bill number column lists
                // the voucher numbers; otherwise it shows the source bill number.
                if ("gl_voucher".equals(sourceBillType)) {
                    sourceNumber.setBillno(String.join(",", voucherBillNos));
                } else {
                    sourceNumber.setBillno(journal.getString("sourcebillnumber"));
                }
                result.put(journal, sourceNumber);
            });
            Map<String, SourceNumber> numMap = new HashMap<>();
            // Re-keyed by the journal id string so each row in colls can find its numbers.
            result.keySet().forEach(key -> numMap.put(key.getString("id"), result.get(key)));
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject obj = colls.get(i);
                SourceNumber sourceNumber = numMap.get(obj.getString("id"));
                addBankRow(vs, obj, sourceType, reasonMap, sourceNumber, resultMap);
            }
        } else {
            addStatementField(vs);
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject obj = colls.get(i);
                addStatemRow(vs, obj, reasonMap);
            }
        }
    }

    /**
     * Declares the enter_entry columns. Their order must match the value order in addStatemRow,
     * because TableValueSetter pairs columns and values by position.
     */
    public void addStatementField(TableValueSetter vs) {
        vs.addField("billid", new Object[0]);
        vs.addField("sourceType", new Object[0]);
        vs.addField("enter_bizdate", new Object[0]);
        vs.addField("enter_description", new Object[0]);
        vs.addField("enter_settletype", new Object[0]);
        vs.addField("enter_settlenumber", new Object[0]);
        vs.addField("enter_creditamount", new Object[0]);
        vs.addField("enter_debitamount", new Object[0]);
        vs.addField("ratesdate", new Object[0]);
        vs.addField("tradenumber", new Object[0]);
        vs.addField("source", new Object[0]);
        vs.addField("balanceamt", new Object[0]);
        vs.addField("enter_reason", new Object[0]);
        vs.addField("bankdetailno", new Object[0]);
        vs.addField("oppunit", new Object[0]);
        vs.addField("oppbank", new Object[0]);
        vs.addField("oppaccountnumber", new Object[0]);
    }

    /**
     * Fills one statement row; sourcetype is always cas_bankstatement, and the amounts are copied
     * into new BigDecimal instances. Example of positional pairing: the seventh value,
     * creditamount, lands in enter_creditamount.
     */
    public void addStatemRow(TableValueSetter vs, DynamicObject obj, Map<Object, String> reasonMap) {
        vs.addRow(new Object[] { obj.get("id"), "cas_bankstatement", obj.getDate("bizdate"), obj
                .getString("description"), obj.getString("settlementtype.name"), obj.getString("settlementnumber"), new BigDecimal(obj.getBigDecimal("creditamount").toString()), new BigDecimal(obj
                .getBigDecimal("debitamount").toString()), obj.getDate("ratesdate"), obj.getString("tradenumber"), obj.getString("source"), obj
                .getBigDecimal("balanceamt"), reasonMap.get(obj.get("id")), obj.getString("bankdetailno"), obj.getString("oppunit"), obj
                .getString("oppbank"), obj.getString("oppaccountnumber") });
    }

    /**
     * Fills one bank_entry row in the column order of addBankField. The source bill type is shown
     * by its SourceBillTypeEnum name, createtime goes to sysdate, and sourceNumber supplies the
     * bill and voucher numbers.
     */
    public void addBankRow(TableValueSetter vs, DynamicObject obj, String sourceType, Map<Object, String> reasonMap, SourceNumber sourceNumber, Map<String, List<DynamicObject>> resultMap) {
        vs.addRow(new Object[] { obj.get("org"), obj.getDate("bookdate"), obj.getDate("bizdate"), obj
                .getString("description"), obj.getString("settlementtype.name"), obj.getString("settlementnumber"), SourceBillTypeEnum.getName(obj.getString("sourcebilltype")), sourceNumber

                .getBillno(), sourceNumber.getVoucherNo(), obj.getBigDecimal("debitamount"), obj.getBigDecimal("creditamount"), sourceType, obj

                .getString("id"), obj.getDate("pddate"), obj.getDate("avddate"), obj.getDate("preparationdate"), obj.getDate("createtime"), obj

                .getString("source"), obj.getString("cashier.name"), obj.getString("feepayer"), reasonMap.get(obj.get("id")), obj.getString("oppunit"),

                obj.getString("oppacctnumber"), obj.getString("oppbank") });
    }


    /**
     * Declares the 24 bank_entry columns in the order in which addBankRow supplies its values.
     */
    public void addBankField(TableValueSetter vs) {
        vs.addField("bank_org", new Object[0]);
        vs.addField("bank_bookdate", new Object[0]);
        vs.addField("bank_bizdate", new Object[0]);
        vs.addField("bank_description", new Object[0]);
        vs.addField("bank_settletype", new Object[0]);
        vs.addField("bank_settlenumber", new Object[0]);
        vs.addField("bank_billtype", new Object[0]);
        vs.addField("bank_billnumber", new Object[0]);
        vs.addField("bank_vouchernumber", new Object[0]);
        vs.addField("bank_debitamount", new Object[0]);
        vs.addField("bank_creditamount", new Object[0]);
        vs.addField("banksourceType", new Object[0]);
        vs.addField("bankbillid", new Object[0]);
        vs.addField("pddate", new Object[0]);
        vs.addField("avddate", new Object[0]);
        vs.addField("preparationdate", new Object[0]);
        vs.addField("sysdate", new Object[0]);
        vs.addField("banksource", new Object[0]);
        vs.addField("cashier", new Object[0]);
        vs.addField("feepayer", new Object[0]);
        vs.addField("bank_reason", new Object[0]);
        vs.addField("bankoppunit", new Object[0]);
        vs.addField("oppacctnumber", new Object[0]);
        vs.addField("bankoppbank", new Object[0]);
    }

    /**
     * Extension hook for extra voucher fields read in setFieldValue; null or empty means none are
     * added.
     */
    public Set<String> getVoucherFields() {
        return null;
    }

    /**
     * Copies configured extension fields from the source rows into the entry rows just appended.
     * Mappings with a blank key or value, and mappings that target a standard entry field, are
     * dropped. A missing source property or a failing setValue only logs a warning, so a bad
     * mapping never stops the entry from being built.
     */
    private void applyExtFieldsToEntryForm(String sourceType, DynamicObjectCollection colls, Map<String, String> extMap) {
        if (colls == null || colls.isEmpty() || extMap == null || extMap.isEmpty())
            return;
        boolean isBankEntry = "cas_bankjournal".equals(sourceType);
        String entryKey = isBankEntry ? "bank_entry" : "enter_entry";
        Set<String> stdFields = isBankEntry ? BalanceAdjustHelper.BANK_ENTRY_STD_FIELDS : BalanceAdjustHelper.ENTER_ENTRY_STD_FIELDS;

        //过滤生效映射：禁止覆盖标准字段/过滤空映射
        Map<String, String> validMap = new LinkedHashMap<>(extMap.size());
        for (Map.Entry<String, String> e : extMap.entrySet()) {
            String entryField = e.getKey();
            String sourceField = e.getValue();
            if (entryField == null || entryField.isEmpty() || sourceField == null || sourceField.isEmpty())
                continue;
            if (stdFields.contains(entryField)) {
                logger.warn("BalanceAdjustExt: skip std field [{}], ext point cannot overwrite standard product field.", entryField);
                continue;
            }
            validMap.put(entryField, sourceField);
        }
        if (validMap.isEmpty())
            return;
        //本次 colls 对应的起始行号（追加在末尾）
        int total = getModel().getEntryRowCount(entryKey);
        // The rows for colls are the last colls.size() rows, since getTableVsSetter appends them.
        // Example: 12 rows after appending 5 gives start 7, filling rows 7 to 11. A negative start
        // is clamped to 0.
        int start = total - colls.size();
        if (start < 0)
            start = 0;
        //同步：合并刷新
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        // endInit sits in finally so the model leaves init mode even if a write throws.
        model.beginInit();
        try {
            for (int i = 0; i < colls.size(); i++) {
                DynamicObject obj = colls.get(i);
                int row = start + i;
                for (Map.Entry<String, String> m : validMap.entrySet()) {
                    String entryField = m.getKey();
                    String sourceField = m.getValue();
                    if (!obj.containsProperty(sourceField)) {
                        logger.warn("BalanceAdjustExt: source field [{}] not exists on source bill, skipped.", sourceField);
                        continue;
                    }
                    try {
                        model.setValue(entryField, obj.get(sourceField), row);
                    } catch (Exception ex) {
                        //表单字段未加或拼错：不影响主流程，记录后继续
                        logger.warn("BalanceAdjustExt: entry field [{}] set failed, maybe not exists on form, skipped. err={}", entryField, ex.getMessage());
                    }
                }
            }
        } finally {
            model.endInit();
        }
        getView().updateView(entryKey);
    }

    /**
     * Returns the columns shared by both sources plus those each row builder reads: bookdate,
     * source bill and cashier fields for journals; detail and counterparty fields for statements.
     */
    public String getQueryStr(String sourceType) {
        String str = "id, org,accountbank, currency, creditamount, debitamount,bizdate,description,settlementtype,settlementtype.name,settlementnumber,source";
        if ("cas_bankjournal".equals(sourceType))
            return str + ",bookdate,sourcebilltype,sourcebillid, sourcebillnumber,pddate,avddate,preparationdate,createtime,cashier.name,feepayer,oppunit,oppacctnumber,oppbank";
        return str + ",bankvouvherno,bankdetailno,oppbank,oppaccountnumber,ratesdate,tradenumber,balanceamt, oppunit";
    }

    /**
     * Converts through the string form, so it throws NumberFormatException for values that are not
     * whole numbers.
     */
    private Long getLong(Object obj) {
        return Long.valueOf(String.valueOf(obj));
    }

    /**
     * bar_refresh rebuilds both entries from the bill header. bar_save and bar_submit run the
     * overwrite checks before invoking the operation.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("bar_refresh".equals(itemKey)) {
            Long orgId = getPk("org");
            Date endDate = (Date)getModel().getValue("bizdate");
            Long accountBankId = getPk("bankaccount");
            Long currencyId = getPk("currency");
            getModel().deleteEntryData("enter_entry");
            getModel().deleteEntryData("bank_entry");
            // As in getNewEntryInfo, the creating organization of the bank account selects the
            // init record, the statement balance and the checked ids. The balance model setting is
            // not consulted here; balances always come from getJournalBalanceByAccount and
            // getStatmBalance.
            DynamicObject accountBank = AccountBankHelper.getAccountBankById(accountBankId);
            Long createOrgId = (Long)accountBank.getDynamicObject("createorg").getPkValue();
            DynamicObject initObj = PeriodHelper.getCasInitInfo(createOrgId);

            BalanceCountService balanceSerVice = new BalanceCountService();
            endDate = DateUtils.getBeforeDate(endDate, new Date());
            BigDecimal journalbalamt = balanceSerVice.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            BigDecimal statmntbalamt = balanceSerVice.getStatmBalance(createOrgId, accountBankId, currencyId, endDate);
            List<String> sateIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankstatement");
            List<String> journalIds = BalanceAdjustHelper.getHasCheckedByDate(createOrgId, accountBankId, currencyId, endDate, "cas_bankjournal");
            List<Long> stateIdsNew = new ArrayList<>(sateIds.size());
            if (sateIds.size() > 0)
                sateIds.forEach(o -> stateIdsNew.add(Long.valueOf(Long.parseLong(o))));
            List<Long> journalIdsNew = new ArrayList<>(journalIds.size());
            if (journalIds.size() > 0)
                journalIds.forEach(o -> journalIdsNew.add(Long.valueOf(Long.parseLong(o))));
            DynamicObject recInitObject = getRecInit(orgId);
            adJustAmount(journalbalamt, endDate, "cas_bankstatement", new QFilter[] { getNoReachQfilter(recInitObject, accountBankId, currencyId, endDate, Boolean.valueOf(false)) }, stateIdsNew);
            adJustAmount(statmntbalamt, endDate, "cas_bankjournal", new QFilter[] { getNoReachQfilter(initObj, accountBankId, currencyId, endDate, Boolean.valueOf(true)) }, journalIdsNew);
            // Clears the dirty flag so the rebuilt rows are not treated as user edits.
            getModel().setDataChanged(false);
        }
        if ("bar_save".equals(itemKey) || "bar_submit".equals(itemKey)) {
            // Once the bill has been saved or loaded (saveed is in the page cache), submit runs
            // without the checks below; save always runs them.
            if ("bar_submit".equals(itemKey) && getPageCache().get("saveed") != null) {
                getView().invokeOperation("submit");
            } else {
                Object date = getModel().getValue("bizdate");
                String dateStr = DateUtils.formatString((Date)date, "yyyy-MM-dd");
                // getBalance returns one of three things: a status for a non-saved bill on the
                // same day, a yyyy-MM-dd date for a saved bill up to that day, or an empty string.
                String balance = getBalance();
                // A result longer than one character is taken as such a date. The user must
                // confirm overwriting that bill, and the callback id tells confirmCallBack which
                // operation to run.
                if (!CasHelper.isEmpty(balance) && balance.length() > 1) {
                    getView().showConfirm(
                            String.format(
                                    ResManager.loadKDString("是否继续操作？此次操作将覆盖%s的余额调节表。", "CheckResultPlugin_9", "fi-cas-formplugin", new Object[0]),
                                    new Object[] { balance }), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(
                                    "bar_save".equals(itemKey) ? "CONFIRM_BALANCE_CALLBACK_SAVE" : "CONFIRM_BALANCE_CALLBACK_SUBMIT", this));
                    return;
                }

                // A bill already submitted or audited for that day blocks the operation.
                if (BillStatusEnum.SUBMIT.getValue().equals(balance)) {
                    getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已提交。", "CheckResultPlugin_10", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if (BillStatusEnum.AUDIT.getValue().equals(balance)) {
                    getView().showTipNotification(ResManager.loadKDString("生成失败，系统中当日余额调节表已审批。", "CheckResultPlugin_11", "fi-cas-formplugin", new Object[0]));
                    return;
                }

                // Any bill for the same org, bank account and currency dated after the end of this
                // day also blocks it, so a bill can only be added on or after the latest existing
                // one.
                QFilter dateFilter = new QFilter("bizdate", ">", DateUtils.getDataFormat((Date)date, false));

                boolean exsitLargerDateBalance = QueryServiceHelper.exists("cas_balanceadjust", new QFilter[] { getBaseQfilter(), dateFilter });
                if (exsitLargerDateBalance) {
                    String error = String.format(
                            ResManager.loadKDString("生成失败。系统中已存在%1$s之后的余额调节表，如需继续，请将%2$s之后的余额调节表删除后再进行操作。", "CheckResultPlugin_35",
                                    "fi-cas-formplugin", new Object[0]),
                            dateStr, dateStr);
                    getView().showTipNotification(error);
                    return;
                }
                String opKey = "bar_save".equals(itemKey) ? "save" : "submit";
                OperateOption option = OperateOption.create();
                // directsubmit = 1 is passed to the operation, just as confirmCallBack does after
                // a Yes.
                option.setVariableValue("directsubmit", "1");
                getView().invokeOperation(opKey, option);
            }
        }
    }

    /**
     * Adjusts toolbar visibility after successful operations only. A successful save also sets
     * saveed, so the next submit skips the checks in itemClick.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().setVisible(false, new String[] {"bar_save"});
            getPageCache().put("saveed", "1");
            getView().setVisible(true, new String[] {"billstatus", "bar_print"});
        } else if ("submit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().setVisible(true, new String[] {"billstatus", "bar_audit"});
        } else if ("unaudit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            getView().setVisible(true, new String[] {"btn_submit"});
        }
    }

    /**
     * Runs save or submit with directsubmit = 1 only when the user answered Yes; any other answer
     * leaves the bill unchanged.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        OperateOption option = OperateOption.create();
        if (id.equals("CONFIRM_BALANCE_CALLBACK_SAVE") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            getView().invokeOperation("save", option);
        }
        if (id.equals("CONFIRM_BALANCE_CALLBACK_SUBMIT") && MessageBoxResult.Yes.equals(res)) {
            option.setVariableValue("directsubmit", "1");
            getView().invokeOperation("submit", option);
        }
    }

    /**
     * Looks for an existing bill for the same org, bank account and currency in two steps. First
     * it looks for a bill on the bizdate whose status is not SAVE and returns that status. Then,
     * from the begin date of the organization's start period up to the bizdate, it returns the
     * bizdate of the first bill in SAVE status, formatted as yyyy-MM-dd. If neither exists it
     * returns an empty string. The organization must have a cashier init record with a start
     * period.
     */
    public String getBalance() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject initObj = PeriodHelper.getCasInitInfo(org.getLong("id"));
        DynamicObject startperiod = initObj.getDynamicObject("startperiod");
        Date date = (Date)getModel().getValue("bizdate");
        QFilter filterSubmit = getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(date, true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)))
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        // The DataSet is closed by try-with-resources, and only its first row is used.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_balanceadjust", "id,billstatus", new QFilter[] { filterSubmit }, null)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                return row.getString("billstatus");
            }
        }
        QFilter filter = getBaseQfilter().and("bizdate", ">=", DateUtils.getDataFormat(startperiod.getDate("begindate"), true)).and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(date, false)));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_balanceadjust", "id,billstatus,bizdate", new QFilter[] { filter }, null)) {
            // No order is given, so when several saved bills exist, the date returned depends on
            // the query's result order.
            while (ds.hasNext()) {
                Row row = ds.next();
                if (BillStatusEnum.SAVE.getValue().equals(row.getString("billstatus")))
                    return DateUtils.formatString(row.getDate("bizdate"), "yyyy-MM-dd");
            }
        }
        return "";
    }

    /**
     * Builds a filter on the header's bank account, org and currency, shared by getBalance and the
     * later-bill check; all three header values must be set.
     */
    private QFilter getBaseQfilter() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject accountBank = (DynamicObject)getModel().getValue("bankaccount");
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        QFilter filter = new QFilter("bankaccount", "=", Long.valueOf(accountBank.getLong("id")));
        filter = filter.and("org", "=", org.getPkValue()).and("currency", "=", Long.valueOf(currency.getLong("id")));
        return filter;
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * Finds the reconciliation init record for the organization: cas_rec_edc gives the
     * reconciliation period, and cas_rec_init is loaded for the org and that initperiod. Returns
     * null when either is missing, which makes getNoReachQfilter omit the date bound for
     * statements.
     */
    private DynamicObject getRecInit(Object orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[] { orgFilter });
        if (recEdc == null) {
            return null;
        }
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null) {
            return null;
        }
        QFilter periodFilter = new QFilter("initperiod", "=", recPeriod.getPkValue());
        DynamicObject recInitObject = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id,isfinishinit", new QFilter[] { orgFilter, periodFilter });
        return recInitObject;
    }

    /**
     * Null-tolerant date comparison for the sorts in adJustAmount: nulls sort after all dates, and
     * two nulls compare equal.
     */
    private static int compareDate(Date d1, Date d2) {
        if (d1 == null && d2 == null) return 0;
        if (d1 == null) return 1;
        if (d2 == null) return -1;
        return d1.compareTo(d2);
    }

}
