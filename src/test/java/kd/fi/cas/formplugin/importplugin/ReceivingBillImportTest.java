/*
 * Runs the receiving-bill import plug-in through the host's bill import and checks both the rows
 * it keeps and the messages for the rows it drops. start saves the org's rate setup, a receipt
 * type, an audited and enabled customer, a bank, a payer bank, and account 6222 at that bank. head
 * builds a bill that passes every check, and each test row changes it to trip one check. The log,
 * plain, row and usdRate helpers are public because the payment-bill import test reuses them.
 */
package kd.fi.cas.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportJob;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

public class ReceivingBillImportTest {
    private HostFixture fixture;
    private DynamicObject customer;
    private DynamicObject bank;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        usdRate(fixture);
        HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "销售收款");
        customer = HostFixture.save("bd_customer", "number", "C001", "name", "Acme", "createorg", fixture.org, "status", "C", "enable", "1");
        bank = HostFixture.save("bd_finorginfo", "number", "B01", "name", "Bank One");
        HostFixture.save("bd_bebank", "number", "BE01", "name", "Payer Bank");
        // Account 6222 is at bank B01, so an imported row that uses it gets B01 as payee bank, and
        // a row naming another bank is rejected.
        HostFixture.save("bd_accountbanks", "number", "6222", "name", "基本户", "bankaccountnumber", "6222", "bank", bank, "createorg", fixture.org);
    }

    /** CNY as the organisation's base currency, and USD at 7.1234 in its rate table. */
    public static void usdRate(HostFixture fixture) {
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        DynamicObject usd = HostFixture.save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        DynamicObject table = HostFixture.save("bd_exratetable", "number", "ER01", "name", "基准汇率表");
        // This is a direct rate of 7.1234 effective from the epoch, so any 2024 business date
        // falls after it.
        HostFixture.save("bd_exrate", "exratetable", table, "currency", usd, "tocurrency", cny, "excval", new BigDecimal("7.1234"),
                "indirect", false, "effectdate", new java.util.Date(0));
        // The cashier init ties the org to CNY as base currency and to this rate table, which is
        // where the import looks up the USD rate.
        HostFixture.save("cas_cashmgtinit", "org", fixture.org, "standardcurrency", cny, "exratetable", table);
    }

    public static JSONObject row(String json) {
        // Single quotes become double quotes so the JSON can be written inside Java literals. Any
        // apostrophe inside a value is changed too, so values must not contain one.
        return JSON.parseObject(json.replace('\'', '"'));
    }

    private static String head(String payer, String amount) {
        // The object is left open after a trailing comma, so the caller must append the remaining
        // fields and the closing brace.
        return "{'org': {'number': 'o01'}, 'bizdate': '2024-03-01', 'receivingtype': {'number': 'R01'}, 'payertype': 'bd_customer', "
                + payer + ", 'currency': {'number': 'USD'}, 'biztype': 'SalesRec', "
                + "'accountbank': {'bankaccountnumber': '6222'}, 'f7_payerbank': {'name': 'Payer Bank'}, 'actrecamt': '" + amount + "', ";
    }

    public static List<String> log(ImportJob job) {
        List<String> log = new ArrayList<>();
        for (ImportLogger.LogEntry entry : job.getLogger().getEntries()) {
            // Each line reads like "1 failed: message" for a failed row and "0: message"
            // otherwise; row indexes start at 0.
            log.add(entry.getRowIndex() + (entry.isFailed() ? " failed: " : ": ") + entry.getMessage());
        }
        return log;
    }

    public static String plain(Object amount) {
        // Going through toString accepts a String, a Double or a BigDecimal alike. For example,
        // "712.3400" becomes "712.34" and 100 becomes "100" rather than "1E+2".
        return new BigDecimal(amount.toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    void checkedRowsAreEnrichedAndSavedAndABadRowIsLoggedAndDropped() {
        List<JSONObject> bills = Arrays.asList(
                row(head("'payernumber': ' C001 '", "100") + "'entry': [{'e_actamt': '60.5'}, {'e_actamt': '39.5'}]}"),
                row(head("'payernumber': 'C999'", "100") + "'entry': [{'e_actamt': '100'}]}"),
                row(head("'payername': 'Acme'", "0") + "'entry': [{'e_actamt': '0'}]}"));
        ImportJob job = Host.importBills("cas_recbill", ReceivingBillImport.class.getName(), null, bills);

        // Only row 0 survives: row 1 names an unknown customer and row 2 has a zero amount.
        assertEquals(Arrays.asList("1 failed: 导入失败，付款人类型“bd_customer”和付款人编码“C999”不匹配。",
                "2 failed: “收款金额”不能为0，请检查分录的“应收金额”、“现金折扣”。"), log(job));
        JSONObject data = job.getRows().get(0).getData();
        // Local amounts use the 7.1234 rate: 100 × 7.1234 = 712.34, 60.5 × 7.1234 = 430.9657 →
        // 430.97, and 39.5 × 7.1234 = 281.3743 → 281.37. The two entry amounts sum back to 712.34.
        // The payee bank comes from account 6222 and the payer bank name from f7_payerbank.
        assertEquals(Arrays.asList("7.1234", "712.34", "430.97", "281.37", "B01", "Payer Bank"),
                Arrays.asList(plain(data.get("exchangerate")), data.get("localamt").toString(), data.getJSONArray("entry").getJSONObject(0).get("e_localamt").toString(),
                        data.getJSONArray("entry").getJSONObject(1).get("e_localamt").toString(), data.getJSONObject("payeebank").get("number"), data.get("payerbankname")));
        DynamicObject[] saved = BusinessDataServiceHelper.load("cas_recbill", "id", new QFilter[0]);
        assertEquals(1, saved.length);
        DynamicObject bill = saved[0];
        // The payer id, form id, number and name are all filled from the one customer, even though
        // the import gave only a padded number.
        assertEquals(Arrays.asList(customer.getPkValue(), "bd_customer", "C001", "Acme", bank.getPkValue(), "Payer Bank", "712.34"),
                Arrays.asList(bill.get("payer"), bill.get("payerformid"), bill.get("payernumber"), bill.get("payername"),
                        bill.getDynamicObject("payeebank").getPkValue(), bill.get("payerbankname"), plain(bill.get("localamt"))));
    }

    private static JSONObject variant(String changes) {
        // putAll replaces top-level keys only, so a change to entry swaps the whole array, and a
        // null value leaves the key present but set to null.
        JSONObject bill = row(head("'payernumber': 'C001'", "100") + "'entry': [{'e_actamt': '100'}]}");
        bill.putAll(row(changes));
        return bill;
    }

    @Test
    void eachCheckRejectsItsRowWithItsReason() {
        // Account 6333 is at the same bank but is closed, which fails row 2.
        HostFixture.save("bd_accountbanks", "number", "6333", "bankaccountnumber", "6333", "acctstatus", "closed", "bank", bank, "createorg", fixture.org);
        // B02 differs from B01, the bank of account 6222, which fails row 3.
        HostFixture.save("bd_finorginfo", "number", "B02", "name", "Bank Two");
        HostFixture.save("bd_currency", "number", "EUR", "name", "欧元");
        // The supplier is saved with status "A", so it fails the master-data status check in row
        // 6.
        HostFixture.save("bd_supplier", "number", "S001", "name", "Draft Supplier", "createorg", fixture.org, "status", "A", "enable", "1");
        // Two customers share the name Twin, so a lookup by name alone finds more than one match
        // and fails row 7.
        HostFixture.save("bd_customer", "number", "C002", "name", "Twin", "createorg", fixture.org, "status", "C", "enable", "1");
        HostFixture.save("bd_customer", "number", "C003", "name", "Twin", "createorg", fixture.org, "status", "C", "enable", "1");
        // An existing bill R-1 saved with billstatus "C" makes row 9's update attempt fail.
        HostFixture.save("cas_recbill", "billno", "R-1", "org", fixture.org, "billstatus", "C");
        // Rows 0 to 10 each change one field of the valid base bill; row 10 blanks the business
        // type and zeroes its amounts.
        ImportJob job = Host.importBills("cas_recbill", ReceivingBillImport.class.getName(), null, Arrays.asList(
                variant("{'org': null}"), variant("{'biztype': 'Refund'}"), variant("{'accountbank': {'bankaccountnumber': '6333'}}"),
                variant("{'payeebank': {'number': 'B02'}}"), variant("{'payerbankname': 'Another Bank'}"), variant("{'currency': {'number': 'EUR'}}"),
                variant("{'payertype': 'bd_supplier', 'payernumber': 'S001'}"), variant("{'payernumber': null, 'payername': 'Twin'}"),
                variant("{'receivingtype': {'number': 'R99'}}"), variant("{'billno': 'R-1'}"),
                variant("{'biztype': '', 'actrecamt': '0', 'entry': [{'e_actamt': '0'}]}")));
        // Ten failures for rows 0 to 9. Row 10 is not logged: it is saved, and its blank business
        // type is stored as OtherRec, as the load below shows.
        assertEquals(Arrays.asList("0 failed: 请填写“组织”。", "1 failed: “单据类型”的值“Refund”不正确，可填写：SalesRec、OtherRec。",
                "2 failed: 银行账号“6333”已销户，不能导入。", "3 failed: 导入的开户银行与银行账号“6222”的开户银行不一致。",
                "4 failed: 付款银行（基础资料）与付款银行（文本）导入值不一致，不允许导入。", "5 failed: 未找到币种“欧元”到本位币“人民币”的汇率，请填写“汇率”。",
                "6 failed: 客商主数据不满足：数据状态为“已审核”且使用状态为“可用”。", "7 failed: 导入失败，付款人类型“bd_customer”和付款人名称“Twin”匹配到多条数据。",
                "8 failed: 系统不存在编码为“R99”的收款类型。", "9 failed: 单据编号“R-1”的单据不是暂存状态，不能导入更新。"), log(job));
        assertEquals("OtherRec", BusinessDataServiceHelper.loadSingle("cas_recbill", "biztype", new QFilter[]{new QFilter("billstatus", "=", "A")}).getString("biztype"));
    }
}
