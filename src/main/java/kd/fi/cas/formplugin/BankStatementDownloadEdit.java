/*
 * Drives the bank statement download dialog. On creation it sets the end date to today and, if the
 * org passed as "defaultorg" has a cas_cashmgtinit record, preselects that org. Edits keep the
 * form consistent: changing orgs clears accounts and begin date, and a future end date is
 * reverted. Before the "download" operation it records the start time and validates the input.
 * After success it builds a summary in the parent view, refreshes the parent, closes itself and
 * logs the elapsed time. Pickers for org and account are narrowed by listeners registered up
 * front.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BankStatementDownloadEdit extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);
    private static final String ORG = "org";
    private static final String ACCOUNTBANK = "accountbank";
    private static final String BEGINDATE = "begindate";
    private static final String ENDDATE = "enddate";
    /**
     * Set in beforeDoOperation and read in afterDoOperation to measure download duration; it stays
     * 0 until a download starts.
     */
    private long beginTime = 0;

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Listeners are attached at registration so every later opening of the org and account
        // pickers is filtered.
        setF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        getModel().setValue("enddate", new Date());
        // The opener must pass "defaultorg" as a value whose text parses as a long; the id is then
        // used to check for an initialization record.
        Long defaultOrgId = Long.valueOf(getView().getFormShowParameter().getCustomParam("defaultorg").toString());
        QFilter[] filter = {new QFilter("org", "=", defaultOrgId)};
        DynamicObject obj = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,currentperiod.id,currentperiod.begindate,startperiod.id,startperiod.begindate", filter);
        // preset the default org only when it has been initialized
        if (obj != null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(defaultOrgId, "bos_org");
            // The org field holds multiple base data values, so the single org is wrapped into a
            // multi-value collection before being set.
            DynamicObjectCollection orgCol = MultiBaseDataHelper.generateMultiPropValue(getModel().getDataEntity(), "org", new DynamicObject[]{org});
            getModel().setValue("org", orgCol);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String key = evt.getProperty().getName();
        ChangeData[] changeData = evt.getChangeSet();
        // Only the first change entry is read, so this handler uses the new and old value of a
        // single-row change.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (key) {
            case "org":
                // Accounts and begin date are cleared whenever the org selection changes, so
                // accounts picked for earlier orgs don't stay selected.
                getModel().setValue("accountbank", (Object) null);
                getModel().setValue("begindate", (Object) null);
                return;
            case "enddate":
                endDateChanged(newValue, oldValue);
                return;
            default:
                return;
        }
    }

    private void endDateChanged(Object newValue, Object oldValue) {
        // Clearing the end date is allowed here; verify rejects an empty end date at download
        // time.
        if (CasHelper.isEmpty(newValue)) {
            return;
        }
        Date date = (Date) newValue;
        // Compares against the current moment, so a later value is reset to the previous one. That
        // reset fires this handler again with the old value, which returns early if the old value
        // was empty.
        if (date.after(new Date())) {
            getModel().setValue("enddate", oldValue);
            getView().showErrorNotification(ResManager.loadKDString("结束日期不得晚于当前日期。", "BankStatementDownloadEdit_2", "fi-cas-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only the "download" operation is timed and validated; other operations pass through
        // untouched.
        if ("download".equals(op.getOperateKey())) {
            this.beginTime = System.currentTimeMillis();
            if (!verify()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows its own notification and
     * returns false: org selected, begin date set, end date set, begin not after end, then the
     * span limit.
     */
    public boolean verify() {
        DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
        if (EmptyUtil.isEmpty(orgCol)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择组织。", "BankStatementDownloadEdit_3", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        Date beginDate = (Date) getModel().getValue("begindate");
        Date endDate = (Date) getModel().getValue("enddate");
        if (beginDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择开始日期。", "BankStatementDownloadEdit_4", "fi-cas-formplugin", new Object[0]));
            return false;
        } else if (endDate == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择结束日期。", "BankStatementDownloadEdit_5", "fi-cas-formplugin", new Object[0]));
            return false;
        } else if (beginDate.after(endDate)) {
            getView().showErrorNotification(ResManager.loadKDString("开始日期不能晚于结束日期。", "BankStatementDownloadEdit_6", "fi-cas-formplugin", new Object[0]));
            return false;
        } else {
            DynamicObjectCollection acctBanks = (DynamicObjectCollection) getModel().getValue("accountbank");
            // The allowed span depends on whether accounts were chosen: at most 90 days without
            // accounts and 180 days with them, as counted by DateUtils.getDiffDays. Example: a
            // 100-day span is rejected with no account selected but accepted with one account.
            int diffDays = DateUtils.getDiffDays(beginDate, endDate);
            if (acctBanks.isEmpty() && diffDays > 90) {
                getView().showErrorNotification(ResManager.loadKDString("未选择银行账户，下载时间间隔不能超过90天。", "CAS-E-542814", "fi-cas-formplugin", new Object[0]));
                return false;
            } else if (!acctBanks.isEmpty() && diffDays > 180) {
                getView().showErrorNotification(ResManager.loadKDString("下载银行对账单，时间间隔不能超过180天。", "CAS-E-151846", "fi-cas-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("download".equals(op.getOperateKey())) {
            OperationResult result = args.getOperationResult();
            if (result.isSuccess()) {
                // The reported success count is one less than the number of success primary keys.
                int successCount = result.getSuccessPkIds().size() - 1;
                Map<String, String> customData = result.getCustomData();
                int failCount = 0;
                if (customData != null) {
                    // failCount comes from the operation's custom data and defaults to 0 when
                    // absent; the stored text must parse as an integer.
                    failCount = Integer.parseInt(customData.getOrDefault("failCount", "0"));
                }
                int acctBankCount = 0;
                DynamicObjectCollection acctBanks = (DynamicObjectCollection) getModel().getValue("accountbank");
                if (!acctBanks.isEmpty()) {
                    acctBankCount = acctBanks.size();
                } else {
                    // no account selected: count all accounts of the selected orgs
                    DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
                    if (orgCol != null) {
                        Set<Long> ids = (Set) orgCol.stream().map(o -> {
                            return Long.valueOf(o.getLong("fbasedataid_id"));
                        }).collect(Collectors.toSet());
                        QFilter filter = new QFilter("org", "in", ids);
                        Set<Long> acctBankIds = new HashSet<>(ids.size());
                        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountbanks", "id", new QFilter[]{filter}, (String) null);
                        // The DataSet is always closed. If reading failed, a failure while closing
                        // is attached as suppressed, so the original error is the one rethrown.
                        Throwable primaryError = null;
                        try {
                            while (ds.hasNext()) {
                                Row row = ds.next();
                                acctBankIds.add(row.getLong("id"));
                            }
                        } catch (Throwable error) {
                            primaryError = error;
                            throw error;
                        } finally {
                            if (ds != null) {
                                if (primaryError != null) {
                                    try {
                                        ds.close();
                                    } catch (Throwable closeError) {
                                        primaryError.addSuppressed(closeError);
                                    }
                                } else {
                                    ds.close();
                                }
                            }
                        }
                        acctBankCount = acctBankIds.size();
                    }
                }
                String message = String.format(ResManager.loadKDString("共%1$s个银行账户，下载成功%2$s笔记录，失败%3$s笔记录。", "BankStatementDownloadEdit_7", "fi-cas-formplugin", new Object[0]), Integer.valueOf(acctBankCount), Integer.valueOf(successCount), Integer.valueOf(failCount));
                // The parent is refreshed and notified for 6000 ms before this view closes; the
                // message goes to the parent because this view is about to disappear.
                getView().getParentView().invokeOperation("refresh");
                getView().getParentView().showSuccessNotification(message, 6000);
                getView().close();
                // Elapsed time runs from the moment beforeDoOperation recorded beginTime.
                long time = System.currentTimeMillis() - this.beginTime;
                logger.info(String.format("下载成功%s笔对账单，耗时%sms", Integer.valueOf(successCount), Long.valueOf(time)));
            }
        }
    }

    private void setF7SelectListener() {
        BasedataEdit orgCtrl = (BasedataEdit) getControl(ORG);
        // only orgs the user is authorized for and that have been initialized
        orgCtrl.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            Long userId = RequestContext.get().getCurrUserId();
            String appId = getView().getFormShowParameter().getAppId();
            // The form's app id is resolved through the metadata cache; without one, the "cas" app
            // is used.
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, appId, "cas_bankstatement", "4730fc9f000007ae");
            List<Object> orgInitIds = new ArrayList<>(16);
            // All initialization records are read unfiltered and only their org values are
            // collected.
            DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_cashmgtinit", "id,org", new QFilter[0], (String) null);
            Throwable primaryError = null;
            try {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgInitIds.add(row.get(ORG));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
            // retainAll uses equals, so an org value from the rows matches only an equal Long from
            // orgIds. Example: init orgs [1, 2, 5] and authorized [2, 5, 7] leave [2, 5].
            orgInitIds.retainAll(orgIds);
            QFilter filter = new QFilter("id", "in", orgInitIds);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        BasedataEdit acctCtr = (BasedataEdit) getControl(ACCOUNTBANK);
        // The account picker is narrowed to accounts usable by the selected orgs. With no org
        // selected, no filter is set here.
        acctCtr.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
            Set<Long> ids = (Set) orgCol.stream().map(o -> {
                return Long.valueOf(o.getLong("fbasedataid_id"));
            }).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(ids)) {
                QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(ids);
                List<QFilter> filters = new ArrayList<>(1);
                filters.add(usableAccountFilter);
                // Org isolation is switched off and "filterTransferViewOrg" is set, so the list
                // relies on the org-based filter built above.
                showParameter.setIsolationOrg(false);
                showParameter.setCustomParam("filterTransferViewOrg", "1");
                showParameter.getListFilterParameter().setQFilters(filters);
            }
        });
    }
}
