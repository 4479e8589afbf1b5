/*
 * Callers take the shared instance, write the titles of getExportUnCheckHeadTitle as the header,
 * then call doExprotUnCheckBatch once per batch of records, loaded with the matching select-field
 * array, to append rows to the same sheet. Each row is a LinkedHashMap whose first eleven keys
 * follow the title order, so a row's values read in column order.
 */
package kd.fi.cas.formplugin.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * Turns unchecked bank statements and bank journals of the reconciliation list into rows of one
 * export sheet, in the column order of {@link #getExportUnCheckHeadTitle()}.
 */
public class UnCheckExportHelper {

    /** Fields of a bank journal ("cas_bankjournal") the export reads. */
    public static final String[] BANK_DAILY_SELECT_FIELDS = {"id", "billno", "org", "accountbank", "currency",
            "bookdate", "debitamount", "creditamount", "oppunit", "description", "bankcheckflag"};

    /** Fields of a bank statement ("cas_bankstatement") the export reads. */
    public static final String[] BANK_STATEMENT_SELECT_FIELDS = {"id", "billno", "org", "accountbank", "currency",
            "bizdate", "debitamount", "creditamount", "oppunit", "description", "bankcheckflag"};

    /**
     * The helper has no instance fields, so this one shared instance serves every caller.
     */
    private static final UnCheckExportHelper INSTANCE = new UnCheckExportHelper();

    public static UnCheckExportHelper getInstance() {
        return INSTANCE;
    }

    /** Column titles of the unchecked-records sheet. */
    public static String[] getExportUnCheckHeadTitle() {
        // A new array is built on each call, so a caller may change it freely. The eleven titles
        // line up with the first eleven keys each row is given.
        return new String[]{
                ResManager.loadKDString("来源", "UnCheckExportHelper_0", "fi-cas-formplugin"),
                ResManager.loadKDString("组织", "UnCheckExportHelper_1", "fi-cas-formplugin"),
                ResManager.loadKDString("银行账号", "UnCheckExportHelper_2", "fi-cas-formplugin"),
                ResManager.loadKDString("币种", "UnCheckExportHelper_3", "fi-cas-formplugin"),
                ResManager.loadKDString("日期", "UnCheckExportHelper_4", "fi-cas-formplugin"),
                ResManager.loadKDString("单据编号", "UnCheckExportHelper_5", "fi-cas-formplugin"),
                ResManager.loadKDString("借方金额", "UnCheckExportHelper_6", "fi-cas-formplugin"),
                ResManager.loadKDString("贷方金额", "UnCheckExportHelper_7", "fi-cas-formplugin"),
                ResManager.loadKDString("对方户名", "UnCheckExportHelper_8", "fi-cas-formplugin"),
                ResManager.loadKDString("摘要", "UnCheckExportHelper_9", "fi-cas-formplugin"),
                ResManager.loadKDString("对账标识码", "UnCheckExportHelper_10", "fi-cas-formplugin")};
    }

    /**
     * Appends one sheet row per record; type "bankcheck" marks bank statements, any other type
     * bank journals.
     */
    public void doExprotUnCheckBatch(List<Map<String, Object>> sheet, String type, DynamicObject[] records) {
        // Only the exact text "bankcheck" selects statements; null or any other type is treated as
        // bank journals.
        boolean statement = "bankcheck".equals(type);
        // The source label is looked up once per batch and shared by all its rows.
        String source = statement ? ResManager.loadKDString("银行对账单", "UnCheckExportHelper_11", "fi-cas-formplugin")
                : ResManager.loadKDString("银行日记账", "UnCheckExportHelper_12", "fi-cas-formplugin");
        for (DynamicObject record : records) {
            Map<String, Object> row = new LinkedHashMap<>();
            // An empty organisation, account or currency gives a null cell rather than an
            // exception.
            DynamicObject org = record.getDynamicObject("org");
            DynamicObject account = record.getDynamicObject("accountbank");
            DynamicObject currency = record.getDynamicObject("currency");
            row.put("source", source);
            row.put("org", org == null ? null : org.getString("name"));
            row.put("accountbank", account == null ? null : account.getString("bankaccountnumber"));
            row.put("currency", currency == null ? null : currency.getString("name"));
            // Statements are dated by "bizdate" and journals by "bookdate", matching the two
            // select-field arrays.
            row.put("date", record.getDate(statement ? "bizdate" : "bookdate"));
            row.put("billno", record.getString("billno"));
            row.put("debitamount", record.getBigDecimal("debitamount"));
            row.put("creditamount", record.getBigDecimal("creditamount"));
            row.put("oppunit", record.getString("oppunit"));
            row.put("description", record.getString("description"));
            row.put("bankcheckflag", record.getString("bankcheckflag"));
            // A twelfth key with no title: the currency's amount precision, or 2 when the record
            // has no currency.
            row.put("amtprecision", currency == null ? 2 : currency.getInt("amtprecision"));
            // Rows are appended to the caller's sheet in the order of records; an empty array adds
            // nothing.
            sheet.add(row);
        }
    }
}
