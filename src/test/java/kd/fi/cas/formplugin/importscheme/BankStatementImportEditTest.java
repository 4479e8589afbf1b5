/*
 * Drives the bank statement import form. Files are uploaded to the attachment panel, and the
 * distinguish click reads each file into a row of entryentity with its account, currency, scheme
 * and error level. The import operation then writes manual statements, or transaction details when
 * the form is opened with isImportTransDetail, and adds a result row per file to entryentity1.
 * start saves an org, a CNY account 6222001 and an enabled scheme S1 that maps column headers to
 * bill fields. The tests cover mixed CSV and workbook uploads, a byte order mark, repeated detail
 * imports, unreadable, unbalanced and blocked files, and rows whose account is picked by hand.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class BankStatementImportEditTest {
    /**
     * The first line names the account, then come a header and two rows. The balances agree: the
     * opening balance is 1500 − 500 = 1000, and 1000 + 500 − 200 = 1300 equals the last balance.
     */
    private static final String CSV = "Account: 6222001\n"
            + "Date,Description,Debit,Credit,Balance\n"
            + "2024-03-01 09:30:00,Salary,,500.00,1500.00\n"
            + "2024-03-02 14:00:00,Rent,200.00,,1300.00\n";
    private HostFixture fixture;
    private DynamicObject acct;
    private DynamicObject scheme;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币");
        acct = HostFixture.bankAccount("6222001", fixture.org, cny);
        scheme = BusinessDataServiceHelper.newDynamicObject("cas_bankstaimpsche");
        scheme.set("number", "S1");
        scheme.set("enable", true);
        // Each pair maps a bill field to the header text the scheme expects in the file.
        String[][] columns = {{"bizdate", "Date"}, {"debitamount", "Debit"}, {"creditamount", "Credit"},
                {"balanceamt", "Balance"}, {"description", "Description"}};
        for (String[] column : columns) {
            DynamicObject row = scheme.getDynamicObjectCollection("entryentity").addNew();
            row.set("billfield", column[0]);
            row.set("columnname", column[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** Uploads the files, given as pairs of name and content, at once. */
    private static FormView upload(boolean transDetail, Object... files) {
        // files alternates a String name and byte[] content, so an odd count throws an index
        // error. Each content is put in the temp file cache for 600 seconds and uploaded by its
        // URL.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_bankstatementimport");
        if (transDetail) {
            // The parameter is set only when true; without it the form imports statements rather
            // than transaction details.
            parameter.setCustomParam("isImportTransDetail", true);
        }
        FormView form = Host.openForm(parameter);
        List<Map<String, Object>> uploaded = new ArrayList<>();
        for (int i = 0; i < files.length; i += 2) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", files[i]);
            file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl((String) files[i], new ByteArrayInputStream((byte[]) files[i + 1]), 600));
            uploaded.add(file);
        }
        ((AttachmentPanel) form.getControl("attachmentpanelap")).upload(uploaded);
        return form;
    }

    @Test
    void csvAndWorkbookUploadedTogetherAreRecognisedAndImportedAsManualStatementsWithTheirLog() throws Exception {
        // The second account takes the same currency as the first, which is read from the first
        // row of its currency entry.
        DynamicObject second = HostFixture.bankAccount("6222002", fixture.org, acct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid"));
        // The workbook has no account line, only a sheet named 6222002, yet its row resolves to
        // the second account below.
        FormView form = upload(false, "stmt.csv", CSV.getBytes(StandardCharsets.UTF_8), "book.xlsx", workbook("6222002"));
        form.click("distinguish");
        DynamicObject row = form.getModel().getEntryEntity("entryentity").get(0);
        // error_tips is the assert message, so a recognition failure shows its reason.
        assertEquals(1, row.getInt("error_level"), row.getString("error_tips"));
        assertEquals(acct.getPkValue(), row.getDynamicObject("accountbank").getPkValue());
        DynamicObject bookRow = form.getModel().getEntryEntity("entryentity").get(1);
        assertEquals(1, bookRow.getInt("error_level"), bookRow.getString("error_tips"));
        assertEquals(second.getPkValue(), bookRow.getDynamicObject("accountbank").getPkValue());

        form.invokeOperation("import");
        // One result row per uploaded file.
        assertEquals(2, form.getModel().getEntryEntity("entryentity1").size());
        DynamicObject[] bookBills = BusinessDataServiceHelper.load("cas_bankstatement_manual", "id", new QFilter[]{new QFilter("accountbank", "=", second.getPkValue())});
        assertEquals(2, bookBills[0].getDynamicObjectCollection("entryentity").size());
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_bankstatement_manual", "id", new QFilter[]{new QFilter("accountbank", "=", acct.getPkValue())});
        // Both CSV lines go into one bill for the account, with Rent second.
        assertEquals(1, bills.length);
        DynamicObjectCollection lines = bills[0].getDynamicObjectCollection("entryentity");
        assertEquals(2, lines.size());
        assertEquals("Rent", lines.get(1).getString("description"));
        // compareTo ignores scale, so the 200 in the file matches whatever scale the stored amount
        // has.
        assertEquals(0, new BigDecimal("200").compareTo(lines.get(1).getBigDecimal("debitamount")));
        assertEquals(fixture.org.getPkValue(), bills[0].getDynamicObject("org").getPkValue());
        DynamicObject log = QueryServiceHelper.queryOne("cas_bankstatement_imlog", "importresult,count,filename", null);
        assertEquals("1", log.getString("importresult"));
        assertEquals(1, log.getInt("count"));
        DynamicObject result = form.getModel().getEntryEntity("entryentity1").get(0);
        assertEquals("stmt.csv", result.getString("file_name1"));
        assertEquals(1, result.getInt("import_result1"));

        // Adding a Currency column to the scheme and USD to the account lets a currency line be
        // read from the file.
        HostFixture.set(scheme.getDynamicObjectCollection("entryentity").addNew(), "billfield", "currency", "columnname", "Currency");
        HostFixture.update(scheme);
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", HostFixture.save("bd_currency", "number", "USD", "name", "Dollar"));
        HostFixture.update(acct);
        // The file starts with a byte order mark before "Currency: USD"; getting USD back shows
        // the mark does not hide the first line.
        FormView bom = upload(false, "usd.csv", ("\uFEFFCurrency: USD\n" + CSV).getBytes(StandardCharsets.UTF_8));
        bom.click("distinguish");
        assertEquals("USD", ((DynamicObject) bom.getModel().getValue("currency", 0)).getString("number"));
    }

    private static byte[] workbook(String account) throws Exception {
        // Try-with-resources closes the workbook and the stream even when writing fails.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(account);
            CellStyle date = book.createCellStyle();
            // Dates get a date format so they are stored as dates. Amounts are written as text
            // through String.valueOf, and null cells are not created.
            date.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
            Object[][] rows = {{"Date", "Description", "Debit", "Credit", "Balance"},
                    {java.sql.Date.valueOf("2024-03-01"), "Fee", 30, null, 970}, {java.sql.Date.valueOf("2024-03-02"), "Refund", null, 80, 1050}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < 5; c++) {
                    Object v = rows[r][c];
                    if (v instanceof java.util.Date) {
                        row.createCell(c).setCellValue((java.util.Date) v);
                        row.getCell(c).setCellStyle(date);
                    } else if (v != null) {
                        row.createCell(c).setCellValue(String.valueOf(v));
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void workbookOfTransactionDetailsIsImportedOnceAfterTheDateOnlyConfirmation() throws Exception {
        FormView form = upload(true, "details.xlsx", workbook("6222001"));
        form.click("distinguish");
        form.invokeOperation("import");
        // The workbook dates lack a time of day, so the detail import asks for confirmation before
        // going on.
        assertTrue(form.getLastMessage().startsWith("第[1]行文件的交易时间不带时分秒"), form.getLastMessage());
        form.answerConfirm(MessageBoxResult.Yes);
        // Results are sorted by biztime, so index 0 is the 2024-03-01 Fee row with a debit of 30.
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "debitamount,biztime,company", null, "biztime");
        assertEquals(2, details.size());
        assertEquals(0, new BigDecimal("30").compareTo(details.get(0).getBigDecimal("debitamount")));
        assertEquals(fixture.org.getPkValue(), details.get(0).get("company"));
        assertEquals("成功", form.getModel().getEntryEntity("entryentity1").get(0).getString("error_tips1"));

        // The same file is imported again; details already exist up to 2024-03-02 00:00:00, so it
        // is refused and the count stays at 2.
        FormView again = upload(true, "details.xlsx", workbook("6222001"));
        again.click("distinguish");
        again.invokeOperation("import");
        assertEquals("银行账户6222001已存在2024-03-02 00:00:00的交易明细，不允许引入此时间之前的交易明细。", again.getLastMessage());
        assertEquals(2, QueryServiceHelper.query("bei_transdetail", "id", null).size());
    }

    @Test
    void missingFilesUnreadableFilesAndUnbalancedOrBlockedStatementsImportNothing() {
        // A one-byte pdf cannot be recognised, which leaves nothing to import.
        FormView empty = upload(false, "stmt.pdf", new byte[]{1});
        empty.click("distinguish");
        assertEquals("银行对账单“stmt.pdf”识别失败。", empty.getLastMessage());
        empty.invokeOperation("import");
        assertEquals("没有数据可导入，请先上传“银行对账单”且点击“开始自动识别”。", empty.getLastMessage());
        // Without an upload, distinguish asks for a file first.
        FormView none = Host.openForm("cas_bankstatementimport");
        none.click("distinguish");
        assertEquals("请选择要上传的对账单文件。", none.getLastMessage());

        // The last balance becomes 1200 while 1000 + 500 − 200 = 1300, so the row gets error level
        // −1 and imports nothing.
        FormView unbalanced = upload(false, "bad.csv", CSV.replace("1300.00", "1200.00").getBytes(StandardCharsets.UTF_8));
        unbalanced.click("distinguish");
        DynamicObject row = unbalanced.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(-1, row.getInt("error_level"));
        assertEquals("初始余额+贷方合计-借方合计不等于末笔余额。", row.getString("error_tips"));
        unbalanced.invokeOperation("import");
        assertEquals(0, unbalanced.getModel().getEntryEntity("entryentity1").size());
        ((AttachmentPanel) unbalanced.getControl("attachmentpanelap")).remove("bad.csv");
        // Removing the file from the panel also removes its recognised row.
        assertEquals(0, unbalanced.getModel().getEntryEntity("entryentity").size());

        // The query service's predicted open date of 2024-03-02 is not later than every statement
        // date, so the import is refused.
        DynamicObject service = acct.getDynamicObjectCollection("beservice").addNew();
        service.set("servicetype", "query");
        service.set("predictdate", java.sql.Date.valueOf("2024-03-02"));
        SaveServiceHelper.save(new DynamicObject[]{acct});
        FormView blocked = upload(false, "stmt.csv", CSV.getBytes(StandardCharsets.UTF_8));
        blocked.click("distinguish");
        blocked.invokeOperation("import");
        assertEquals("银行账户“6222001”已开通银企接口，导入银行对账单的日期应早于该账户银企接口查询功能的预计开通日期。",
                blocked.getModel().getEntryEntity("entryentity1").get(0).getString("error_tips1"));

        // With finorgtype changed, the same form's import fails on the account type instead.
        acct.set("finorgtype", "1");
        SaveServiceHelper.save(new DynamicObject[]{acct});
        blocked.invokeOperation("import");
        assertEquals("第 1 行：银行账户为“内部账户”不允许导入。", blocked.getLastMessage());
        // None of the cases in this test wrote a manual statement.
        assertEquals(0, QueryServiceHelper.query("cas_bankstatement_manual", "id", null).size());
    }

    @Test
    void aStatementOfAnUnknownAccountIsCompletedByHand() {
        // The account and the scheme share bank B1, which is how the scheme is filled in once the
        // account is chosen.
        DynamicObject bank = HostFixture.save("bd_bebank", "number", "B1", "name", "Bank");
        acct.set("bank", bank);
        scheme.set("bank", bank);
        SaveServiceHelper.save(new DynamicObject[]{acct, scheme});
        // The virtual account belongs to the same org, yet the picker below shows one row, so
        // virtual accounts are left out.
        HostFixture.bankAccount("6222009", fixture.org, acct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid"), "isvirtual", true);
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject branchAcct = HostFixture.bankAccount("6222003", branch, acct.getDynamicObjectCollection("currency").get(0).getDynamicObject("fbasedataid"), "bank", bank);
        // Dropping the first line removes the account, so neither file can be matched to an
        // account.
        byte[] noAccount = CSV.substring(CSV.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8);
        FormView form = upload(false, "stmt.csv", noAccount, "branch.csv", noAccount);
        form.click("distinguish");
        IDataModel model = form.getModel();
        assertNull(model.getValue("accountbank", 0));

        model.setValue("org", fixture.org.getPkValue(), 0);
        ListView picker = (ListView) form.openF7("accountbank", 0);
        // Only 6222001 is offered for the org: the virtual account is excluded and the branch
        // account belongs to another org.
        assertEquals(1, picker.getBillList().getRows().size());
        // each row's picker offers the accounts of that row's org
        model.setValue("org", branch.getPkValue(), 1);
        ListView branchPicker = (ListView) form.openF7("accountbank", 1);
        branchPicker.getBillList().selectRows(0);
        branchPicker.returnSelection();
        assertEquals(branchAcct.getPkValue(), ((DynamicObject) model.getValue("accountbank", 1)).getPkValue());
        form.<EntryGrid>getControl("entryentity").selectRows(0);
        // Setting the account on the selected row fills its currency, its scheme and the currency
        // of its sub-entry lines.
        model.setValue("accountbank", acct.getPkValue(), 0);
        assertEquals("CNY", ((DynamicObject) model.getValue("currency", 0)).getString("number"));
        assertEquals(scheme.getPkValue(), ((DynamicObject) model.getValue("ankstaimpsche", 0)).getPkValue());
        assertEquals("CNY", model.getEntryEntity("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(1)
                .getDynamicObject("currency2").getString("number"));
        form.invokeOperation("import");
        // One manual statement per file, each saved to the account that was chosen by hand.
        assertEquals(2, QueryServiceHelper.query("cas_bankstatement_manual", "id", null).size());
    }
}
