/*
 * Exercises the bank check list, which has one row per currency of the fixture account. The tests
 * cover its computed columns (unchecked flag, latest adjustment table, fetched balances),
 * filtering on those columns, the org filter with parameter cs099, the hyperlinks, both Excel
 * exports, and the preview and sync buttons. start builds a fresh fixture for each test. indexOf
 * finds a row by currency id, because row order is never asserted.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.HostFixture.assertAmount;
import static kd.fi.cas.formplugin.HostFixture.d;
import static kd.fi.cas.formplugin.HostFixture.save;
import static kd.fi.cas.formplugin.ReconFixture.checkList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BankVCCheckListTest {
    private ReconFixture f;

    @BeforeEach
    void start() {
        f = new ReconFixture();
        f.check(f.cny);
        f.check(f.usd);
        // The last argument marks the record as checked: the export of unchecked records later
        // holds only J2. CNY's journal balance is therefore 1000 - 300 = 700.
        f.journal("J1", "2024-01-05", "1000", "0", true);
        f.journal("J2", "2024-01-20", "0", "300", false);
        f.statement("S1", "2024-01-05", "0", "1000", true);
        // Two adjustment tables in the same period. BA-1 has the later date, 01-25, so it is the
        // one the list shows.
        save("cas_balanceadjust", "billno", "BA-0", "org", f.org, "bankaccount", f.account, "currency", f.cny,
                "bizdate", d("2024-01-10"), "period", f.period, "billstatus", "A");
        save("cas_balanceadjust", "billno", "BA-1", "org", f.org, "bankaccount", f.account, "currency", f.cny,
                "bizdate", d("2024-01-25"), "period", f.period, "billstatus", "A");
    }

    private static DynamicObject row(ListView list, DynamicObject currency) {
        return list.getBillList().getRows().get(indexOf(list, currency));
    }

    private static int indexOf(ListView list, DynamicObject currency) {
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (list.getBillList().getRows().get(i).getDynamicObject("currency").getPkValue().equals(currency.getPkValue())) {
                return i;
            }
        }
        // Failing here is itself the assertion that a row exists for the currency.
        throw new AssertionError("no row of " + currency.getString("number"));
    }

    @Test
    void showsUncheckedFlagLatestAdjustmentAndFetchedBalances() {
        ListView list = checkList();
        assertEquals(2, list.getBillList().getRows().size());
        DynamicObject cnyRow = row(list, f.cny);
        // CNY is flagged because J2 is unchecked; USD has no records and stays unflagged.
        assertTrue(cnyRow.getBoolean("verifystatus"));
        assertTrue(cnyRow.getBoolean("adjuststatus"));
        assertEquals("BA-1", cnyRow.getString("baladjust"));
        assertEquals(d("2024-01-25"), cnyRow.getDate("bizdate"));
        // Balances stay empty until getbalance is clicked.
        assertNull(cnyRow.get("journalamt"));
        assertFalse(row(list, f.usd).getBoolean("verifystatus"));

        list.getBillList().selectAllRows();
        list.itemClick("getbalance");
        assertAmount("700", row(list, f.cny).get("journalamt"));
        assertAmount("1000", row(list, f.cny).get("stmtamt"));
        // A currency without records shows 0.0000000001, not zero. assertAmount compares with
        // compareTo, so scale does not matter.
        assertAmount("0.0000000001", row(list, f.usd).get("journalamt"));
        assertAmount("0.0000000001", row(list, f.usd).get("stmtamt"));
    }

    @Test
    void filterOnComputedColumnsComputesEveryRowFirst() {
        ListView list = checkList();
        // Filtering on a computed column has to compute every row first. "1" keeps only CNY and
        // "0" keeps only USD.
        list.getBillList().search("verifystatus", "1");
        assertEquals(1, list.getBillList().getRows().size());
        assertEquals("BA-1", row(list, f.cny).getString("baladjust"));
        list.getBillList().search("verifystatus", "0");
        assertEquals(1, list.getBillList().getRows().size());
        // Called only so that indexOf fails if the USD row is missing.
        row(list, f.usd);
    }

    @Test
    void uncheckedFlagStartsWithReconciliationAndUsingOrgsNeedCs099() {
        // Reconciliation now starts in February, so the unchecked January journal no longer sets
        // the flag.
        DynamicObject feb = save("bd_period", "number", "202402", "periodtype", f.period.get("periodtype"),
                "begindate", d("2024-02-01"), "enddate", d("2024-02-29"));
        save("cas_rec_edc", "org", f.org, "recperiod", feb);
        save("cas_rec_init", "org", f.org, "initperiod", feb, "isfinishinit", true);
        DynamicObject branch = save("bos_org", "number", "o02", "name", "Branch", "fisbankroll", true);
        save("cas_bankvccheck", "org", branch, "accountbank", f.account, "currency", f.cny);
        ListView list = checkList();
        assertFalse(row(list, f.cny).getBoolean("verifystatus"));
        // Filtering on both orgs still shows 2 rows, because the branch's check record stays
        // hidden while the branch has no cs099 parameter.
        list.getBillList().search("org.id", f.org.getPkValue(), branch.getPkValue());
        assertEquals(2, list.getBillList().getRows().size());
        // With cs099 set to true for the branch, its record becomes the third row.
        HostFixture.parameter(branch, "cs099", "true");
        list.getBillList().search("org.id", f.org.getPkValue(), branch.getPkValue());
        assertEquals(3, list.getBillList().getRows().size());
    }

    @Test
    void linksOpenTheLatestAdjustmentTableAndTheCheckResults() {
        ListView list = checkList();
        list.clickHyperLink(indexOf(list, f.cny), "baladjust");
        assertEquals("BA-1", list.getShownForms().get(0).getModel().getValue("billno"));
        list.clickHyperLink(indexOf(list, f.cny), "verifystatus");
        FormView result = list.getShownForms().get(1);
        assertEquals("cas_checkresult", result.getEntityId());
        assertEquals(Boolean.TRUE, result.getFormShowParameter().getCustomParam("verifystatus"));
        // The check results open with the unchecked flag and the last second of January as the end
        // date.
        assertEquals("2024-01-31 23:59:59", result.getFormShowParameter().getCustomParam("bizdateend"));
    }

    private static Sheet download(ListView list) throws Exception {
        // Reads the most recent download from the temp file cache.
        String url = list.getDownloads().get(list.getDownloads().size() - 1);
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)).getSheetAt(0);
    }

    @Test
    void exportsUncheckedRecordsAndCheckedResults() throws Exception {
        // The header is saved first, then the entry line is added and the record is saved again.
        DynamicObject check = save("cas_checkedresult", "company", f.org, "accountbank", f.account, "currency", f.cny, "checktype", "byhand");
        DynamicObject line = check.getDynamicObjectCollection("entry").addNew();
        line.set("bizobject", "cas_bankjournal");
        line.set("bizdate", d("2024-01-05"));
        line.set("debitamount", new BigDecimal("1000"));
        SaveServiceHelper.save(new DynamicObject[]{check});
        ListView list = checkList();
        list.itemClick("exportuncheck");
        Sheet unchecked = download(list);
        // A last row index of 1 means a header plus one record, which is J2, since J1 is checked.
        assertEquals(1, unchecked.getLastRowNum());
        assertEquals("J2", unchecked.getRow(1).getCell(5).getStringCellValue());
        list.itemClick("exportexcel");
        List<String> cells = new ArrayList<>();
        download(list).getRow(1).forEach(c -> cells.add(c.toString()));
        // The exported row uses labels rather than codes: "byhand" is written as 手工对账 and
        // cas_bankjournal as 银行日记账. The amount is written as 1000.0, followed by the record id.
        assertTrue(cells.containsAll(Arrays.asList("Head office", "6222-01", "人民币", "手工对账", "银行日记账", "1000.0",
                String.valueOf(check.getPkValue()))), cells.toString());
    }

    @Test
    void previewOfTheAdjustmentTableIsGuardedAndSyncAddsNewAccounts() {
        ListView list = checkList();
        list.getBillList().selectRows(indexOf(list, f.cny));
        list.itemClick("viewadjust");
        // The first preview is refused because the org has no reconciliation period. That period
        // is set right after this.
        assertEquals("6222-01(人民币):所选资金组织未启用对账，无需预览余额调节表。", list.getLastMessage());
        save("cas_rec_edc", "org", f.org, "recperiod", f.period);
        HostFixture.update(f.account, "acctstatus", "closed");
        list.getBillList().selectRows(indexOf(list, f.cny));
        list.itemClick("viewadjust");
        // A closed account with no close date asks for confirmation, and answering Yes opens the
        // adjustment table.
        assertEquals("6222-01(人民币)：该账户已销户且销户日期为空，请问是否继续预览余额调节表？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("cas_balanceadjust", list.getShownForms().get(0).getEntityId());
        HostFixture.update(f.account, "closedate", d("2023-12-20"));
        list.getBillList().selectRows(indexOf(list, f.cny));
        list.itemClick("viewadjust");
        // With a close date in December 2023, before the January period, preview is refused and no
        // second form opens.
        assertEquals("6222-01(人民币)：该账户已销户，不可预览销户日期所在期间之后的余额调节表。", list.getLastMessage());
        assertEquals(1, list.getShownForms().size());

        HostFixture.bankAccount("6222-02", f.org, f.usd, "opendate", d("2024-01-02"));
        // Sync adds a check row for the new USD account, making 3 rows.
        list.itemClick("syncbank");
        assertEquals("同步银行账户信息完成。", list.getLastMessage());
        assertEquals(3, list.getBillList().getRows().size());
    }
}
