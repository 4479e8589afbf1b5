/*
 * Checks and saves manual cash or bank journal rows that come in through batch import. beforeSave
 * gathers bill, account, org and currency numbers from every row, loads the matching journals,
 * accounts, orgs, cash-management init records and currencies in bulk, then checks each row. Each
 * passing row gets resolved ids (orgid, acctid, currencyid, init.*), and each failing row is
 * logged and removed. save then turns the rows into journal objects through saveInfo and
 * saveFound, saves them in one transaction and runs the base import save. In "new" mode it then
 * deletes the records the base save stored. The accountName field picks bank or cash entities
 * everywhere, and save reads importType and batchNo, which beforeSave sets, so one instance must
 * handle both calls.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IManualJournalInterface;

public class ManualJournalImportPlugin extends BatchImportPlugin {
    /**
     * Inside beforeSave this field is hidden by the ImportLogger parameter of the same name, so
     * failures there go to the import log, while getDateBy, dateFormatValidate, saveInfo,
     * saveFound and save write to this platform log.
     */
    private Log logger = LogFactory.getLog(ManualJournalImportPlugin.class);
    /**
     * Read from the "importtype" import option on every beforeSave call. The only value the code
     * compares against is "new". Any other value, including this empty default, means a row with a
     * bill number updates the matching existing journal.
     */
    private String importType = "";

    //区分现金日记账和银行日记账标识，默认银行
    protected String accountName = "accountbank";

    /**
     * Null until the first beforeSave call, which sets it from the current time. Later batches
     * handled by the same instance reuse it, so every journal this instance saves shares one batch
     * number.
     */
    private String batchNo = null;

    public ManualJournalImportPlugin() {
    }

    /**
     * Every entity, field and message choice between the bank and cash variants goes through this
     * test.
     */
    private boolean isBankJournal() {
        return "accountbank".equals(this.accountName);
    }

    private String getAccountEntity() {
        return this.isBankJournal() ? "bd_accountbanks" : "cas_accountcash";
    }

    public String getMainEntity() {
        return this.isBankJournal() ? "cas_bankjournal" : "cas_cashjournal";
    }
    private String getBillType() {
        return this.isBankJournal() ? "cas_manualbankjournal" : "cas_manualcashjournal";
    }

    /**
     * Enforces at most 13 digits when there is no decimal point and at most two fractional digits
     * when there is one. It reports failure only by throwing a KDBizException, and it returns
     * false on success, so callers ignore the return value. For example, 10.34 splits into "10"
     * and "34" and passes, while 12.345 gives a fraction of length 3 and throws.
     */
    private boolean checkDecimalFormat(BigDecimal decimal, String fieldName) {
        // toPlainString avoids exponent notation, so a value such as 1E+3 is split as "1000"
        // rather than "1E+3".
        String plainString = decimal.toPlainString();
        String[] split = plainString.split("\\.");
        String msg = null;
         if (split.length == 1){
             if (split[0].length() > 13){
                 msg = String.format(ResManager.loadKDString("“%s”导入失败，请填写正确的金额格式（示例：10.34）后重新导入。", "ManualJournalImportPlugin_42", "fi-cas-formplugin", new Object[0]), fieldName);
                 throw new KDBizException(msg);
             }
         }else if (split.length == 2){
             if (split[1].length() > 2){
                 msg = String.format(ResManager.loadKDString("“%s”导入失败，请填写正确的金额格式（示例：10.34）后重新导入。", "ManualJournalImportPlugin_42", "fi-cas-formplugin", new Object[0]), fieldName);
                 throw new KDBizException(msg);
             }
         }
        return false;
    }

    /**
     * Only a missing or null value fails; an empty string or an empty JSON object passes here and
     * is caught, if at all, by later lookups.
     */
    public void checkNull(Map<String, Object> data, String key, String title) throws Exception{
        Object value = data.get(key);
        if (value == null){
            throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s”。", "ManualJournalImportPlugin_11", "fi-cas-formplugin", new Object[0]), title));
        }
    }

    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 校验导入数据，校验不通过的行记录日志并移除
     *
     * @param rowdatas
     * @param logger
     */
    @Override
    public void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The base checks run first; the rows they leave are then checked here.
        super.beforeSave(rowdatas, logger);
        Map<String,Object> option = this.ctx.getOption();
        this.importType = (String)option.get("importtype");
        // Only the first call creates the batch number, so several import batches in one run keep
        // the same one.
        if(batchNo==null){
            batchNo = DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
        }

        //获取单据编号集合
        Set<String> billNoSet = new HashSet<>(rowdatas.size());
        //获取账号集合
        Set<String> acctNoSet = new HashSet<>(rowdatas.size());
        //获取银行日记账取银行账户所属组织，以及没有新增数据选择所属组织
        Set<String> orgNoSet = new HashSet<>(rowdatas.size());
        //获取币种集合
        Set<String> currencyNoSet = new HashSet<>(rowdatas.size());

        // Fills the four number sets from the raw row cells. A cell that does not parse as JSON is
        // skipped here, so that row fails later in the per-row checks with a specific message.
        preGetImportantData(rowdatas, billNoSet, acctNoSet, orgNoSet, currencyNoSet);

        //根据单据编号集合查询数据
        Map<String,DynamicObject> billMap = new HashMap<>(billNoSet.size());
        // Loads existing journals by bill number so the row loop can tell updates from new rows.
        // The ischeck field is selected only for the bank entity, the only case in which the loop
        // reads it.
        if (billNoSet.size() > 0){
            QFilter qFilter = new QFilter("billno", "in", billNoSet);
            qFilter.and("sourcebilltype", QCP.equals, "cas_manualbankjournal");
            String selectFields = "id,billno,bookdate,period,period.periodyear,period.periodnumber";
            if("cas_bankjournal".equals(this.getMainEntity())) {
                selectFields = "id,billno,bookdate,ischeck,period,period.periodyear,period.periodnumber";
            }
            DynamicObjectCollection queryDy = QueryServiceHelper.query(this.getMainEntity(), selectFields, qFilter.toArray());
            // Collectors.toMap throws IllegalStateException on a duplicate key. This runs outside
            // the per-row try, so two stored journals with the same bill number would stop the
            // whole batch.
            billMap = queryDy.stream().collect(Collectors.toMap(obj -> obj.getString("billno"),Function.identity()));
        }

        Map<String,DynamicObject> acctMap = new HashMap<>(acctNoSet.size());
        // Besides mapping accounts by number, this adds each account's owning org (createorg for
        // bank, org for cash) to the org set. That way orgs are loaded for rows whose org is later
        // taken from the account.
        if (acctNoSet.size() > 0){
            QFilter acctFilter = new QFilter("number", "in", acctNoSet);
            String selectProperties = this.isBankJournal()?"id,number,currency,company,createorg,openorg,isvirtual,bankaccountnumber":"id,number,currency,org";
            Map<Object, DynamicObject> acct = BusinessDataServiceHelper.loadFromCache(this.getAccountEntity(), selectProperties, new QFilter[]{acctFilter});
            acctMap = acct.values().stream().collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity()));
            for (DynamicObject one:acct.values()) {
                    DynamicObject tempOrg = this.isBankJournal() ? one.getDynamicObject("createorg") : one.getDynamicObject("org");
                    if (EmptyUtil.isNoEmpty(tempOrg)){
                        orgNoSet.add(tempOrg.getString("number"));
                    }
            }
        }

        Map<String,DynamicObject> orgMap = new HashMap<>(orgNoSet.size());
        Set<Long> orgIds = new HashSet<>(orgNoSet.size());
        // orgMap serves the org-number lookup in the row loop, and orgIds feeds the init query
        // below.
        if (orgNoSet.size() > 0){
            QFilter orgFilter = new QFilter("number", "in", orgNoSet);
            Map<Object, DynamicObject> org = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number,name", new QFilter[]{orgFilter});
            orgMap = org.values().stream().collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity()));
            orgIds = org.values().stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        }

        Map<Long,DynamicObject> initMap = new HashMap<>(orgNoSet.size());
        // Init records are keyed by org id. An org with no cash-management init record has no
        // entry, which later makes isInitEnable fail for that row.
        if(orgNoSet.size() > 0){
            QFilter filter = new QFilter("org", "in", orgIds);
            DynamicObject[] init = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,isfinishinit,org.id,currentperiod.periodyear,currentperiod.begindate,currentperiod.periodnumber,startperiod.begindate" +
                    ",standardcurrency.id,exratetable.id,periodtype.id", new QFilter[]{filter});
            initMap = Arrays.stream(init).collect(Collectors.toMap(obj -> obj.getLong("org.id"),Function.identity()));
        }

        Map<String,DynamicObject> currencyMap = new HashMap<>(currencyNoSet.size());
        // The map holds only currencies whose numbers appeared in the rows. getCurrency returns
        // entries from it after checking the account's own currency list.
        if (currencyNoSet.size() > 0){
            QFilter currencyFilter = new QFilter("number", "in", currencyNoSet);
            Map<Object, DynamicObject> currency = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,number", new QFilter[]{currencyFilter});
            currencyMap = currency.values().stream().collect(Collectors.toMap(obj -> obj.getString("number"), Function.identity()));
        }

        //row数据处理
        Iterator<ImportBillData> iter = rowdatas.iterator();

        // Looked up once per batch for the current user with fixed arguments that differ only in
        // the bank or cash report form. checkImportPermission tests every row against this result.
        HasPermOrgResult allPermOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "08", ctx.getFormShowParameterAppId(),
                isBankJournal()?"cas_bankjournalformrpt":"cas_cashjournalformrpt", "47156aff000000ac");

        // Every check below reports a failure by throwing. The catch logs the message against the
        // row's start index and removes the row through the iterator, so save only sees rows that
        // passed.
        while(iter.hasNext()) {
            ImportBillData rowdata = iter.next();
            Map<String, Object> data = rowdata.getData();
            String msg = null;
            try {
                DynamicObject existDy = null;
                if (EmptyUtil.isNoEmpty(data.get("billno"))){
                    existDy = billMap.get(data.get("billno"));
                }

                // A checked bank journal cannot be overwritten. In "new" mode the existing bill
                // number is ignored, so the check is skipped.
                if (existDy != null && "cas_bankjournal".equals(this.getMainEntity()) && !"new".equals(this.importType) && existDy.getBoolean("ischeck")) {
                    throw new KDBizException(ResManager.loadKDString("日记账已勾对，不允许更新。", "ManualJournalImportPlugin_44", "fi-cas-formplugin", new Object[0]));
                }
                // getAccount and getCurrency throw when the cell is missing or names an account or
                // currency that was not loaded. The currency must also be listed on the account.
                DynamicObject acct = this.getAccount(data, acctMap);
                DynamicObject currency = this.getCurrency(data, currencyMap, acct);
                Object orgPk = null;
                DynamicObject org = null;

                // Only bank rows carry their own org cell, and it is required. Cash rows, and bank
                // rows whose org JSON has no number, take the org from the account further down.
                if (isBankJournal()) {
                    this.checkNull(data, "org", ResManager.loadKDString("组织", "ManualJournalImportPlugin_36", "fi-cas-formplugin", new Object[0]));
                    boolean isVirtual = acct.getBoolean("isvirtual");
                    // Virtual bank accounts are rejected before any org check, and the message
                    // names the account's bank account number.
                    if (isVirtual) {
                        String bankNumber = acct.getString("bankaccountnumber");
                        msg = String.format(ResManager.loadKDString("银行账户%s为虚拟账户，不允许导入。", "ManualJournalImportPlugin_43", "fi-cas-formplugin", new Object[0]), bankNumber);
                        throw new KDBizException(msg);
                    }
                    if (data.get("org") != null) {
                        HashMap<String, Object> orgValue = (HashMap) JSONUtils.cast(data.get("org").toString(), HashMap.class);
                        Object orgNumber = orgValue.get("number");
                        if (orgNumber != null) {
                            org = orgMap.get(orgNumber);
                            if (org == null) {
                                msg = ResManager.loadKDString("“组织”不存在。", "ManualJournalImportPlugin_37", "fi-cas-formplugin", new Object[0]);
                                throw new KDBizException(msg);
                            }
                            // The org must enable at least one of the three manual-entry system
                            // parameters; with all three off the row fails.
                            boolean isManualJournal = SystemParameterHelper.isManualJournal(org.getLong("id"));
                            boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(org.getLong("id"));
                            boolean isTradeMixHandJournal = SystemParameterHelper.isTradeMixHandJournal(org.getLong("id"));
                            if (!isManualJournal && !isVoucherMixBookJournal && !isTradeMixHandJournal){
                                msg = ResManager.loadKDString("该“组织”不支持手工登账。", "ManualJournalImportPlugin_38", "fi-cas-formplugin", new Object[0]);
                                throw new KDBizException(msg);
                            }
                            orgPk = org.get("id");
                            // The row's org must be allowed to use the bank account, which may
                            // belong to a different org.
                            boolean canUseBankAccount = AccountBankHelper.canUseBankAccount(Long.parseLong(String.valueOf(orgPk)), acct.getLong("id"));
                            if (!canUseBankAccount){
                                msg = ResManager.loadKDString("“组织”没有账户使用权限。", "ManualJournalImportPlugin_4", "fi-cas-formplugin", new Object[0]);
                                throw new KDBizException(msg);
                            }
                            // Runs the closed-period and balance-adjustment checks, but only when
                            // an existing journal is being updated.
                            this.checkImportDataWhenNoNew(existDy, initMap, org, acct, currency);
                        }
                    }
                }
                // The entry cell is a JSON list, and only its first element is read here and in
                // saveInfo and saveFound. An empty list fails the row.
                List<Map<String, Object>> entryList = (List)JSONUtils.cast(data.get("manualentry").toString(), List.class);
                if (Utils.isListEmpty(entryList)) {
                    msg = ResManager.loadKDString("分录信息为空。", "ManualJournalImportPlugin_3", "fi-cas-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                Map<String, Object> entry = (LinkedHashMap)entryList.get(0);

                // dateFormatValidate fails only a String that does not parse as yyyy-MM-dd. A null
                // or non-string value passes and becomes null in getDateBy.
                if (!dateFormatValidate(entry.get("bizdate"))) {
                    msg = ResManager.loadKDString("“业务日期”导入不成功，请填写正确格式的日期后重新导入。", "ManualJournalImportPlugin_8", "fi-cas-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }
                if (!dateFormatValidate(entry.get("bookdate"))) {
                    msg = ResManager.loadKDString("“记账日期”导入不成功。请填写正确格式的日期（示例：2020-01-01，日期格式）后重新导入。", "ManualJournalImportPlugin_9", "fi-cas-formplugin", new Object[0]);
                    throw new KDBizException(msg);
                }

                Date bizDate = getDateBy(entry.get("bizdate"));
                Date bookDate = getDateBy(entry.get("bookdate"));
                msg = ManualJournalHelper.checkDate(bizDate, bookDate);
                if (StringUtils.isNotEmpty(msg)) {
                    throw new KDBizException(msg);
                } else {
                    // A null amount becomes zero. A non-numeric value makes BigDecimal throw
                    // NumberFormatException, which the row catch logs with that exception's
                    // message.
                    BigDecimal debit = getAmountBy(entry.get("debitamount"));
                    BigDecimal credit = getAmountBy(entry.get("creditamount"));

                    checkDecimalFormat(debit, ResManager.loadKDString("借方金额","ManualJournalImportPlugin_40","fi-cas-formplugin", new Object[0]));
                    checkDecimalFormat(credit, ResManager.loadKDString("贷方金额","ManualJournalImportPlugin_41","fi-cas-formplugin", new Object[0]));

                    // Judging by the messages, -1 means neither side has an amount and -2 means
                    // both sides do. Any other code lets the row continue.
                    int code = ManualJournalHelper.checkAmount(debit, credit);
                    if (code == -1) {
                        msg = ResManager.loadKDString("借方金额与贷方金额不能同时为空。", "ManualJournalImportPlugin_30", "fi-cas-formplugin", new Object[0]);
                        throw new KDBizException(msg);
                    } else if (code == -2) {
                        msg = ResManager.loadKDString("借方金额和贷方金额不能同时填写。", "ManualJournalImportPlugin_31", "fi-cas-formplugin", new Object[0]);
                        throw new KDBizException(msg);
                    } else {
                        // checkRpBase returns an error message or null instead of throwing, so the
                        // throw happens here.
                        msg = checkRpBase(entry);
                        if (EmptyUtil.isNoEmpty(msg)) {
                            throw new KDBizException(msg);
                        } else {
                            DynamicObject init = null;
                            Date startperiodDate = null;
                            Date currentperiodDate = null;

                            // Falls back to the account's owning org when the row supplied none:
                            // createorg for a bank account, org for a cash account.
                            if (orgPk == null){
                                org = isBankJournal()? acct.getDynamicObject("createorg") : acct.getDynamicObject("org");
                                orgPk = org.getPkValue();
                            }
                            //新增数据权限校验
                            checkImportPermission(allPermOrg, org);

                            // These keys carry the resolved ids to saveInfo, which reads orgid,
                            // acctid, currencyid and acct.openorg.id back from the row data. They
                            // must therefore be written before the row leaves this loop.
                            HashMap<String, Object> orgInfo = new HashMap<>(10);
                            orgInfo.put("id", orgPk);
                            data.put("orgid", orgInfo);
                            data.put("acctid", acct.getLong("id"));
                            if(isBankJournal()){
                                data.put("acct.openorg.id", acct.getDynamicObject("openorg").getLong("id"));
                            }
                            data.put("currencyid", currency.getLong("id"));
                            init = initMap.get(org.getLong("id"));
                            // The init.* keys are written only when an init record exists.
                            // saveInfo treats the presence of init.standardcurrency.id as the sign
                            // to set the base currency and period and to look up rates.
                            if (!CasHelper.isEmpty(init)){
                                data.put("init.standardcurrency.id",init.getLong("standardcurrency.id"));
                                data.put("init.exratetable.id",init.getLong("exratetable.id"));
                                data.put("init.periodtype.id",init.getLong("periodtype.id"));
                            }
                            // Rows whose org init is missing or not enabled fail with the
                            // not-initialized message, which names the org in the local language.
                            if (SystemStatusCtrolHelper.isInitEnable(init)) {
                                startperiodDate = init.getDate("startperiod.begindate");
                                DynamicObject currentperiod = init.getDynamicObject("currentperiod");
                                if (currentperiod != null) {
                                    currentperiodDate = currentperiod.getDate("begindate");
                                }
                                DynamicObject basecurrency = init.getDynamicObject("standardcurrency");
                                DynamicObject exratetable = init.getDynamicObject("exratetable");
                                // For a foreign-currency row without an imported rate, this only
                                // confirms that the org's rate table has a rate for the business
                                // date. The rate is not kept; saveInfo looks it up again when
                                // building the journal.
                                if (currency != null && basecurrency != null && currency.getLong("id") != basecurrency.getLong("id")) {
                                    Object exchangerate = entry.get("exchangerate");
                                    if (exchangerate == null) {
                                        BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), basecurrency.getLong("id"), (Long)orgPk, bizDate, exratetable.getLong("id"));
                                        if (exchangeRate == null) {
                                            msg = ResManager.loadKDString("请维护当前日期的汇率。", "ManualJournalImportPlugin_33", "fi-cas-formplugin", new Object[0]);
                                            throw new KDBizException(msg);
                                        }
                                    }
                                }

                                // The book date may not fall before the init start period. The
                                // next check also rejects dates before the start of the current
                                // period, so booking into closed periods is refused.
                                if (startperiodDate != null && bookDate != null && bookDate.before(startperiodDate)) {
                                    msg = ResManager.loadKDString("不允许新增组织初始化日期之前的日记账。", "ManualJournalImportPlugin_32", "fi-cas-formplugin", new Object[0]);
                                    throw new KDBizException(msg);
                                }
                                if (currentperiodDate != null && bookDate != null && bookDate.before(currentperiodDate)) {
                                    msg = ResManager.loadKDString("不允许新增组织当前期间起始日期之前的日记账。", "ManualJournalImportPlugin_34", "fi-cas-formplugin", new Object[0]);
                                    throw new KDBizException(msg);
                                }

                                //校验记账日期之后是否已生成余额调节表
                                long orgid = this.isBankJournal()?acct.getDynamicObject("createorg").getLong("id"):acct.getDynamicObject("org").getLong("id");
                                Date balanceDate = null;
                                String billNo = "";
                                boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgid, "cs095");
                                if(!parameterBoolean){
                                    DynamicObject balanceAdust = BalanceAdjustHelper
                                            .getLastBalanceAdjust(orgid, acct.getLong("id"), currency.getLong("id"));
                                    if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus"))
                                            || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
                                        balanceDate = balanceAdust.getDate("bizdate");
                                        billNo = balanceAdust.getString("billno");
                                    }
                                    if(balanceDate != null && balanceDate.compareTo(bookDate) > 0){
                                        msg = String.format(String.format(ResManager.loadKDString("记账日期之后已生成余额调节表[%s]。", "ManualJournalImportPlugin_35", "fi-cas-formplugin", new Object[0]),billNo));
                                        throw new KDBizException(msg);
                                    }
                                }


                            } else {
                                throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org,"name")));
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                // Here logger is the ImportLogger parameter, so the message goes to the import
                // result for that row rather than to the platform log.
                logger.log(rowdata.getStartIndex(), exc.getMessage()).fail();
                iter.remove();
            }
        }
    }

    /**
     * Passes when the user has permission for all orgs or when the org's primary key, parsed as a
     * Long from its string form, is in the permitted set. Otherwise the message names the org and
     * says whether bank or cash journal rights are missing.
     */
    private void checkImportPermission(HasPermOrgResult allPermOrg, DynamicObject org) {
        if (!allPermOrg.hasAllOrgPerm()
                && !allPermOrg.getHasPermOrgs().contains(Long.parseLong(org.getPkValue().toString()))) {
            if(isBankJournal()){
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%s组织的银行日记账新增权限。",
                        "CAS-P-771361", "fi-cas-formplugin", new Object[0]), org.getString("name")));
            }else{
                throw new KDBizException(String.format(ResManager.loadKDString("您没有%s组织的现金日记账新增权限。",
                        "CAS-P-140263", "fi-cas-formplugin", new Object[0]), org.getString("name")));
            }

        } else {
            return;
        }
    }

    /**
     * Applies only when updating an existing journal. The first check throws when the stored
     * journal's period comes before the init's current period, comparing year first and then
     * period number. For example, a journal in year Y period 3 against current year Y period 5 is
     * the same year with 3 < 5, so it throws. If the org has no init record, the period check is
     * skipped.
     */
    private void checkImportDataWhenNoNew(DynamicObject existDy, Map<Long, DynamicObject> initMap, DynamicObject org, DynamicObject acct, DynamicObject currency) {
        if ("new".equals(this.importType) || CasHelper.isEmpty(existDy)) {
            return;
        }

        //校验是否已经期间结账，以及是否有已提交或已审核的余额调节表
        //校验提示信息
        String msg = null;
        DynamicObject init = initMap.get(org.getLong("id"));
        if (!CasHelper.isEmpty(init)) {
            boolean isBefore = existDy.getInt("period.periodyear") < init.getInt("currentperiod.periodyear")
                    || (init.getInt("currentperiod.periodyear") == existDy.getInt("period.periodyear")
                    && existDy.getInt("period.periodnumber") < init.getInt("currentperiod.periodnumber"));
            if (isBefore) {
                msg = String.format(ResManager.loadKDString("当前期间已结账，无法进行新的期间结账。", "ManualJournalFromPlugin_3", "fi-cas-opplugin", new Object[0]));
                throw new KDBizException(msg);
            }
        }

        // Same parameter gate as the balance-adjustment check for new rows, but it compares the
        // existing journal's stored book date rather than the imported one. A stored journal with
        // no book date skips the check.
        boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs095");
        if(!parameterBoolean){
            DynamicObject balanceAdust = BalanceAdjustHelper
                    .getLastBalanceAdjust(org.getLong("id"), acct.getLong("id"), currency.getLong("id"));
            if (balanceAdust != null && (BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus"))
                    || BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
                // 日记账的记账日期早于“已提交”或“已审核”状态的余额调节表日期时提示
                Date bookDate = existDy.getDate("bookdate");
                if(bookDate == null){
                    return;
                }
                Date date = balanceAdust.getDate("bizdate");
                // Only an adjustment dated strictly after the stored book date fails. The message
                // reports whether the adjustment is submitted or audited and gives its bill
                // number.
                if (date.after(bookDate)) {
                    String billSatus = BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")) ?
                            ResManager.loadKDString("已提交", "ManualJournalFromPlugin_0", "fi-cas-opplugin", new Object[0])
                           :ResManager.loadKDString("已审核", "ManualJournalFromPlugin_1", "fi-cas-opplugin", new Object[0])
                            ;
                    msg = String.format(ResManager.loadKDString("日记账已生成“%1$s”状态的余额调节表“%2$s”。"
                            , "ManualJournalFromPlugin_2", "fi-cas-opplugin", new Object[0]), billSatus, balanceAdust.getString("billno"));
                    throw new KDBizException(msg);
                }
            }
        }

    }

    /**
     * Collects lookup keys from raw row cells without failing any row. JSON parse errors are
     * swallowed so that the per-row checks in beforeSave can report them with proper messages.
     * Bank rows give their account by bankaccountnumber and cash rows by number, and only bank
     * rows contribute an org number here.
     */
    private void preGetImportantData(List<ImportBillData> rowdatas, Set<String> billNoSet, Set<String> acctNoSet, Set<String> orgNoSet, Set<String> currencyNoSet) {
        for (ImportBillData rowdata: rowdatas){
            Map<String, Object> data = rowdata.getData();

            if (EmptyUtil.isNoEmpty(data.get("billno"))){
                billNoSet.add((String)data.get("billno"));
            }

            if (EmptyUtil.isNoEmpty(data.get(this.accountName))) {
                HashMap<String, Object> acctMap = null;
                try {
                    acctMap = (HashMap<String, Object>)JSONUtils.cast(data.get(this.accountName).toString(), HashMap.class);
                    Object accountnumber = this.isBankJournal() ? acctMap.get("bankaccountnumber") : acctMap.get("number");
                    if (accountnumber != null) {
                        acctNoSet.add((String)accountnumber);
                    }
                } catch (IOException e) {

                }
            }

            if (this.isBankJournal() && data.get("org") != null) {
                HashMap orgMap = null;
                try {
                    orgMap = (HashMap)JSONUtils.cast(data.get("org").toString(), HashMap.class);
                    Object orgNumber = orgMap.get("number");
                    if (orgNumber != null) {
                        orgNoSet.add((String)orgNumber);
                    }
                } catch (IOException e) {

                }
            }

            if (EmptyUtil.isNoEmpty(data.get("currency"))){
                HashMap currencyMap = null;
                try {
                    currencyMap = (HashMap<String, Object>)JSONUtils.cast(data.get("currency").toString(), HashMap.class);
                    if (currencyMap.get("number") != null) {
                        currencyNoSet.add((String)currencyMap.get("number"));
                    }
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Resolves the row's account against the preloaded map. A missing cell gives the "please fill
     * in" error, while JSON without a number, or a number that was not loaded, gives the "does not
     * exist" error. The lookup key is bankaccountnumber for bank rows and number for cash rows,
     * matching preGetImportantData.
     */
    private DynamicObject getAccount(Map<String, Object> data, Map<String, DynamicObject> acctMap) throws Exception{

        this.checkNull(data, this.accountName, ResManager.loadKDString("银行账户", "ManualJournalImportPlugin_6", "fi-cas-formplugin", new Object[0]));
        HashMap<String, Object> acctValue = (HashMap<String, Object>)JSONUtils.cast(data.get(this.accountName).toString(), HashMap.class);
        Object accountnumber = this.isBankJournal() ? acctValue.get("bankaccountnumber") : acctValue.get("number");
        if (accountnumber == null) {
            throw new KDBizException(ResManager.loadKDString("该“银行账户”不存在。", "ManualJournalImportPlugin_0", "fi-cas-formplugin", new Object[0]));
        } else {
            DynamicObject acct = acctMap.get(accountnumber);
            if (acct == null) {
                throw new KDBizException(ResManager.loadKDString("该“银行账户”不存在。", "ManualJournalImportPlugin_0", "fi-cas-formplugin", new Object[0]));
            }
            return acct;
        }
    }

    /**
     * The imported currency number must match the number of the reference at property index 1 of
     * some entry in the account's currency collection. An account with no currency entries fails
     * with "does not exist". The loop does not stop at the first match, but the result is the
     * same. The object returned comes from the batch currency map, not from the account.
     */
    private DynamicObject getCurrency(Map<String, Object> data, Map<String, DynamicObject> currencyMap, DynamicObject acct) throws Exception{
        this.checkNull(data, "currency", ResManager.loadKDString("币种", "ManualJournalImportPlugin_7", "fi-cas-formplugin", new Object[0]));
        HashMap<String, Object> currencyValue = (HashMap<String, Object>)JSONUtils.cast(data.get("currency").toString(), HashMap.class);
        if (currencyValue.get("number") == null) {
                throw new KDBizException(ResManager.loadKDString("该“币种”不存在。", "ManualJournalImportPlugin_1", "fi-cas-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
            if (currencys != null && !currencys.isEmpty()) {
                boolean isExist = false;
                for (DynamicObject currency : currencys) {
                    if (currency.getDynamicObject(1).getString("number").equals(currencyValue.get("number"))) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    throw new KDBizException(ResManager.loadKDString("“银行账户”中不存在该币种。", "ManualJournalImportPlugin_2", "fi-cas-formplugin", new Object[0]));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("该“币种”不存在。", "ManualJournalImportPlugin_1", "fi-cas-formplugin", new Object[0]));
            }

            DynamicObject currency = currencyMap.get(currencyValue.get("number"));
            return currency;
        }
    }

    /**
     * Returns null when the row is acceptable, and a message otherwise. Both type cells empty is
     * accepted. A direction mismatch is reported before a missing base type. When both are present
     * and rptype is a map, a record with that number and status "C" must exist in the entity named
     * by rpbasetype. A base type given without a receipt/payment type also passes.
     */
    private String checkRpBase(Map<String, Object> entry) {
        Object rpBaseType = entry.get("rpbasetype");
        Object rpType = entry.get("rptype");
        if (EmptyUtil.isEmpty(rpType) && EmptyUtil.isEmpty(rpBaseType)) {
            return null;
        } else if (checkRpBaseType(entry)) {
            return ResManager.loadKDString("收/付款类型字段值不正确。借方金额有值，那么收/付款类型中应该维护收款类型，贷方金额有值，那么收/付款类型中应该维护付款类型。", "ManualJournalImportPlugin_45","fi-cas-formplugin", new Object[0]);
        } else if (EmptyUtil.isNoEmpty(rpType) && EmptyUtil.isEmpty(rpBaseType)) {
            return ResManager.loadKDString("多类别基础资料类型字段“收/付款基础资料类型”不能为空。", "ManualJournalImportPlugin_46", "fi-cas-formplugin", new Object[0]);
        } else {
            if (EmptyUtil.isNoEmpty(rpBaseType)) {
                Map<String, Object> map = (Map<String, Object>) rpType;
                if(null != map){
                    QFilter qFilter = new QFilter("number", QCP.equals, map.get("number"))
                            .and(new QFilter("status", QCP.equals, "C"));
                    boolean exist = QueryServiceHelper.exists(String.valueOf(rpBaseType), new QFilter[]{qFilter});
                    if (!exist){
                        return ResManager.loadKDString("“收/付款类型”下“编码={0}”导入不成功。可能的原因是：1、编码不正确；2、不符合基础资料字段查询条件。", "ManualJournalImportPlugin_47", "fi-cas-formplugin", new Object[]{map.get("number")});
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns true for a mismatch between the base type and the amount side. With base type
     * cas_receivingbilltype, a credit amount that EmptyUtil counts as non-empty is a mismatch.
     * With any other base type, a non-empty debit amount is a mismatch. With no base type it
     * always returns false.
     */
    private boolean checkRpBaseType(Map<String, Object> entry) {
        Object rpBaseType = entry.get("rpbasetype");
        BigDecimal debit = getAmountBy(entry.get("debitamount"));
        BigDecimal credit = getAmountBy(entry.get("creditamount"));
        boolean checkRpBaseTypeResult = false;
        if (EmptyUtil.isNoEmpty(rpBaseType)) {
            if (StringUtils.equals((String)rpBaseType, "cas_receivingbilltype")) {
                if (EmptyUtil.isNoEmpty(credit)) {
                    checkRpBaseTypeResult = true;
                }
            } else if (EmptyUtil.isNoEmpty(debit)) {
                checkRpBaseTypeResult = true;
            }
        }
        return checkRpBaseTypeResult;
    }

    /**
     * Returns a Date unchanged and parses a String as yyyy-MM-dd. A parse failure or any other
     * type, including null, gives null. A new SimpleDateFormat is made per call because instances
     * of that class are not thread-safe to share.
     */
    private Date getDateBy(Object item) {
        if (item instanceof Date) {
            return (Date)item;
        } else {
            if (item instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date d = sdf.parse(item.toString());
                    return d;
                } catch (ParseException e) {
                    this.logger.error(e);
                }
            }

            return null;
        }
    }

    /**
     * Goes through String.valueOf so numbers and numeric strings both convert. For example,
     * "10.34" becomes 10.34 and a Double 0.1 becomes 0.1. A null becomes zero, so callers never
     * get null back.
     */
    private BigDecimal getAmountBy(Object item) {
        if (item == null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(item));
    }

    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger importLogger) {
        // One timestamp is taken for the whole batch, so every journal gets the same create time.
        Date time = new Date();

        //保存日记账
        List<DynamicObject> journals = new ArrayList<>(rowdatas.size());
        for (ImportBillData importBillData : rowdatas) {
            JSONObject data = importBillData.getData();

            DynamicObject journal = null;
            if ("new".equals(this.importType)){
                journal = BusinessDataServiceHelper.newDynamicObject(this.getMainEntity());
            }else if(EmptyUtil.isNoEmpty(data.get("billno"))){
                //根据单据编号查询数据
                QFilter qFilter = new QFilter("billno", QCP.equals, data.get("billno"));
                qFilter.and("sourcebilltype", QCP.equals, accountName.equals("accountbank")?"cas_manualbankjournal":"cas_manualcashjournal");
                DynamicObject existDy = BusinessDataServiceHelper.loadSingle(this.getMainEntity(), qFilter.toArray());
                if (existDy != null){
                    journal = existDy;
                }else {
                    journal = BusinessDataServiceHelper.newDynamicObject(this.getMainEntity());
                }
            }else{
                journal = BusinessDataServiceHelper.newDynamicObject(this.getMainEntity());
            }
            // saveInfo depends on the ids beforeSave wrote into the row data, so only rows that
            // passed beforeSave may reach this point.
            this.saveInfo(journal, data, time);
            journals.add(journal);
        }

        // Saving and balance-model logging share the "manualimport" transaction. A failure there
        // marks it for rollback and is rethrown as a KDBizException. For bank journals, a failure in the
        // follow-up bill-value and balance updates marks rollback and is rethrown as a
        // KDBizException, so save stops before the base save.
        try (TXHandle tx = TX.required("manualimport")) {
            DynamicObject[] saveInfos = journals.toArray(new DynamicObject[0]);
            try {
                SaveServiceHelper.save(saveInfos);
                BalanceModelLogHelper.doBalanceModelLog(saveInfos, OperateType.ADD);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
            try {
                if ("cas_bankjournal".equals(this.getMainEntity())) {
                    CasBankJournalHelper.updateBillValue(saveInfos);
                    CasBankJournalHelper.updateBalance(saveInfos);
                }
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // The base import still runs on the same rows and its result is what the caller gets. In
        // "new" mode the records it reports are then deleted by the "id" of each result map,
        // leaving only the journals built above. A failed deletion is only logged as a warning.
        ApiResult apiResult = super.save(rowdatas,importLogger);
        //如果是新增模式，删除标准导入保存的单据
        if ("new".equals(this.importType)){
            try {
                List<Map<String,Object>> saveData = (List<Map<String, Object>>)apiResult.getData();
                Set<Long> ids = new HashSet<>();
                if (EmptyUtil.isNoEmpty(saveData)){
                    for(Map<String,Object> saveMap:saveData){
                        ids.add((Long)saveMap.get("id"));
                    }
                }
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(this.getMainEntity());
                DeleteServiceHelper.delete(type, ids.toArray());
            } catch (Exception e) {
                this.logger.warn(e);
            }
        }
        return apiResult;
    }

    /**
     * Fills a journal from one checked row. It reads the orgid map, acctid, currencyid,
     * acct.openorg.id and optional init.* keys that beforeSave wrote, and throws if orgid is
     * absent. Header fields mark the journal as source 3, with this variant's manual bill type and
     * audited status, and the current user as creator, cashier and modifier. It always returns
     * true.
     */
    private boolean saveInfo(DynamicObject journal,JSONObject dataMap, Date time) {
        HashMap<String, Object> orgMap = (HashMap<String, Object>)dataMap.get("orgid");
        Object orgId = orgMap.get("id");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        journal.set("batchno", batchNo);
        journal.set("createtime", time);

        journal.set("creator", userId);
        journal.set("cashier", userId);
        journal.set("source", Integer.valueOf(3));
        journal.set("sourcebilltype", this.getBillType());
        journal.set("billstatus", BillStatusEnum.AUDIT.getValue());
        journal.set("modifier", userId);
        journal.set("modifytime", new Date());

        journal.set("currency", dataMap.get("currencyid"));

        journal.set("org", orgId);
        if(isBankJournal()) {
            journal.set("openorg", dataMap.get("acct.openorg.id"));
        }
        // If the entry cell cannot be parsed, the journal keeps only its header fields. The bill
        // number and extension steps below still run, and saveFound returns early on the same
        // parse.
        List<Map<String, Object>> entryList = null;
        try {
            entryList = (List<Map<String, Object>>)JSONUtils.cast(dataMap.get("manualentry").toString(), List.class);
        } catch (IOException e) {
            this.logger.error(e);
        }
        BigDecimal exRate = null;
        if (entryList != null && !entryList.isEmpty()) {
            Map<String, Object> entry = (LinkedHashMap<String, Object>)entryList.get(0);
            // The settlement type is resolved by number, and an unknown number leaves the field
            // unset without failing the row.
            Map<String, Object> settleType = (LinkedHashMap<String, Object>)entry.get("settlementtype");
            if(settleType != null)
            {
                QFilter setFilter = new QFilter("number", QCP.equals, settleType.get("number"));
                DynamicObject setTypeItem = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[]{setFilter});
                if (setTypeItem != null) {
                    journal.set("settlementtype", setTypeItem.get("id"));
                }
            }

            //得到导入的汇率值
            BigDecimal bizRate = getAmountBy(entry.get("exchangerate"));

            journal.set("description", entry.get("description"));
            Date bizDate = getDateBy(entry.get("bizdate"));
            Date bookDate = getDateBy(entry.get("bookdate"));
            BigDecimal debit = getAmountBy(entry.get("debitamount"));
            BigDecimal credit = getAmountBy(entry.get("creditamount"));
            BigDecimal localAmount = BigDecimal.ZERO;
            journal.set("bizdate", bizDate);
            journal.set("bookdate", bookDate);
            journal.set("debitamount", debit);
            journal.set("creditamount", credit);

            // The receipt/payment type is looked up in the entity named by rpbasetype, by number
            // with status "C". No match leaves rptype unset.
            String rpBaseType = (String)entry.get("rpbasetype");
            if (EmptyUtil.isNoEmpty(rpBaseType)) {
                journal.set("rpbasetype", rpBaseType);
                Map<String, Object> ryType = (HashMap)entry.get("rptype");
                if(null != ryType){
                    QFilter qFilter = new QFilter("number", QCP.equals, ryType.get("number"))
                            .and(new QFilter("status", QCP.equals, "C"));
                    DynamicObject rpTypeItem = QueryServiceHelper.queryOne(rpBaseType, "id", new QFilter[]{qFilter});
                    if (EmptyUtil.isNoEmpty(rpTypeItem)) {
                        journal.set("rptype", rpTypeItem.get("id"));
                    }
                }
            }

            Long exratetable = null;
            boolean diffCurr = false;
            Long basecurrency = null;
            Long currencyId = dataMap.getLong("currencyid");
            // Only rows whose org had an init record get a base currency and a period, derived
            // from the book date and the init's period type. A row in the base currency gets rate
            // 1; a foreign-currency row may get its rate below.
            if (dataMap.containsKey("init.standardcurrency.id")){
                basecurrency = (Long)dataMap.get("init.standardcurrency.id");
                if (basecurrency != null && !currencyId.equals(basecurrency)) {
                    diffCurr = true;
                } else {
                    exRate = BigDecimal.ONE;
                }
                Long periodType = (Long)dataMap.get("init.periodtype.id");
                journal.set("basecurrency", basecurrency);
                long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType);
                journal.set("period", period);
                exratetable = (Long)dataMap.get("init.exratetable.id");
            }
            // For a foreign-currency row with no imported rate, or a zero one, the rate is read
            // from the org's rate table for the business date. If the table has none, the rate
            // falls through to 1 below.
            if (diffCurr && basecurrency != null && exratetable != null) {
                if (bizRate == null || bizRate.compareTo(BigDecimal.ZERO) == 0) {
                    BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currencyId, basecurrency, (Long)orgId, bizDate, exratetable);
                    if (exchangeRate != null) {
                        exRate = exchangeRate;
                    }
                } else {
                    exRate = bizRate;
                }
            }
            // Every path that leaves the rate unset ends at 1, so exchangerate and the local
            // amounts below are never null.
            if (exRate == null) {
                exRate = BigDecimal.ONE;
            }
            journal.set("exchangerate", exRate);
            // Direction is 1 when the debit is zero and 2 when only the credit is zero. The
            // both-sides case is excluded by checkAmount in beforeSave.
            if (debit.doubleValue() == 0.0) {
                journal.set("direction", Integer.valueOf(1));
            } else if (credit.doubleValue() == 0.0) {
                journal.set("direction", Integer.valueOf(2));
            }

            // Only a positive amount is converted; a negative amount leaves the header local
            // amount at zero. For example, a debit of 100 at rate 6.5 gives 650.
            if (debit.compareTo(BigDecimal.ZERO) > 0) {
                localAmount = debit.multiply(exRate);
            } else if (credit.compareTo(BigDecimal.ZERO) > 0) {
                localAmount = credit.multiply(exRate);
            }

            journal.set("localamount", localAmount);

            journal.set("oppunit", entry.get("oppunit"));

            // The account id goes into the field named by accountName, so bank and cash journals
            // each set their own account field.
            journal.set(this.accountName, dataMap.get("acctid"));

            if (this.isBankJournal()){
                journal.set("settlementnumber", entry.get("settlementnumber"));
                journal.set("oppbank", entry.get("oppbank"));
                journal.set("oppacctnumber", entry.get("oppacctnumber"));

                // Bank journals additionally get the counterparty bank details, and
                // RecDecInitHelper.setValid runs with the account's open org, the row's org and
                // the book date.
                RecDecInitHelper.setValid(journal, dataMap.getLong("acct.openorg.id"), (Long)orgId, bookDate);
            }
        }
        // An imported bill number is kept for updates. When none is given, or in "new" mode, a
        // number is generated from the main entity's code rule for the org. The same value is
        // written to sourcebillnumber.
        String code = (String)dataMap.get("billno");

        if (EmptyUtil.isEmpty(code) || "new".equals(this.importType)){
            code = CodeRuleHelper.generateNumber(this.getMainEntity(), journal, String.valueOf(orgId) , (String)null);
        }

        journal.set("sourcebillnumber", code);
        journal.set("billno", code);
        // The order is the subclass hook, then SDK extensions, then saveFound. Extensions
        // therefore see the finished header but not the entry row that saveFound adds.
        this.extendSave(journal, dataMap);

        this.extendSaveSDK(journal,dataMap);

        this.saveFound(journal, dataMap, (Long)orgId, exRate);

        return true;

    }

    /**
     * Returns false only for a String that fails yyyy-MM-dd parsing. Dates, nulls and values of
     * any other type count as valid, leaving the null case to later checks.
     */
    private boolean dateFormatValidate(Object item) {
        if (item instanceof Date) {
            return true;
        }
            if (item instanceof String) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    sdf.parse(item.toString());
                } catch (ParseException e) {
                    this.logger.error(e);
                    return false;
                }
            }
            return true;
    }

    /**
     * 保存分录信息
     * @param journal
     * @param dataMap
     * @param org
     * @param exRate
     */
    public void saveFound(DynamicObject journal, Map<String, Object> dataMap,Long org, BigDecimal exRate) {
        // Appends exactly one entry row per call and copies into it the currency, org, amount,
        // local amount, opposite unit and, when given, the fund flow item.
        DynamicObjectCollection entrys = journal.getDynamicObjectCollection("entry");
        DynamicObject entry = entrys.addNew();
        Object currencys = journal.get("currency");
        if(!CasHelper.isEmpty(currencys)){
            entry.set("e_currency",currencys);
        }
        List<Map<String, Object>> entryList = null;
        try {
            // A parse failure returns with the new entry row holding only the currency, not the
            // org or amounts.
            entryList = (List<Map<String, Object>>)JSONUtils.cast(dataMap.get("manualentry").toString(), List.class);
        } catch (IOException e) {
            this.logger.error(e);
            return;
        }
        if (entryList != null && !entryList.isEmpty()) {
            Map<String, Object> manulentry = (LinkedHashMap<String, Object>)entryList.get(0);
            if(manulentry != null){
                // The fund flow item is resolved by number in cas_fundflowitem. When the cell is
                // absent the field is left unset.
                Map<String, Object> foundUse = (LinkedHashMap<String, Object>)manulentry.get("fundflowitem");
                if (foundUse != null) {
                    QFilter filter = new QFilter("number", QCP.equals, foundUse.get("number"));
                    DynamicObject item = QueryServiceHelper.queryOne("cas_fundflowitem", "id", filter.toArray());
                    if (item != null) {
                        entry.set("e_fundflowitem",item.get("id"));
                    }
                }
            }
        }
        entry.set("e_org",org);
        BigDecimal localAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal debit = journal.getBigDecimal("debitamount");
        BigDecimal credit = journal.getBigDecimal("creditamount");
        // Unlike the header, any non-zero side is used here, so a negative amount keeps its sign.
        // For example, a credit of 200 at rate 1 gives an amount of 200 and a local amount of 200.
        if (exRate == null) {
            exRate = BigDecimal.ONE;
        }

        if (debit.compareTo(BigDecimal.ZERO) != 0) {
            localAmount = debit.multiply(exRate);
            amount = debit;
        } else if (credit.compareTo(BigDecimal.ZERO) != 0) {
            localAmount = credit.multiply(exRate);
            amount = credit;
        }
        entry.set("e_amount",amount);
        entry.set("e_localamount",localAmount);
        entry.set("e_oppunit",journal.getString("oppunit"));

    }

    /**
     * An empty hook that subclasses can override to set extra fields from the row data. It runs
     * before the SDK extension point.
     */
    public void extendSave(DynamicObject journal, Map<String, Object> dataMap) {
    }

    /**
     * Hands the journal and raw row data to any registered IManualJournalInterface implementations
     * through callReplace on the importExtendSave extension point. The proxy's return value is
     * ignored.
     */
    private void extendSaveSDK(DynamicObject journal, Map<String, Object> dataMap){
        // 用插件替换的方式
        PluginProxy<IManualJournalInterface> pluginProxy = PluginProxy.create(IManualJournalInterface.class,
                "kd.sdk.fi.cas.extpoint.journal.IManualJournalInterface.importExtendSave");
        pluginProxy.callReplace(proxy -> {
            proxy.importExtendSave(journal, dataMap);
            return null;
        });
    }

}
