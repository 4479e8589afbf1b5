/*
 * Imports bank statements from uploaded files, or bank transaction details when the form is opened
 * with the isImportTransDetail flag, through a step-by-step form. The user uploads files to the
 * attachment panel, and clicking distinguish reads each file, runs automatic recognition and
 * writes one entry row per recognized statement, with its transactions in a nested sub-entry. A
 * successful import operation then reaches afterDoOperation. That method validates the rows and
 * may ask for a confirmation. Each successfully recognized row is then either saved as a
 * cas_bankstatement_manual bill with an import log, or handed to a transaction-detail service, and
 * its outcome is listed in a result entry. F7 filters and property-change handlers keep
 * organization, bank account and currency consistent on each row.
 */
package kd.fi.cas.formplugin.importscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.BankStatementDownloadEdit;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.importscheme.importhelper.AcctBankStatement;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementAutoRecognize;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementFileReaderFactory;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportFileDataPage;
import kd.fi.cas.formplugin.importscheme.importhelper.BankStatementImportService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BankStatementHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateOptionHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.util.dateconvert.DateTimeParserResult;

/**
 * @Description 功能：导入银行对账单
 */
public class BankStatementImportEdit extends BillEditPlugin implements UploadListener,
        AttachmentOperaClickListener {

    /**
     * 日志记录器
     */
    private final static Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);

    /**
     * LIST PAGE中银行对账单分录的实体标识
     */
    private final static String ENTRY_ENTITY = "entryentity";

    /**
     * Nested entry under each ENTRY_ENTITY row that holds the individual transaction lines
     * recognized for that statement; it is copied whole into the saved bill.
     */
    private final static String SUB_ENTRY_ENTITY = "subentryentity";

    /**
     * 导入结果分录
     */
    private final static String ENTRY_ENTITY1 = "entryentity1";

    /**
     * 导入银行对账单操作执行日志
     **/
    public final static String CAS_BANKSTATEMENT_IMLOG = "cas_bankstatement_imlog";

    /**
     * 单据状态
     **/
    public final static String BILLSTATUS = "billstatus";

    /**
     * 导入样本
     **/
    public final static String RESOURCES_SAMPLE_XLSX = "resources/sample.rar";
    /**
     * File name given to the temporary download of the bundled sample archive; the archive itself
     * is loaded from the classpath.
     */
    public final static String SAMPLE_XLSX = "sample.rar";
    /**
     * 日期格式化
     */
    private static String CACHE_BANKSTATEMENT_DATA = "bank_statement_cache";
    /**
     * Date patterns tried in this order by stringToDate and, combined with TIME_FORMATER, by
     * formatTime.
     */
    private static String[] dateFormat = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
    /**
     * Time patterns tried in this order; formatTime first tries each one alone, then appends each
     * one to every date pattern.
     */
    private static final String[] TIME_FORMATER = {"HH:mm:ss", "HHmmss", "HH:mm", "HHmm"};
    /**
     * Selects between the statement import and the transaction-detail import; it changes the
     * messages, adds the transaction-time checks and replaces the bill save with a service call.
     */
    private Boolean isImportTransDetail = Boolean.FALSE;

    /**
     * Reads the isImportTransDetail custom parameter once per form instance; an absent parameter
     * means a plain statement import.
     */
    @Override
    public void initialize() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Boolean bImportTransDetail = (Boolean) formShowParameter.getCustomParam("isImportTransDetail");
        if (bImportTransDetail == null) {
            isImportTransDetail = false;
        } else {
            isImportTransDetail = bImportTransDetail;
        }
    }

    /**
     * Registers the button, toolbar and upload listeners and installs the F7 filters for org,
     * accountbank and currency, so all of them are active before the user touches any field.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("cancel", "distinguish", "prev", "import", "btndemo");
        Toolbar toolbar = (Toolbar) this.getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
        toolbar.addItemClickListener(this);

        // Upload and removal events on this panel drive upload, beforeUpload and afterRemove; the
        // panel's current attachment list is later read by distinguish and cancel.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        this.initOrgF7();
        this.intAccountBankF7();
        this.fillCurrency();
    }

    /**
     * Limits the org F7 to organizations the current user is authorized for on cas_bankstatement,
     * passing the list to the selection page as its range parameter.
     */
    private void initOrgF7() {
        BasedataEdit f7 = (BasedataEdit) this.getView().getControl("org");
        f7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            List<Long> orgList = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                    "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range", orgList);
        });
    }

    /**
     * Limits the bank account F7 to usable, non-virtual accounts of the row's organization and
     * excludes accounts already chosen on other entry rows.
     */
    private void intAccountBankF7() {
        BasedataEdit acctCtr = (BasedataEdit) this.getControl("accountbank");
        acctCtr.addBeforeF7SelectListener(listener -> {
            // The row whose picker opens.
            int selectRowIndex = listener.getRow();
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getValue("org", selectRowIndex);
            // With no organization on the row, the id -99999 is passed to the account filter in
            // place of a real organization id.
            QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(org != null ? org.getLong("id") : -99999L);
            ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
            Collections.addAll(qFilterArrayList, usableAccountFilter);
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            // Gathers the account ids from every entry row so that the not-in filter keeps a
            // second row from picking the same account.
            List<Long> ids = entryEntity.stream().map(c -> c.getLong("accountbank.id")).collect(Collectors.toList());
            qFilterArrayList.add(new QFilter("id", "not in", ids));
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(qFilterArrayList);
        });
    }

    /**
     * Limits the currency F7 to enabled currencies and, once an account is chosen, only to the
     * currencies that account is bound to.
     */
    private void fillCurrency() {
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject accountCash = (DynamicObject) this.getModel().getValue("accountbank");

            // Without a selected account only the enable filter applies, so every enabled currency
            // is offered.
            if (accountCash != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(accountCash.getLong("id"));
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Sets the visibility flags of each uploaded attachment's operations so that only delete is
     * shown.
     */
    @Override
    public void upload(UploadEvent evt) {
        // 附件操作可见性：预览、下载、重命名、删除，仅删除可见
        String visiablePreview = "0";
        String visiableDownload = "0";
        String visiableRename = "0";
        String visiableDelete = "1";
        // The four flags are joined in the order preview, download, rename, delete, giving "0001".
        String visibleCmd = visiablePreview + visiableDownload + visiableRename + visiableDelete;
        for (Object attachmentMap : evt.getUrls()) {
            Map<String, Object> attachment = (Map<String, Object>) attachmentMap;
            attachment.put("visible", visibleCmd);
        }

    }

    /**
     * Stores the incoming attachment descriptions as JSON in the page cache under attachInfos
     * before the upload completes.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        getPageCache().put("attachInfos", SerializationUtils.toJsonString(attachInfos));
    }

    /**
     * 当附件删除时，删除分录中的数据
     *
     * @param evt 触发事件参数
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // Removing an attachment also drops the recognized rows that came from it, so no statement
        // is imported from a file the user has withdrawn.
        UploadListener.super.afterRemove(evt);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);

        Object[] urls = evt.getUrls();
        for (Object url : urls) {
            if (url instanceof HashMap) {
                HashMap attachInfo = (HashMap) url;
                if (attachInfo.containsKey("name")) {
                    String name = (String) attachInfo.get("name");
                    // Walks backwards so that deleting a row does not shift the indices of rows
                    // still to be visited; every row whose file_name starts with the removed name
                    // is deleted.
                    for (int i = entryEntity.size() - 1; i >= 0; i--) {
                        if (entryEntity.get(i).getString("file_name").startsWith(name)) {
                            this.getModel().deleteEntryRow(ENTRY_ENTITY, i);
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the two confirmations this form raises: confirm_close from cancel and
     * nodatetimeconfirm from afterDoOperation; any answer other than Yes leaves the form
     * unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_close".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
        // The user accepted importing files whose transaction times have no time part, so the
        // import runs without repeating the validations that were already passed.
        if ("nodatetimeconfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.importBankStatement();
                this.getView().updateView();
            }
        }
    }

    /**
     * Routes the cancel, distinguish and btndemo buttons; prev and import are registered as well
     * but have no case here, and import is handled through afterDoOperation.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "cancel":
                this.previous();
                break;
            case "distinguish":
                this.distinguish();
                break;
            case "btndemo":
                this.downloadSample();
                break;
            default:
                break;
        }

    }

    /**
     * Streams the bundled sample archive into the temporary file cache and starts a browser
     * download of the resulting URL.
     */
    private void downloadSample() {
        String resourcePath = "resources/sample.rar";
        try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(resourcePath)
        ) {
            // If the resource is not on the classpath, nothing is downloaded and no message is
            // shown.
            if (resourceAsStream != null) {
                // 先保存为临时文件，再下载
                String s = CacheFactory.getCommonCacheFactory().getTempFileCache().
                        saveAsUrl(SAMPLE_XLSX, resourceAsStream, 60 * 60);
                // The cached URL expires after 60 * 60 = 3600 seconds, so the download has to
                // start within that hour.
                this.getView().download(s);
            }
        } catch (IOException e) {
            // An IOException, which can only come from closing the stream, is logged and not shown
            // to the user.
            logger.error("open file sample.xlsx  Error", e);
        }


    }

    /**
     * Acts only after a successful import operation, in this order: general validation, then for
     * transaction details the existing-detail check and the date-only confirmation, then the
     * import itself.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 导入功能按钮
        if ("import".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 验证是否可以导入
            if (this.validateBankStament()) {
                // validateBankStament returns true when the import must stop, the reverse of
                // validateTransDetail, which returns false to stop.
                return;
            }
            if (this.isImportTransDetail) {
                if (!this.validateTransDetail()) {
                    return;
                }
                // Rows listed here are shown to the user with 1-based numbers; the import then
                // waits for the nodatetimeconfirm answer instead of running right away.
                List<Integer> checkDateNoTimeRows = checkDateNoTimeConfirmImport();
                if (EmptyUtil.isNoEmpty(checkDateNoTimeRows)) {
                    this.getView().showConfirm(String.format(ResManager.loadKDString(
                                    "第%1$s行文件的交易时间不带时分秒，如导入后，只有删除掉当天的交易明细后才能再次导入，请确保当天的交易明细数据是完整的。",
                                    "BankStatementImportEdit_28",
                                    "fi-cas-formplugin", new Object[0]),
                            Arrays.toString(checkDateNoTimeRows.toArray())), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("nodatetimeconfirm", this));

                    return;
                }

            }
            // Reached directly when there is nothing to confirm; updateView afterwards refreshes
            // the whole form with the import results.
            this.importBankStatement();

            this.getView().updateView();
        }
    }

    /**
     * 验证已存在的交易明细
     * 银行账户、币别下已有交易时间晚于或等于拟引入交易明细首笔交易时间的交易明细时不允许引入
     *
     * @return boolean
     */
    private boolean validateTransDetail() {
        // For each row, asks whether bei_transdetail already holds a detail for the same account
        // and currency at or after the row's first transaction time; a single hit stops the
        // import.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            Date begin_transtime = dynamicObject.getDate("begin_transtime");
            DynamicObject accountbank = dynamicObject.getDynamicObject("accountbank");
            DynamicObject currency = dynamicObject.getDynamicObject("currency");
            if (accountbank == null || currency == null) {
                continue;
            }
            // Uses >=, so an existing detail stamped exactly at the file's first transaction time
            // also blocks the import.
            QFilter endTranstimeFilter = new QFilter("biztime", ">=", begin_transtime);
            QFilter accountbankFilter = new QFilter("accountbank.id", "=", accountbank.getLong("id"));
            QFilter currencyFilter = new QFilter("currency.id", "=", currency.getLong("id"));
            // Sorted by biztime descending with a limit of one, so the single record returned is
            // the latest conflicting detail, and its time is the one shown in the message.
            DynamicObjectCollection maxBizDates = QueryServiceHelper.query("bei_transdetail",
                    "biztime",
                    new QFilter[]{endTranstimeFilter, accountbankFilter, currencyFilter},
                    "biztime desc", 1);
            // 存在记录则不让导入
            if (maxBizDates.size() > 0) {
                // Only the first conflicting row is reported, because the method returns at once.
                DynamicObject dyMaxBizDate = maxBizDates.get(0);
                String duplicatedMsg = String.format(ResManager.loadKDString("银行账户%1$s已存在%2$s的交易明细，不允许引入此时间之前的交易明细。",
                            "BankStatementImportEdit_25",
                            "fi-cas-formplugin", new Object[0]), accountbank.getString("bankaccountnumber"),
                        DateUtils.formatString(dyMaxBizDate.getDate("biztime"), "yyyy-MM-dd HH:mm:ss"));
                this.getView().showErrorNotification(duplicatedMsg);
                return false;
            }
        }
        return true;
    }

    //校验交易时间不带时分秒数据
    private List<Integer> checkDateNoTimeConfirmImport() {
        // Returns the 1-based numbers of entry rows where no transaction has a non-midnight time,
        // meaning the whole file carries dates only.
        List<Integer> noTimeRowList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            // A row is fine as soon as one transaction has a non-zero hour, minute or second; for
            // example a file whose times are all 00:00:00 gives no match and its row number is
            // added.
            Optional<DynamicObject> dyObjectOptional = collection.stream().
                    filter(c -> CasHelper.isNotEmpty(c.getDate("transtime")) && (c.getDate("transtime").getHours() != 0 || c.getDate("transtime").getMinutes() != 0 || c.getDate("transtime").getSeconds() != 0)).
                    findFirst();
            if (!dyObjectOptional.isPresent()) {
                // Rows with no sub-entries at all also find no match and are reported as dateless.
                noTimeRowList.add(i + 1);
            }
        }
        return noTimeRowList;
    }

    /**
     * Returns true to block the import: when there are no rows, when the user lacks import
     * permission for any row's organization, when a transaction has neither debit nor credit
     * amount, or when a row's account is an internal account.
     */
    private boolean validateBankStament() {

        // Each check shows its own message and returns at the first failure, so only one problem
        // is reported per attempt.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // 如果没有数据则提示
        if (entryEntity.size() == 0) {
            this.getView().showMessage(isImportTransDetail ?
                    ResManager.loadKDString("没有数据可导入，请先上传“银行交易明细”且点击“开始自动识别”。", "BankStatementImportEdit_27",
                            "fi-cas-formplugin", new Object[0]) :
                    ResManager.loadKDString("没有数据可导入，请先上传“银行对账单”且点击“开始自动识别”。", "BankStatementImportEdit_18",
                            "fi-cas-formplugin", new Object[0]), "", MessageTypes.Default);
            return true;
        }
        /* 判断创建组织是否有导入权限 */
        Set<Long> orgIds = entryEntity.stream()
                .map(e -> e.getDynamicObject("org"))
                .filter(Objects::nonNull)
                .map(org -> org.getLong("id"))
                .collect(Collectors.toSet());
        // Permission is checked per organization dimension; rows without an organization are left
        // out of orgIds and are not checked here.
        String appId = this.getView().getFormShowParameter().getAppId();
        HasPermDimObjResult permDimObjs = PermissionHelper.
                getHasPermDimObjs(RequestContext.get().getCurrUserId(), appId, "cas_bankstatement", "4COPGJV1BJHR");
        // A user with permission on all dimensions skips the comparison; otherwise every
        // organization used on the rows must be in the authorized list.
        if (!permDimObjs.hasAllDimObjPerm()) {
            List<Long> authOrgIds = permDimObjs.getHasPermDimObjs();
            if (!new HashSet<>(authOrgIds).containsAll(orgIds)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“银行对账单”的“导入银行对账单”权限，请联系管理员。",
                        "BankStatementImportEdit_17", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            // A transaction with both amounts empty is rejected, and the message names the file by
            // its 1-based row index.
            Optional<DynamicObject> dyObjectOptional1 = collection.stream().
                    filter(c -> CasHelper.isEmpty(c.getBigDecimal("debitamount")) && CasHelper.isEmpty(c.getBigDecimal("creditamount")))
                    .findFirst();
            if (dyObjectOptional1.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s个文件：借方金额与贷方金额不能同时为空。",
                        "BankStatementImportEdit_13", "fi-cas-formplugin", new Object[0]), i + 1));
                return true;
            }
            // 内部账户不允许导入
            DynamicObject accountBank = (DynamicObject) dynamicObject.get("accountbank");
            // Accounts that PayBillCrossHelper recognizes as internal accounts cannot be imported.
            if (PayBillCrossHelper.isIfmBankAcc(accountBank)) {
                String msg = String.format(
                        ResManager.loadKDString("第 %1$d 行：银行账户为“内部账户”不允许导入。", "BankStatementImportEdit_23",
                                "fi-cas-formplugin", new Object[0]), i + 1);
                this.getView().showErrorNotification(msg);
                return true;
            }
        }
        return false;
    }

    /**
     * 生成银行对账单并保存
     */
    private void importBankStatement() {
        // Imports only rows whose recognition succeeded, each under a fresh batch number, and adds
        // one result row per imported entry.
        int failcount = 0;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // beginInit and endInit bracket the loop so that the values written to the rows do not
        // fire property-change handlers such as currencyChanged.
        this.getModel().beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);

            // error_level is set to 1 or -1 by recognize, so rows that failed recognition are
            // silently skipped here and get no result row.
            if ("1".equals(dynamicObject.getString("error_level"))) {
                // A new batch number is drawn for each row, so every file's statement and its log
                // record share one batch number that no other row uses.
                String batchNo = BankStatementHelper.getBatchNo();
                this.insertBankStatements(dynamicObject, batchNo);
                this.createImportResultEntry(dynamicObject);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 批量保存银行对账单
     */
    private void insertBankStatements(DynamicObject dynamicObject, String batchNo) {
        // Builds the bill first; if its date check throws, the row is marked as failed and neither
        // import path runs.
        DynamicObject bankStatementManual;
        try {
            bankStatementManual = this.createBankStatementManual(dynamicObject);
        } catch (KDBizException e) {
            dynamicObject.set("import_result", -1);
            dynamicObject.set("error_tips", e.getMessage());
            return;
        }
        // Transaction details are sent to the tmc/bei service instead of being saved as a bill;
        // any exception from that service is recorded on the row and no import log is written.
        if (this.isImportTransDetail) {
            try {
                // The service receives an array holding the single bill built for this row.
                DispatchServiceHelper.invokeBizService("tmc", "bei",
                        "transDetailImpSaveService",
                        "buildTransactionFlowFromBankStatementManua", new Object[]{new DynamicObject[]{bankStatementManual}});
                dynamicObject.set("import_result", 1);
                dynamicObject.set("error_tips", ResManager.loadKDString("成功", "BankStatementImportEdit_26", "fi-cas-formplugin", new Object[0]));
            } catch (Exception exception) {
                dynamicObject.set("import_result", -1);
                dynamicObject.set("error_tips", exception.getMessage());
            }
            return;
        }
        /* 保存 */
        OperateOption option = OperateOption.create();
        // These options mark the save as coming from the statement import, switch on statement
        // verification and carry the batch number, which the save operation reads.
        option.setVariableValue("isModify", null);
        option.setVariableValue("add", null);
        option.setVariableValue("source", "3");
        // 开启银行对账单校验
        option.setVariableValue("needBankStatementVerify", "true");
        option.setVariableValue("fromBankStatement", "true");
        option.setVariableValue("batchNo", batchNo);

        // One bill is saved per call, so a failure affects only this row and the loop in
        // importBankStatement carries on with the next.
        OperationResult operationResult = SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual", new DynamicObject[]{bankStatementManual}, option);
        if (!operationResult.isSuccess()) {
            // 保存失败
            String fileName = dynamicObject.getString("file_name");
            // All error messages of the failed save are merged into one text that goes both to the
            // failure log and to the row's error_tips.
            String errorMsg = OperateOptionHelper.handleMultiErrorMsg(operationResult);
            this.writeBankStatementLogIfFail(dynamicObject, batchNo, errorMsg);
            dynamicObject.set("import_result", -1);
            dynamicObject.set("error_tips", errorMsg);
            return;
        }
        // The saved primary keys are recorded in the success log so that the log points to the
        // statements it created.
        List<Object> bankstatementPKIds = operationResult.getSuccessPkIds();
        // 获取保存成功的警告提示
        String warningMessage = OperateOptionHelper.getWarningMessageFromOption(option);
        // Warnings produced during a successful save are read back from the option and stored as
        // the row's tips and the log's detail.
        this.writeBankStatementLogIfSuccess(dynamicObject, batchNo, bankstatementPKIds, warningMessage);
        dynamicObject.set("import_result", 1);
        dynamicObject.set("error_tips", warningMessage);

    }

    /**
     * 写当保存成功时的银行对账单保存日志
     */
    private void writeBankStatementLogIfSuccess(DynamicObject dynamicObject, String batchNo, List<Object> successPkIds, String warningMessage) {
        // Creates one cas_bankstatement_imlog record with import result 1, the file's date range,
        // organization and batch, plus one entry line per saved statement id.
        DynamicObject bankstatement_imlog = BusinessDataServiceHelper.newDynamicObject(CAS_BANKSTATEMENT_IMLOG);
        // The log is created with billstatus C and the current user as both creator and auditor.
        bankstatement_imlog.set(BILLSTATUS, "C");
        bankstatement_imlog.set("filename", dynamicObject.get("file_name"));
        bankstatement_imlog.set("begindatetime", dynamicObject.get("begin_date"));
        bankstatement_imlog.set("enddatetime", dynamicObject.get("end_date"));
        bankstatement_imlog.set("org", dynamicObject.getDynamicObject("org"));
        bankstatement_imlog.set("creator", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("createtime", new Date());
        bankstatement_imlog.set("auditor", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("auditdate", new Date());
        bankstatement_imlog.set("batchNo", batchNo);
        bankstatement_imlog.set("importresult", "1");
        if (StringUtils.isNotEmpty(warningMessage)) {
            bankstatement_imlog.set("importdetail", warningMessage);
        }
        DynamicObjectCollection bankstatementIds = bankstatement_imlog.getDynamicObjectCollection("entryentity");
        // Ids are parsed through toString into Long, and an id of 0 is skipped, so count covers
        // only the ids actually recorded.
        if (successPkIds != null) {
            for (int i = 0; i < successPkIds.size(); i++) {
                Long bankStateId = Long.valueOf(successPkIds.get(i).toString());
                if (bankStateId == 0) {
                    continue;
                }
                DynamicObject bankstatementId = bankstatementIds.addNew();
                bankstatementId.set("bankstatementid", successPkIds.get(i));
            }
        }
        // count is the number of id lines written above, not the number of transactions in the
        // file.
        bankstatement_imlog.set("count", bankstatementIds.size());

        // Saved with a plain save operation and fresh options; its result is not checked.
        OperationServiceHelper.executeOperate("save", CAS_BANKSTATEMENT_IMLOG, new DynamicObject[]{bankstatement_imlog}, OperateOption.create());
    }

    /**
     * 写当保存失败时的银行对账单保存日志
     */
    private void writeBankStatementLogIfFail(DynamicObject dynamicObject, String batchNo, String errorMsg) {
        // Writes the failure log, the counterpart of writeBankStatementLogIfSuccess, with the same
        // header fields and no statement id lines.
        DynamicObject bankstatement_imlog = BusinessDataServiceHelper.newDynamicObject(CAS_BANKSTATEMENT_IMLOG);
        bankstatement_imlog.set(BILLSTATUS, "C");
        bankstatement_imlog.set("filename", dynamicObject.get("file_name"));
        bankstatement_imlog.set("begindatetime", dynamicObject.get("begin_date"));
        bankstatement_imlog.set("enddatetime", dynamicObject.get("end_date"));
        bankstatement_imlog.set("org", dynamicObject.getDynamicObject("org"));
        bankstatement_imlog.set("creator", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("createtime", new Date());
        bankstatement_imlog.set("auditor", UserServiceHelper.getCurrentUserId());
        bankstatement_imlog.set("auditdate", new Date());
        bankstatement_imlog.set("batchNo", batchNo);
        // Import result 2 marks a failed import, against 1 for success.
        bankstatement_imlog.set("importresult", "2");
        // On failure, count is the number of transaction lines the file held, since there are no
        // saved ids to count.
        bankstatement_imlog.set("count", dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY).size());
        if (StringUtils.isNotEmpty(errorMsg)) {
            bankstatement_imlog.set("importdetail", errorMsg);
        }
        OperationServiceHelper.executeOperate("save", CAS_BANKSTATEMENT_IMLOG, new DynamicObject[]{bankstatement_imlog}, OperateOption.create());

    }

    /**
     * 创建导入结果分录
     */
    private void createImportResultEntry(DynamicObject dynamicObject) {
        // Adds one row to the result entry and copies into it the uid, the organization and every
        // grid column's value from the import row.
        int row = this.getModel().createNewEntryRow(ENTRY_ENTITY1);
        this.setValue("uid1", dynamicObject.getString("uid"), row);
        this.setValue("org1", dynamicObject.get("org"), row);
        // Column keys of the result grid are the source field keys with one extra trailing
        // character, which is how each value is mapped back.
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY1);
        List<Control> items = entryGrid.getItems();
        for (Control item : items) {
            if (item instanceof OperationColumn) {
                continue;
            }
            // Drops the last character of the column key: for example the column file_name1 is
            // filled from file_name on the import row.
            String entryEntityKey = item.getKey().substring(0, item.getKey().length() - 1);
            this.setValue(item.getKey(), dynamicObject.get(entryEntityKey), row);
        }
        // 错误的行隐藏操作列
        if ("-1".equals(dynamicObject.getString("error_level"))) {
            // For a row with error_level -1, the select_edit operation is hidden on that result
            // row.
            List<String> hideColums = new ArrayList<>(1);
            hideColums.add("select_edit");
            entryGrid.hideOperateItems("operationcolumnap", row, hideColums);
        }

    }

    /**
     * 将一行数据转换为银行对账单
     *
     * @param dynamicObject
     * @return
     */
    private DynamicObject createBankStatementManual(DynamicObject dynamicObject) {

        // Builds an unsaved cas_bankstatement_manual bill from an import row: header totals and
        // balances from the row, the transaction lines from its sub-entry.
        DynamicObject bankStatementManual = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement_manual");
        bankStatementManual.set("sourcebilltype", ResManager.loadKDString("银行对账单", "BankStatementImportEdit_2", "fi-cas-formplugin", new Object[0]));
        bankStatementManual.set("org", dynamicObject.get("org"));
        bankStatementManual.set("accountbank", dynamicObject.get("accountbank"));
        bankStatementManual.set("currency", dynamicObject.get("currency"));
        // 期初余额
        bankStatementManual.set("beginbalanceamt", dynamicObject
                .get("init_balance"));
        // 借方发生总额
        bankStatementManual.set("debitamounttotal", dynamicObject.get("total_debitamount"));
        // 贷方发生总额
        bankStatementManual.set("creditamounttotal", dynamicObject.get("total_creditamount"));
        // 交易笔数
        bankStatementManual.set("countbalanceamt", dynamicObject.get("deal_count"));
        // 末期余额
        bankStatementManual.set("endbalanceamt", dynamicObject.get("last_balance"));
        // 交易明细
        DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);

        // 校验日期是否可以导入
        boolean check = false;
        // Blocks importing statements for an account whose bank-enterprise query is scheduled to
        // start: every transaction date must fall before the account's predicted start date.
        try {
            // Asks for the predicted date of just this row's account; an account missing from the
            // map, or mapped to null, passes the check.
            Map<Long, Date> set = AccountBankHelper
                    .getAcctBankWithPredictDate(Stream.of(dynamicObject.getDynamicObject("accountbank")
                            .getLong("id")).collect(Collectors.toSet()), "query");

            for (DynamicObject entity : subEntryEntity) {
                if (!set.isEmpty() && set.containsKey(dynamicObject.getDynamicObject("accountbank")
                        .getLong("id"))) {
                    Date perDate = set.get(dynamicObject.getDynamicObject("accountbank")
                            .getLong("id"));
                    Date bizDate = entity.getDate("bizdate");
                    // Transactions without a business date are ignored by this check.
                    if (perDate == null || bizDate == null) {
                        continue;
                    }
                    // On or after the predicted date fails; for example, a transaction dated the
                    // same day as the predicted date is rejected.
                    if (!bizDate.before(perDate)) {
                        check = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception raised while looking up or comparing dates is logged, and the check
            // keeps whatever result it had reached so far.
            logger.error("校验日期出现异常", e);
        }

        // Raised after the loop so that one message naming the account's number covers all
        // offending transactions.
        if (check) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "银行账户“%1$s”已开通银企接口，导入银行对账单的日期应早于该账户银企接口查询功能的预计开通日期。",
                    "CAS-E-025034", "fi-cas-formplugin", new Object[]{}),
                    dynamicObject.getDynamicObject("accountbank")
                            .getString("bankaccountnumber")));
        }
        // The sub-entry collection is set as the bill's entryentity, which carries the recognized
        // transactions into the saved bill.
        bankStatementManual.set(ENTRY_ENTITY, subEntryEntity);
        return bankStatementManual;
    }

    /**
     * 取消导入
     */
    private void cancel() {
        // If files are already uploaded, asks before closing, and confirmCallBack closes on Yes;
        // with no attachments the form closes at once.
        AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (!EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showConfirm(ResManager.loadKDString("已有上传的文件。是否退出？", "BankStatementImportEdit_11",
                    "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirm_close", this));
        } else {
            this.getView().close();
        }

    }

    /**
     * Keeps dependent fields consistent when a row's account, organization or currency changes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "accountbank":
                this.accountCashChanged();
                break;
            case "org":
                this.orgChanged();
                break;
            case "currency":
                // Only the first change is passed on, so a change set that covers several rows
                // updates the sub-entries of the first one only.
                this.currencyChanged(changeData[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Copies a currency picked on an import row into the currency2 field of every transaction of
     * that row.
     */
    private void currencyChanged(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        DynamicObject currentRow = changeData.getDataEntity();
        DynamicObjectCollection collection = currentRow.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            // The row index comes from the change data, so the values are written under the row
            // that changed, not under the current row.
            this.getModel().setValue("currency2", newValue, i, changeData.getRowIndex());
        }
    }

    /**
     * 开始自动识别
     */
    public void distinguish() {
        // Entry point of the distinguish button; with no uploaded attachments it shows a 3000 ms
        // tip and reads nothing.
        AttachmentPanel panel = (AttachmentPanel) this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showTipNotification(isImportTransDetail ?
                    ResManager.loadKDString("请选择要上传的交易明细文件。", "BankStatementImportEdit_24",
                            "fi-cas-formplugin", new Object[0]) :
                    ResManager.loadKDString("请选择要上传的对账单文件。", "BankStatementImportEdit_3",
                            "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }
        // Recognition always starts again from the full attachment list, so files that were
        // recognized before are read again.
        recognize(attachInfos);
    }

    /**
     * 开始分析文件
     *
     * @param attachInfos
     */
    private void recognize(List<Map<String, Object>> attachInfos) {
        // 删除所有分录内容
        removeAllEntry();

        // Processes each attachment in turn and writes every statement recognized in it as an
        // entry row with its transactions.
        for (Map<String, Object> attachInfo : attachInfos) {
            String uid = (String) attachInfo.get("uid");
            // An attachment whose uid already appears on an entry row, for example a uid repeated
            // in the list, is skipped.
            Optional<DynamicObject> attachOptional = this.getModel().getEntryEntity(ENTRY_ENTITY).stream()
                    .filter(c -> uid.equals(c.getString("uid")))
                    .findFirst();
            // 如果已经解析过直接跳过
            if (attachOptional.isPresent()) {
                continue;
            }

            String fileName = attachInfo.get("name").toString();
            // Uploaded files are read from the temporary file cache through their url.
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            InputStream inputStream;
            try {
                // A missing or expired cache entry stops the whole recognition with a request to
                // upload the file again; files already processed keep their rows.
                inputStream = cache.getInputStream((String) attachInfo.get("url"));
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("“%s”文件缓存已失效，请重新上传。",
                        "BankStatementImportEdit_0", "fi-cas-formplugin", new Object[0]), fileName));
            }

            int startRow = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            try {
                // The reader is chosen from the file name, and the pages it returns are handed to
                // BankStatementAutoRecognize, which may split a single file into several
                // statements.
                List<BankStatementImportFileDataPage> bankStatementImportFileDataPages =
                        BankStatementFileReaderFactory.GetBankStatementFileReader(fileName)
                                .readFrom(inputStream, fileName);

                // 传入文件数据和识别处理器，进行银行对账单识别
                List<AcctBankStatement> acctBankStatements =
                        BankStatementImportService.distinguishFile(
                                new BankStatementAutoRecognize(), () -> bankStatementImportFileDataPages);

                // Row values are written in init mode so that setting org, accountbank and
                // currency does not run propertyChanged, which would clear the account or copy
                // currencies while the row is still being filled.
                this.getModel().beginInit();
                // 这里将acctBankStatements写入到分录中
                // 主表
                int r = 1;
                // r numbers the transactions across all statements of this file and is used only
                // to generate missing sequence numbers.
                for (AcctBankStatement acctBankStatement : acctBankStatements) {
                    // Making the new row current lets the following sub-entry rows be created
                    // under it.
                    int newEntryRow = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    this.getModel().setEntryCurrentRowIndex(ENTRY_ENTITY, newEntryRow);
                    this.setValue("file_name", acctBankStatement.getQualifiedFileName(), newEntryRow);
                    this.setValue("init_balance", acctBankStatement.getFirstBalanceAmt(), newEntryRow);
                    this.setValue("last_balance", acctBankStatement.getLastBalanceAmt(), newEntryRow);
                    this.setValue("total_debitamount", acctBankStatement.getDebitAmtSum(), newEntryRow);
                    this.setValue("total_creditamount", acctBankStatement.getCreditAmtSum(), newEntryRow);
                    this.setValue("deal_count", acctBankStatement.getRowCount(), newEntryRow);
                    this.setValue("begin_date", acctBankStatement.getFirstBizDate(), newEntryRow);
                    this.setValue("end_date", acctBankStatement.getLastBizDate(), newEntryRow);
                    this.setValue("begin_transtime", acctBankStatement.getFirstTransTime(), newEntryRow);
                    this.setValue("end_transtime", acctBankStatement.getLastTransTime(), newEntryRow);
                    // error_level and recognize_result both hold 1 for a successful recognition
                    // and -1 for a failed one; only 1 is imported later.
                    this.setValue("error_level", acctBankStatement.getSuccess() ? 1 : -1, newEntryRow);
                    this.setValue("error_tips", acctBankStatement.getResultMessage(), newEntryRow);
                    this.setValue("recognize_result", acctBankStatement.getSuccess() ? 1 : -1, newEntryRow);
                    // Organization, account and currency are filled in only when recognition
                    // proposes a bank account; otherwise the user has to choose them.
                    DynamicObject possibleBankAccount = acctBankStatement.getPossibleBankAccount();
                    if (possibleBankAccount != null) {
                        // 在文件内识别到币别优先用，或者账号绑定的币别
                        DynamicObject recognizedCurrency = acctBankStatement.getRecognizedCurrency();
                        // A currency recognized from the file wins; otherwise the first currency
                        // bound to the proposed account is used.
                        if (recognizedCurrency != null) {
                            this.setValue("currency", recognizedCurrency, newEntryRow);
                        } else {
                            DynamicObjectCollection currencyCollect =
                                    possibleBankAccount.getDynamicObjectCollection("currency");
                            if (EmptyUtil.isNoEmpty(currencyCollect) && currencyCollect.size() > 0) {
                                // 自动带出第一个币别
                                this.setValue("currency",
                                        currencyCollect.get(0).getDynamicObject("fbasedataid"),
                                        newEntryRow);
                            }
                        }

                        // The organization is taken from the account's company, so it always
                        // matches the proposed account.
                        this.setValue("org", possibleBankAccount.getDynamicObject("company").getLong("id"),
                                newEntryRow);
                        this.setValue("accountbank", possibleBankAccount.getLong("id"), newEntryRow);
                    }

                    // A statement without data rows keeps its header row but gets no transactions.
                    if (acctBankStatement.getDataRows() == null) {
                        continue;
                    }
                    // 子表
                    for (Map<String, Object> dataRow : acctBankStatement.getDataRows()) {
                        // Each sub-entry row is created under the current entry row set above, and
                        // every setValue names both indices.
                        int subRow = this.getModel().createNewEntryRow(SUB_ENTRY_ENTITY);
                        DateTimeParserResult bizDateParseResult = (DateTimeParserResult) dataRow.get("bizdate");
                        // Only the date part of the parsed business date is stored, while
                        // transtime keeps the full parsed value as text.
                        this.getModel().setValue("bizdate", bizDateParseResult.getDatePart().toString(), subRow, newEntryRow);
                        DateTimeParserResult transTimeParseResult = (DateTimeParserResult) dataRow.get("transtime");
                        this.getModel().setValue("transtime", transTimeParseResult.toString(), subRow, newEntryRow);
                        this.getModel().setValue("description", dataRow.get("description"), subRow, newEntryRow);
                        this.getModel().setValue("debitamount", dataRow.get("debitamount"), subRow, newEntryRow);
                        this.getModel().setValue("creditamount", dataRow.get("creditamount"), subRow, newEntryRow);
                        this.getModel().setValue("balanceamt", dataRow.get("balanceamt"), subRow, newEntryRow);
                        this.getModel().setValue("oppaccountnumber", dataRow.get("oppaccountnumber"), subRow, newEntryRow);
                        this.getModel().setValue("oppunitname", dataRow.get("oppunitname"), subRow, newEntryRow);
                        this.getModel().setValue("oppbank", dataRow.get("oppbank"), subRow, newEntryRow);
                        this.getModel().setValue("settlementtype", dataRow.get("settlementtype"), subRow, newEntryRow);
                        this.getModel().setValue("settlementnumber", dataRow.get("settlementnumber"), subRow, newEntryRow);
                        this.getModel().setValue("settlementnumber", dataRow.get("settlementnumber"), subRow, newEntryRow);
                        this.getModel().setValue("bankcheckflag", dataRow.get("bankcheckflag"), subRow, newEntryRow);
                        // The file's bankvouvherno column is stored in the bankdetailno field.
                        this.getModel().setValue("bankdetailno", dataRow.get("bankvouvherno"), subRow, newEntryRow);
                        this.getModel().setValue("cashier", dataRow.get("cashier"), subRow, newEntryRow);
                        this.getModel().setValue("tradenumber", dataRow.get("tradenumber"), subRow, newEntryRow);

                        // The rate date is optional and is written only when the file supplies it.
                        DateTimeParserResult rateDateDateParseResult = (DateTimeParserResult) dataRow.get("ratesdate");
                        if (rateDateDateParseResult != null) {
                            this.getModel().setValue("ratesdate", rateDateDateParseResult.getDatePart().toString(), subRow, newEntryRow);
                        }

                        // When the file has no sequence number, one is built from today's date as
                        // yyyyMMdd followed by r padded to ten digits; for example the third
                        // transaction gets the date followed by 0000000003.
                        String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
                        String sequencenumber = EmptyUtil.isEmpty(dataRow.get("sequencenumber")) ?
                                dateStr + String.format("%010d", r) :
                                dataRow.get("sequencenumber").toString();
                        // r grows for every transaction, whether or not the file supplied its own
                        // number, so generated numbers stay unique within the file.
                        r++;
                        this.getModel().setValue("sequencenumber", sequencenumber, subRow, newEntryRow);
                    }
                }

                // Ends init mode and refreshes the grid once per file, after all its statements
                // are written.
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            } catch (Exception e) {
                // A failure to read or recognize one file is shown as a message, and the loop
                // moves on to the next attachment.
                for (int i = this.getModel().getEntryRowCount(ENTRY_ENTITY) - 1; i >= startRow; i--) {
                    this.getModel().deleteEntryRow(ENTRY_ENTITY, i);
                }
                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
                this.getView().showMessage(String.format(ResManager.loadKDString("银行对账单“%1$s”识别失败。",
                        "BankStatementImportEdit_20", "fi-cas-formplugin", new Object[0]), fileName), e.getMessage(), MessageTypes.Default);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        logger.error("close file stream error", ioException);
                    }
                }
            }


        }
    }

    /**
     * Parses the first whitespace-separated token of the text as a date using the dateFormat
     * patterns; empty text or text that matches none of them gives null.
     */
    public Date stringToDate(String datestr) {
        Date date = null;
        if (EmptyUtil.isEmpty(datestr)) {
            return date;
        }
        // Anything after the first whitespace, such as a time part, is ignored.
        String[] arr = datestr.split("\\s+");
        try {
            date = EmptyUtil.isEmpty(arr[0]) ? null
                    : org.apache.commons.lang3.time.DateUtils.parseDate(arr[0], dateFormat);
        } catch (ParseException e) {
            // A parse failure is logged and null is returned instead of the exception.
            logger.error("Error date format", e);
        }
        return date;
    }

    /**
     * Normalizes a transaction time to HH:mm:ss or, for a combined date and time when
     * isDateTimeFormat is true, to yyyy-MM-dd HH:mm:ss, and throws when no pattern fits.
     */
    public String formatTime(String transTime, boolean isDateTimeFormat) {
        // Output formats; the input patterns come from TIME_FORMATER and dateFormat.
        DateTimeFormatter hmsFormatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // 先获取时间
        for (String timeFormat : TIME_FORMATER) {
            // Pure time patterns come first: for example "0930" fails the first three patterns and
            // matches HHmm, giving "09:30:00". Each failed attempt is logged.
            try {
                LocalTime time = LocalTime.parse(transTime, DateTimeFormatter.ofPattern(timeFormat));
                return time.format(hmsFormatter);
            } catch (Exception e) {
                logger.error("getTime parse time error", e);
            }
        }
        // 获取日期
        // 结合日期+时间格式进行解析
        List<String> formatList = new ArrayList<>(dateFormat.length * TIME_FORMATER.length * 2);
        // 3 date patterns times 4 time patterns, each with and without a space, give 24 combined
        // patterns.
        for (String dateFmt : dateFormat) {
            for (String timFmt : TIME_FORMATER) {
                formatList.add(dateFmt + " " + timFmt);
                formatList.add(dateFmt + timFmt);
            }
        }
        // The first combined pattern that parses wins; a date without any time part matches none
        // of them and ends in the exception below.
        for (String dateTimeFmt : formatList) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern(dateTimeFmt));
                // With isDateTimeFormat false, only the time of a combined value is kept.
                return dateTime.format(isDateTimeFormat ? dateTimeFormatter : hmsFormatter);
            } catch (Exception e) {
                logger.error("getTime dateTime time error", e);
            }
        }

        // Every pattern failed, including for null or empty input, so a RuntimeException carrying
        // the localized message is thrown.
        String msg = ResManager.loadKDString("日期/时间为空或格式不正确，请检查。", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]);
        throw new RuntimeException(msg);
    }

    /**
     * Clears every import row in one call by listing all row indices from 0 to the row count minus
     * one; their nested transactions go with them.
     */
    private void removeAllEntry() {
        List<Integer> delRowIndex = new ArrayList<>(2);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < entryRowCount; ++i) {
            delRowIndex.add(i);
        }
        // With zero rows the array is empty and the delete call is still made.
        int[] delRowIndexArr = delRowIndex.stream().mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, delRowIndexArr);
    }

    /**
     * Goes back one step in the guidecontent tab; on the first tab it behaves like cancel.
     */
    private void previous() {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); ++i) {
            // Compares the current tab with the first tab on every pass, so on the first tab
            // cancel runs at once.
            if (currentTab.equals((tab.getItems().get(0)).getKey())) {
                this.cancel();
                return;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                // Activates the tab just before the current one; i is at least 1 here, because the
                // first tab was handled above.
                tab.activeTab((tab.getItems().get(i - 1)).getKey());
                break;
            }
        }
    }

    /**
     * Adds up the UTF-8 bytes of the text as signed Java bytes, so bytes of non-ASCII characters
     * add negative values; ASCII text gives the sum of its character codes.
     */
    public int sumStrAscii(String str) {
        byte[] byteStr = str.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (int i = 0; i < byteStr.length; ++i) {
            sum = sum + byteStr[i];
        }
        return sum;
    }


    /**
     * 银行账户改变时,需要重新获取对应的币别，并且匹配上对应的导入方案
     */
    private void accountCashChanged() {

        // Called when accountbank changes; a cleared account, for example after orgChanged, leaves
        // currency and import scheme untouched.
        DynamicObject accountCash = this.getDynamicObject("accountbank");
        if (accountCash == null) {
            return;
        }
        // Sets the currency to the first currency bound to the new account, replacing any earlier
        // choice.
        DynamicObjectCollection currencyCollect = accountCash.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(currencyCollect) && currencyCollect.size() > 0) {
            this.setValue("currency", currencyCollect.get(0).getDynamicObject("fbasedataid"));
        }

        // The ankstaimpsche field is filled only while empty, so a scheme chosen earlier is kept
        // when the account changes.
        if (EmptyUtil.isEmpty(this.getValue("ankstaimpsche"))) {
            DynamicObject bank = accountCash.getDynamicObject("bank");
            // Looks up an enabled cas_bankstaimpsche for the account's bank and takes the single
            // id returned; with no match the field is set to null.
            QFilter bankFilter = new QFilter("bank", "=", bank.getLong("id"));
            bankFilter.and("enable", "=", Boolean.TRUE);
            DynamicObject importScheme = QueryServiceHelper
                    .queryOne("cas_bankstaimpsche", "id", new QFilter[]{bankFilter});
            this.setValue("ankstaimpsche", EmptyUtil.isEmpty(importScheme) ? null : importScheme.getLong("id"));
        }
    }

    /**
     * 组织改变时将对应的银行账号清空
     */
    private void orgChanged() {
        // Clearing the account forces it to be chosen again through the org-filtered F7, so the
        // account always belongs to the selected organization.
        this.setValue("accountbank", null);
    }

    /**
     * Reads the page-cached JSON stored under bank_statement_cache; an empty cache gives a new
     * empty JSONObject, never null.
     */
    public JSONObject getBankStatementPkIdCache() {

        String cache = this.getPageCache().get(CACHE_BANKSTATEMENT_DATA);
        if(EmptyUtil.isNotEmpty(cache)){
            return JSON.parseObject(cache);
        }
        return new JSONObject();
    }

    /**
     * Overwrites the cached text under bank_statement_cache; getBankStatementPkIdCache expects it
     * to be a JSON object.
     */
    public void setBankStatementPkIdCache(String data) {
        this.getPageCache().put(CACHE_BANKSTATEMENT_DATA, data);
    }
}
