/*
 * Drives the bank-journal import through the host with ManualJournalImportPlugin and checks what
 * ends up saved and what the import log holds. The setup saves one org (referred to in the rows as
 * "o01") with the cs006 parameter set to "manual" and a finished cash-management init. It also
 * saves three bank accounts and a second org "o02" that lacks that parameter. Each test builds
 * JSON rows with row(), feeds them to importRows() or Host.importBills, and then reads the log and
 * the saved cas_bankjournal records.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportJob;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ManualJournalImportPluginTest {
    private HostFixture fixture;
    private DynamicObject init;

    @BeforeEach
    void start() {
        // The init's start period begins on 2024-02-01, so rows dated before that can be refused.
        // 6222009 is a CNY account flagged virtual, and 6222002 holds only USD.
        fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject usd = HostFixture.save("bd_currency", "number", "USD", "name", "美元");
        HostFixture.bankAccount("6222001", fixture.org, cny);
        HostFixture.bankAccount("6222002", fixture.org, usd);
        HostFixture.bankAccount("6222009", fixture.org, cny, "isvirtual", true);
        HostFixture.parameter(fixture.org, "cs006", "manual");
        DynamicObject period = HostFixture.save("bd_period", "number", "P1", "begindate", java.sql.Date.valueOf("2024-02-01"));
        init = HostFixture.save("cas_cashmgtinit", "org", fixture.org, "isfinishinit", true, "standardcurrency", cny, "startperiod", period,
                "exratetable", HostFixture.save("bd_exratetable", "number", "ERT01"));
        HostFixture.save("bos_org", "number", "o02", "name", "Branch");
    }

    /**
     * Builds one import row whose header references are given by number, as the import resolves
     * them. It carries a single manualentry line, and a null debit or credit leaves that amount
     * blank.
     */
    private static JSONObject row(String acct, String org, String currency, String bizdate, String bookdate, String debit, String credit) {
        JSONObject entry = new JSONObject();
        entry.put("bizdate", bizdate);
        entry.put("bookdate", bookdate);
        entry.put("debitamount", debit);
        entry.put("creditamount", credit);
        JSONObject row = new JSONObject();
        row.put("accountbank", new JSONObject().fluentPut("bankaccountnumber", acct));
        row.put("org", new JSONObject().fluentPut("number", org));
        row.put("currency", new JSONObject().fluentPut("number", currency));
        row.put("manualentry", new JSONArray().fluentAdd(entry));
        return row;
    }

    /**
     * Uses import type "new", so every row is meant to create a journal and none updates an
     * existing one.
     */
    private static ImportJob importRows(JSONObject... rows) {
        return Host.importBills("cas_bankjournal", ManualJournalImportPlugin.class.getName(),
                Collections.<String, Object>singletonMap("importtype", "new"), Arrays.asList(rows));
    }

    @Test
    void rowsBecomeAuditedManualBankJournalsWithRunningBalances() {
        // A 100.00 debit followed by a 30.5 credit should leave a running balance of 100 - 30.5 =
        // 69.5 on the second journal.
        ImportJob job = importRows(row("6222001", "o01", "CNY", "2024-03-01", "2024-03-01", "100.00", null),
                row("6222001", "o01", "CNY", "2024-03-02", "2024-03-03", null, "30.5"));
        assertEquals(0, job.getLogger().getEntries().size());
        // The query is ordered by bookdate (2024-03-01, then 2024-03-03), so index 1 is always the
        // credit row.
        DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal",
                "billno,billstatus,sourcebilltype,balanceamt,direction,org", null, "bookdate");
        assertEquals(2, journals.size());
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The bill number carries today's date, not the row's business date, followed by a
        // four-digit sequence.
        assertTrue(journals.get(0).getString("billno").matches("BANKJOURNAL-" + day + "-\\d{4}"), journals.get(0).getString("billno"));
        assertEquals("C", journals.get(1).getString("billstatus"));
        assertEquals("cas_manualbankjournal", journals.get(1).getString("sourcebilltype"));
        // The row named the org "o01", and it must be stored as the fixture org's primary key.
        assertEquals(fixture.org.getPkValue(), journals.get(1).get("org"));
        assertEquals(0, new BigDecimal("69.5").compareTo(journals.get(1).getBigDecimal("balanceamt")));
        // The credit row is stored with direction 1.
        assertEquals(1, journals.get(1).getInt("direction"));
        DynamicObject[] loaded = BusinessDataServiceHelper.load("cas_bankjournal", "id", null);
        // The load has no ordering, so this relies on load order matching save order; the credit
        // amount 30.5 ends up in the entry's e_amount.
        assertEquals(0, new BigDecimal("30.5").compareTo(loaded[1].getDynamicObjectCollection("entry").get(0).getBigDecimal("e_amount")));
    }

    @Test
    void rowsFailingAnyCheckAreLoggedAndLeftOut() {
        // Each of the first nine rows breaks exactly one rule: unknown account, a currency the
        // account lacks, a virtual account, an org without manual posting, a slash-separated date,
        // a book date before the business date, both amounts filled, three decimals, and a date
        // before the init start of 2024-02-01. Only the last row is valid.
        ImportJob job = importRows(row("6222999", "o01", "CNY", "2024-03-01", "2024-03-01", "1", null),
                row("6222001", "o01", "USD", "2024-03-01", "2024-03-01", "1", null),
                row("6222009", "o01", "CNY", "2024-03-01", "2024-03-01", "1", null),
                row("6222001", "o02", "CNY", "2024-03-01", "2024-03-01", "1", null),
                row("6222001", "o01", "CNY", "2024/03/01", "2024-03-01", "1", null),
                row("6222001", "o01", "CNY", "2024-03-02", "2024-03-01", "1", null),
                row("6222001", "o01", "CNY", "2024-03-01", "2024-03-01", "1", "2"),
                row("6222001", "o01", "CNY", "2024-03-01", "2024-03-01", "1.005", null),
                row("6222001", "o01", "CNY", "2024-01-05", "2024-01-05", "1", null),
                row("6222001", "o01", "CNY", "2024-03-01", "2024-03-01", "1", null));
        List<String> messages = new ArrayList<>();
        for (ImportLogger.LogEntry entry : job.getLogger().getEntries()) {
            messages.add(entry.getRowIndex() + ":" + entry.getMessage());
        }
        // The log keeps row order and records one message per failed row; nothing is logged for
        // row 9.
        assertEquals(Arrays.asList("0:该“银行账户”不存在。", "1:“银行账户”中不存在该币种。", "2:银行账户6222009为虚拟账户，不允许导入。",
                "3:该“组织”不支持手工登账。", "4:“业务日期”导入不成功，请填写正确格式的日期后重新导入。", "5:“记账日期”不能早于“业务日期”。",
                "6:借方金额和贷方金额不能同时填写。", "7:“借方金额”导入失败，请填写正确的金额格式（示例：10.34）后重新导入。",
                "8:不允许新增组织初始化日期之前的日记账。"), messages);
        // Only the valid tenth row was saved.
        assertEquals(1, QueryServiceHelper.query("cas_bankjournal", "id", null).size());
    }

    @Test
    void importedExchangeRateOfAForeignCurrencyRowIsKept() {
        JSONObject usdRow = row("6222002", "o01", "USD", "2024-03-01", "2024-03-01", "100", null);
        // Puts an explicit rate on the entry; the assertions show the import keeps it rather than
        // looking one up.
        usdRow.getJSONArray("manualentry").getJSONObject(0).put("exchangerate", "7.1");
        assertEquals(0, importRows(usdRow).getLogger().getEntries().size());
        DynamicObject journal = BusinessDataServiceHelper.load("cas_bankjournal", "id", null)[0];
        HostFixture.assertAmount("7.1", journal.get("exchangerate"));
        // Local amount is 100 × 7.1 = 710, on the header and on the entry line alike.
        HostFixture.assertAmount("710", journal.get("localamount"));
        HostFixture.assertAmount("710", journal.getDynamicObjectCollection("entry").get(0).get("e_localamount"));
    }

    @Test
    void anUpdateOfAJournalInAClosedPeriodIsRefused() {
        // 202402 lies before the current period 202403 and 202404 after it. Only J1, posted in the
        // earlier period, should be refused.
        DynamicObject closed = HostFixture.save("bd_period", "number", "202402", "periodyear", 2024, "periodnumber", 2);
        DynamicObject current = HostFixture.save("bd_period", "number", "202403", "periodyear", 2024, "periodnumber", 3,
                "begindate", java.sql.Date.valueOf("2024-03-01"));
        DynamicObject future = HostFixture.save("bd_period", "number", "202404", "periodyear", 2024, "periodnumber", 4);
        HostFixture.update(init, "currentperiod", current);
        HostFixture.save("cas_bankjournal", "billno", "J1", "sourcebilltype", "cas_manualbankjournal", "period", closed);
        HostFixture.save("cas_bankjournal", "billno", "J2", "sourcebilltype", "cas_manualbankjournal", "period", future);
        JSONObject[] rows = {row("6222001", "o01", "CNY", "2024-03-05", "2024-03-05", "1", null),
                row("6222001", "o01", "CNY", "2024-03-05", "2024-03-05", "1", null)};
        rows[0].put("billno", "J1");
        rows[1].put("billno", "J2");
        // Import type "override" makes the rows update the journals matched by billno instead of
        // creating new ones.
        ImportJob job = Host.importBills("cas_bankjournal", ManualJournalImportPlugin.class.getName(),
                Collections.<String, Object>singletonMap("importtype", "override"), Arrays.asList(rows));
        // Only row 0 (J1) is logged; J2 in the later period passes this check.
        assertEquals(1, job.getLogger().getEntries().size());
        assertEquals(0, job.getLogger().getEntries().get(0).getRowIndex());
        assertEquals("当前期间已结账，无法进行新的期间结账。", job.getLogger().getEntries().get(0).getMessage());
    }
}
