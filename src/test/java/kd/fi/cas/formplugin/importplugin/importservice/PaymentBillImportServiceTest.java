/*
 * Tests PaymentBillImportService through PayBillImport, a batch import plug-in that runs the
 * service's steps on every row before save. Any row whose step throws is dropped, and the
 * exception message is logged against the row's start index. Five payment bills cover a purchase
 * payment with a discount, an unknown payee, a conflicting payee bank name, a purchase payment
 * that nets to zero, and a zero payment of the other type. A last import from a second org shows
 * that PS01 is not found from there. The JSON and log helpers come from ReceivingBillImportTest.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import static kd.fi.cas.formplugin.importplugin.ReceivingBillImportTest.log;
import static kd.fi.cas.formplugin.importplugin.ReceivingBillImportTest.plain;
import static kd.fi.cas.formplugin.importplugin.ReceivingBillImportTest.row;
import static kd.fi.cas.formplugin.importplugin.ReceivingBillImportTest.usdRate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportJob;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PaymentBillImportServiceTest {

    /** A payment-bill import plug-in as a project would write one on the public service. */
    public static class PayBillImport extends BatchImportPlugin {
        /**
         * Each row runs the service steps in a fixed order, and the first step that throws skips
         * the rest for that row. A row without billtype throws on the lookup and fails the same
         * way.
         */
        @Override
        protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
            for (Iterator<ImportBillData> iter = rowdatas.iterator(); iter.hasNext(); ) {
                ImportBillData rowdata = iter.next();
                try {
                    JSONObject data = rowdata.getData();
                    // One service instance is made per row over that row's JSON and the job's
                    // options, and each step reads and updates that same JSON.
                    PaymentBillImportService service = PaymentBillImportService.createInstance(data, ctx.getOption());
                    String billtype = data.getJSONObject("billtype").getString("number");
                    service.checkOrg();
                    service.checkExchangeRate();
                    service.setPayeeInfo();
                    service.setPayeeBankInfo();
                    JSONArray entry = data.getJSONArray("entry");
                    for (int i = 0; i < entry.size(); i++) {
                        // Each entry is computed with the bill type, because a zero amount fails a
                        // purchase payment but not an other payment.
                        service.calcEntryAmt(entry.getJSONObject(i), billtype);
                    }
                    service.queryCheck();
                    service.isZeroPayment(billtype);
                } catch (Exception e) {
                    // The row is removed through the iterator, which avoids a
                    // ConcurrentModificationException and keeps the failed row out of the save.
                    logger.log(rowdata.getStartIndex(), e.getMessage()).fail();
                    iter.remove();
                }
            }
        }
    }

    private static JSONObject bill(String billtype, String payee, String amount, String entry) {
        // The entry argument is raw JSON array text spliced in as is. The currency is USD and the
        // base currency is CNY, so local amounts use the 7.1234 rate.
        return row("{'org': {'number': 'o01'}, 'billtype': {'number': '" + billtype + "'}, 'bizdate': '2024-03-01', 'payeetype': 'bd_supplier', "
                + payee + ", 'payeebank': {'number': 'BE01'}, 'currency': {'number': 'USD'}, 'basecurrency': {'number': 'CNY'}, "
                + "'actpayamt': '" + amount + "', 'entry': " + entry + "}");
    }

    @Test
    void paymentRowsGetPayeeBankAndAmountsAndBadRowsAreDropped() {
        HostFixture fixture = new HostFixture();
        usdRate(fixture);
        HostFixture.save("bos_billtype", "number", "cas_paybill_pur_BT_S", "name", "采购付款");
        HostFixture.save("bos_billtype", "number", "cas_paybill_other_BT_S", "name", "其他付款");
        DynamicObject supplier = HostFixture.save("bd_supplier", "number", "PS01", "name", "Supplier One", "createorg", fixture.org, "status", "C", "enable", "1");
        HostFixture.save("bd_bebank", "number", "BE01", "name", "Payee Bank");

        ImportJob job = Host.importBills("cas_paybill", PayBillImport.class.getName(), null, Arrays.asList(
                bill("cas_paybill_pur_BT_S", "'payeenumber': ' PS01 '", "147", "[{'e_payableamt': '100', 'e_discountamt': '3'}, {'e_payableamt': '50'}]"),
                bill("cas_paybill_pur_BT_S", "'payeenumber': 'PS99'", "10", "[{'e_payableamt': '10'}]"),
                bill("cas_paybill_pur_BT_S", "'payeename': 'Supplier One', 'payeebankname': 'Other Bank'", "10", "[{'e_payableamt': '10'}]"),
                bill("cas_paybill_pur_BT_S", "'payeename': 'Supplier One'", "0", "[{'e_payableamt': '5', 'e_discountamt': '5'}]"),
                bill("cas_paybill_other_BT_S", "'payeename': 'Supplier One'", "0", "[{'e_payableamt': '0'}]")));

        // Rows 1, 2 and 3 fail. Row 4, an other payment of 0, passes, so two bills are saved.
        assertEquals(Arrays.asList("1 failed: 导入失败，收款人类型“bd_supplier”和编码/名称“PS99”不匹配。",
                "2 failed: 收款银行（基础资料）与收款银行（文本）导入值不一致，不允许导入。",
                "3 failed: “实付金额”不能为0，请检查分录的“应付金额”、“现金折扣”。"), log(job));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("cas_paybill", "id", new QFilter[]{new QFilter("actpayamt", "=", new BigDecimal(147))});
        // The local amount is 147 × 7.1234 = 1047.1398 → 1047.14, and the payee bank name comes
        // from BE01.
        assertEquals(Arrays.asList(supplier.getPkValue(), "bd_supplier", "PS01", "Supplier One", "Payee Bank", "1047.14"),
                Arrays.asList(saved.get("payee"), saved.get("payeeformid"), saved.get("payeenumber"), saved.get("payeename"),
                        saved.get("payeebankname"), plain(saved.get("localamt"))));
        List<String> rows = new ArrayList<>();
        for (DynamicObject entry : saved.getDynamicObjectCollection("entry")) {
            rows.add(plain(entry.get("e_actamt")) + " " + plain(entry.get("e_unsettledamt")) + " " + plain(entry.get("e_localamt")));
        }
        // Each entry's paid amount is payable less discount (100 − 3 = 97), its unsettled amount
        // keeps the payable 100, and its local amount is 97 × 7.1234 = 690.9698 → 690.97 and 50 ×
        // 7.1234 = 356.17; the two sum to 1047.14.
        assertEquals(Arrays.asList("97 100 690.97", "50 50 356.17"), rows);
        assertEquals(2, BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[0]).length);

        HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        JSONObject branchBill = bill("cas_paybill_pur_BT_S", "'payeenumber': 'PS01'", "10", "[{'e_payableamt': '10'}]")
                .fluentPut("org", row("{'number': 'o02'}")).fluentPut("exchangerate", "7.1234");
        assertEquals(Arrays.asList("0 failed: 导入失败，收款人类型“bd_supplier”和编码/名称“PS01”不匹配。"),
                log(Host.importBills("cas_paybill", PayBillImport.class.getName(), null, Arrays.asList(branchBill))));
    }
}
