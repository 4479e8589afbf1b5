/*
 * Drives a dialog that requests a bank journal download for chosen orgs, accounts and a date
 * range. On creation it fills the end date with today and the org field from the "customorg" show
 * parameter; changing org clears the account and begin date. The "download" operation is checked
 * in beforeDownloadOp, which records beginTime, shows a loading mask and runs verifyParameter.
 * afterDownloadOp then refreshes the parent view and reports failure, or returns counts to the
 * parent and closes. The org and account selectors get list filters through listeners registered
 * in registerListener.
 */
package kd.fi.cas.formplugin.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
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
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银企联-银行流水中心
 * EDIT插件
 * 下载银行流水(AbstractFormPlugin)
 *
 */
public class BankJournalDownloadEditPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(BankJournalDownloadEditPlugin.class);
    /**
     * Set only when the download operation starts and read in successHandler to log the elapsed
     * milliseconds, so it carries state across the before and after events.
     */
    private long beginTime = 0L;
    //返回父页面数据的初始容量
    private static int INIT_CAPACITY = 3;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The selector listeners are attached here so the org and account filters apply every time
        // the user opens either picker.
        setF7SelectListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //结束日期取当前日期
        getModel().setValue("enddate", new Date());

        // 初始化默认值
        List<Long> customOrgId = (List<Long>)this.getView().getFormShowParameter().getCustomParam("customorg");
        QFilter[] filter = new QFilter[] { new QFilter("org", "in", customOrgId) };
        // The org field is filled whenever the query returns a collection, with every id from
        // "customorg", not only ids that have a cashier init row.
        DynamicObjectCollection obj =  QueryServiceHelper.query("cas_cashmgtinit", "id,currentperiod.id,currentperiod.begindate,startperiod.id,startperiod.begindate", filter);
        if(obj != null){
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_org");
            DynamicObject[] org = BusinessDataServiceHelper.load(customOrgId.toArray(), type);
            // The loaded org objects are wrapped into the multi-basedata rows that the org field
            // expects.
            DynamicObjectCollection orgCol = MultiBaseDataHelper.generateMultiPropValue(getModel().getDataEntity(),"org",org);
            getModel().setValue("org", orgCol);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the org property reacts; the accounts and begin date it clears depend on the
        // selected orgs.
        switch (key) {
            case "org":
                // 编辑界面-组织字段 清空联动新增携带的的账号字段
                getModel().setValue("accountbank",null);

                //组织字段编辑后清空开始日期
                getModel().setValue("begindate", null);
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        beforeDownloadOp(args);
    }

    /**
     * beforeDoOperation 之 宿主下载操作之前事件
     */
    private void beforeDownloadOp(BeforeDoOperationEventArgs args) {
        // 获取当前操作对象
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Every other operation passes through with no timing, loading mask or validation.
        if (!"download".equals(op.getOperateKey())) {
            return;
        }
        beginTime = System.currentTimeMillis();
        // The mask is shown before validation, so every failure path in verifyParameter hides it
        // again before it shows its message.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("下载中...", "BankJournalDownloadEditPlugin_6", "fi-cas-formplugin", new Object[0])));

        // Cancelling here keeps the download from running when any check fails.
        if (!verifyParameter()) {
            args.setCancel(true);
        }
    }

    /**
     * 下载参数校验
     */
    private boolean verifyParameter() {
        //校验组织
        DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
        // The checks run in a fixed order (org, begin date, end date, date order, span, then
        // per-org init) and stop at the first failure, except the per-org checks, which are
        // collected.
        if (EmptyUtil.isEmpty(orgCol)) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。", "BankJournalDownloadEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            return false;
        }

        //校验开始日期
        Date beginDate = (Date) getModel().getValue("begindate");
        //校验结束日期
        Date endDate = (Date) getModel().getValue("enddate");
        if (beginDate == null) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(ResManager.loadKDString("请选择开始日期。", "BankJournalDownloadEditPlugin_2", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        if (endDate == null) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(ResManager.loadKDString("请选择结束日期。", "BankJournalDownloadEditPlugin_3", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        //开始日期晚于结束日期
        if (beginDate.after(endDate)) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(ResManager.loadKDString("开始日期不能晚于结束日期。", "BankJournalDownloadEditPlugin_4", "fi-cas-formplugin", new Object[0]));
            return false;
        }
        //查询日期间隔最多支持一个月（不超过31天）
        int dates = DateUtils.getDiffDays(beginDate, endDate);
        // The span limit is strict: a difference of 31 days passes and 32 is rejected.
        if (dates > 31) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(ResManager.loadKDString("查询日期间隔最多支持一个月（不超过31天）。", "BankJournalDownloadEditPlugin_5", "fi-cas-formplugin", new Object[0]));
            return false;
        }

        // 获取组织ID列表
        Set<Long> orgIds = orgCol.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // 校验启用期间
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        // Problems for all orgs are gathered so that one notification lists every failing org
        // instead of only the first.
        List<String> msgs = new ArrayList<>(10);
        for (DynamicObject org : orgCol) {
            // The status map is keyed by the id as a string, so the lookup uses getString rather
            // than getLong.
            DynamicObject orgInit = orgInitMap.get(org.getString("fbasedataid_id"));
            String orgName = org.getDynamicObject("fbasedataid").getString("simplename");
            if (EmptyUtil.isEmpty(orgInit)) {
                msgs.add(String.format(ResManager.loadKDString("%s未做出纳初始化。", "PSD-E-278374", "fi-cas-formplugin", new Object[0]), orgName));
            } else {
                DynamicObject startPeriod = orgInit.getDynamicObject("startperiod");
                if (null == startPeriod || null == startPeriod.getDate("begindate")) {
                    msgs.add(String.format(ResManager.loadKDString("%s出纳初始化启用期间为空。", "PSD-E-258623", "fi-cas-formplugin", new Object[0]), orgName));
                } else {
                    Date periodStartDate = startPeriod.getDate("begindate");
                    // A begin date equal to the start of the org's first period passes; only a
                    // strictly earlier date is rejected.
                    if (beginDate.before(periodStartDate)) {
                        msgs.add(String.format(ResManager.loadKDString("开始日期不能早于%s出纳初始化启用期间。", "PSD-E-352040", "fi-cas-formplugin", new Object[0]), orgName));
                    }
                }
            }
        }
        if (EmptyUtil.isNoEmpty(msgs)) {
            this.getView().hideLoading();
            this.getView().showErrorNotification(String.join("\r\n", msgs));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        afterDownloadOp(args);
    }

    /**
     * afterDoOperation 之 宿主下载操作之后事件
     */
    private void afterDownloadOp(AfterDoOperationEventArgs args) {
        // 获取当前操作对象
        AbstractOperate op = (AbstractOperate) args.getSource();
        if (!"download".equals(op.getOperateKey())) {
            return;
        }

        // The mask is hidden and the parent list refreshed whether the download succeeded or not.
        this.getView().hideLoading();
        this.getView().getParentView().invokeOperation("refresh");
        OperationResult result = args.getOperationResult();
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
        } else {
            successHandler(result);
        }
    }


    public void successHandler(OperationResult result) {
        //成功条数
        int successCount = result.getSuccessPkIds().size() - 1;
        //失败条数
        int failCount = 0;
        ValidateResultCollection validateResult = result.getValidateResult();
        if (validateResult != null) {
            // failCount is the number of distinct error ids and stays 0 when the validate result
            // or its id set is null.
            HashSet<Object> errorPkIds = validateResult.getErrorPkIds();
            if (errorPkIds != null) {
                failCount = errorPkIds.size();
            }
        }

        int acctBankCount = 0;
        //账号
        DynamicObjectCollection acctBanks = (DynamicObjectCollection) getModel().getValue("accountbank");
        // With no accounts chosen, the count is every bd_accountbanks row whose org is in the
        // selected orgs, without the virtual and status conditions used by the account selector.
        if (!acctBanks.isEmpty()) {
            //选择账号后 申请账号数为选择账号数
            acctBankCount = acctBanks.size();
        } else {
            //未选择账号默认为该组织下全部账号
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
            if (orgCol != null) {
                Set<Long> ids = orgCol.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toSet());

                QFilter filter = new QFilter("org", "in", ids);
                DynamicObject[] acctBank = BusinessDataServiceHelper.load("bd_accountbanks", "id", new QFilter[]{filter});
                acctBankCount = acctBank.length;
            }
        }

        // The parent receives three integer entries: acctBankCount, successCount and failCount.
        Map<String, Object> returnData = new HashMap<>(INIT_CAPACITY);
        returnData.put("acctBankCount", acctBankCount);
        returnData.put("successCount", successCount);
        returnData.put("failCount", failCount);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
        // Elapsed time runs from the moment the download operation started in beforeDownloadOp.
        long time = System.currentTimeMillis() - beginTime;
        logger.info(String.format("The application of bank journal : %s accounts have been downloaded successfully that spent %sms", successCount, time));

    }

    private void setF7SelectListener() {
        BasedataEdit orgCtrl = getControl("org");
        // The org picker only lists orgs that the current user is authorized for on the bank
        // journal report and that also have a cashier init record.
        orgCtrl.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            // 设置组织过滤(该组织必须使用银行流水报表)
            Long userId = RequestContext.get().getCurrUserId();
            // The app id from the show parameter is used when present; otherwise the "cas" app is
            // used for the permission lookup.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(userId, appId, "cas_bankjournalformrpt", "4730fc9f000007ae");

            // 出纳初始化组织
            List<Object> orgInitIds = new ArrayList<>(orgIds.size());
            // An empty filter array reads every cashier init row; try-with-resources closes the
            // DataSet even if iteration throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_cashmgtinit", "id,org", new QFilter[]{}, null)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    orgInitIds.add(row.get("org"));
                }
            }

            // retainAll keeps only init orgs that are also in the authorized list, so the picker
            // never shows an org that fails either condition.
            orgInitIds.retainAll(orgIds);
            QFilter filter = new QFilter("id", "in", orgInitIds);
            showParameter.getListFilterParameter().setFilter(filter);
        });

        BasedataEdit accountCtrl = getControl("accountbank");
        // The account picker is narrowed to the orgs currently selected in the form, and it reads
        // the begin date at the moment the picker opens.
        accountCtrl.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();

            // 获取组织ID列表
            DynamicObjectCollection orgCol = (DynamicObjectCollection) getModel().getValue("org");
            Set<Long> ids = orgCol.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // If no org is selected, no filter is set and the picker shows its default list.
            if (EmptyUtil.isNoEmpty(ids)) {
                // 账号状态为正常的账号     或 已销户 销户日期大于起始日期或者当前日期 的账号
                Date beginDate = (Date) getModel().getValue("begindate");
                QFilter statusFilter = new QFilter("acctstatus", "!=", "closed");
                // Closed accounts stay selectable while their close date is on or after the begin
                // date, or today when no begin date is set. For example, an account closed on the
                // 10th is shown for a begin date of the 5th and hidden for a begin date of the
                // 12th.
                statusFilter = statusFilter.or(new QFilter("acctstatus", "=", "closed").and("closedate", ">=", beginDate == null ? DateUtils.getCurrentDate() : beginDate));

                // Accounts must have been created by one of the selected orgs and have isvirtual
                // set to "0".
                QFilter[] qFilters = new QFilter[]{new QFilter("createorg", "in", ids), new QFilter("isvirtual", "=", "0"), statusFilter};
                // Org isolation is turned off so that the createorg condition alone decides which
                // orgs' accounts appear.
                showParameter.setIsolationOrg(false);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(qFilters));
            }
        });
    }
}
