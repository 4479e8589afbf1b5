/*
 * Pushes receipts through the receipt-to-change-bill conversion on the test host and checks the
 * change bill it builds. The helper receipt saves a claim notice with one entry per amount, flags
 * only the last entry through e_billstatus, and saves a receipt sourced from that notice at
 * exchange rate 2. The helper claim adds audited claim bills against the same notice, and push
 * converts one receipt and reloads the first target in full. Each test makes its own HostFixture
 * first, because receipt takes the receipt's org from it.
 */
package kd.fi.cas.formplugin.recbill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertService.ConvertResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.util.DateUtils;

class RecBilllToChangeConvertPluginTest {
    /**
     * Two different business days: the notice carries the first and the claims the second, so the
     * change bill's bizdate and bbizdate can be told apart.
     */
    private static final Date DAY1 = DateUtils.stringToDate("2024-05-01", "yyyy-MM-dd");
    private static final Date DAY2 = DateUtils.stringToDate("2024-05-09", "yyyy-MM-dd");

    /** A receipt made from a change-pending claim notice of the payer, with entries of the amounts (the last one a temporary claim). */
    private static DynamicObject receipt(HostFixture fx, String payerType, String payer, String itemPayerType, String... amounts) {
        // The currency is saved with amount precision 2, matching the two-decimal values the first
        // test expects.
        DynamicObject usd = HostFixture.save("bd_currency", "number", "USD", "name", "Dollar", "amtprecision", 2);
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject("cas_claimcenterbill");
        notice.set("claimstatus", "6");
        notice.set("paymenttype", payerType);
        notice.set("recpayer", payer);
        notice.set("oppbanknumber", "888");
        notice.set("currency", usd);
        // Fee 1 with isaddfee set is the amount the first test expects to see spread over the kept
        // entries.
        notice.set("fee", BigDecimal.ONE);
        notice.set("isaddfee", true);
        notice.set("bizdate", DAY1);
        for (int i = 0; i < amounts.length; i++) {
            DynamicObject row = notice.getDynamicObjectCollection("entryentity").addNew();
            row.set("e_receivableamt", new BigDecimal(amounts[i]));
            row.set("e_actamt", new BigDecimal(amounts[i]));
            // Only the last entry is flagged, and the first test expects the change bill to have
            // one entry fewer than the notice.
            row.set("e_billstatus", i == amounts.length - 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{notice});
        // The receipt points back to the notice through sourcebilltype and sourcebillid; exchange
        // rate 2 is why the base unsettled amount is expected to be double the unsettled amount.
        return HostFixture.save("cas_recbill", "org", fx.org, "sourcebilltype", "cas_claimcenterbill", "sourcebillid", notice.getPkValue(),
                "currency", usd, "exchangerate", new BigDecimal("2"), "quotation", "0", "itempayertype", itemPayerType, "itempayer", 5L);
    }

    private static void claim(DynamicObject rec, String claimType, String payer, DynamicObject recType) {
        // Audited claim bill (billstatus C) on the receipt's source notice; claim type, payer and
        // receiving type vary per call, while paymenttype is always bd_customer.
        HostFixture.save("cas_claimbill", "sourceid", rec.get("sourcebillid"), "sourcetype", "cas_claimcenterbill", "claimtype", claimType,
                "billstatus", "C", "handlestatus", "0", "paymenttype", "bd_customer", "recpayer", payer, "recpaytype", recType, "bizdate", DAY2, "auditdate", DAY2);
    }

    private static DynamicObject push(DynamicObject rec) {
        // No option is passed; get(0) needs at least one target, and the target is reloaded so its
        // fields and entries can be read.
        ConvertResult result = Host.push("cas_recbill_cas_recbill_change", null, rec.getPkValue());
        return BusinessDataServiceHelper.loadSingle(result.getTargets().get(0).getPkValue(), "cas_recbill_change");
    }

    /** The change bill takes the claim notice's payer account and entries (fee spread again), then the pending change claim. */
    @Test
    void receiptBecomesChangeBillFromItsClaimNoticeAndClaim() {
        HostFixture fx = new HostFixture();
        DynamicObject acme = HostFixture.save("bd_customer", "number", "C1", "name", "ACME", "status", "C", "enable", "1");
        acme.getDynamicObjectCollection("entry_bank").addNew().set("bankaccount", "888");
        SaveServiceHelper.save(new DynamicObject[]{acme});
        DynamicObject beta = HostFixture.save("bd_customer", "number", "C2", "name", "Beta");
        DynamicObject recType = HostFixture.save("cas_receivingbilltype", "number", "R1", "name", "Sales");
        // Account 888 on ACME is the notice's oppbanknumber; 33.33, 33.33 and 33.34 total 100, and
        // 999 is the flagged last entry.
        DynamicObject rec = receipt(fx, "bd_customer", acme.getPkValue().toString(), "bd_customer", "33.33", "33.33", "33.34", "999");
        // The expected payer, receiving type and bizdate all come from this type 2 claim naming
        // Beta, not from the type 0 claim naming ACME.
        claim(rec, "2", beta.getPkValue().toString(), recType);
        claim(rec, "0", acme.getPkValue().toString(), null);

        DynamicObject chg = push(rec);
        assertTrue(chg.getBoolean("isdelete"));
        assertTrue(chg.getString("chgreson").startsWith("认领变更成功"));
        // bd_accountbanks here, against other for the typed-in payer in the second test.
        assertEquals("bd_accountbanks", chg.getString("payeraccformid"));
        assertEquals(beta.getPkValue(), chg.getLong("payer"));
        assertEquals("Beta", chg.getString("payername"));
        assertEquals(recType.getPkValue(), chg.getDynamicObject("receivingtype").getPkValue());
        assertEquals(DAY2, chg.getDate("bizdate"));
        assertEquals(DAY1, chg.getDate("bbizdate"));
        DynamicObjectCollection rows = chg.getDynamicObjectCollection("entry");
        // Four notice entries become three: the flagged 999 entry is left out.
        assertEquals(3, rows.size());
        // Fee 1 split by amount share: 1 × 33.33 / 100 rounds to 0.33 for each of the first two
        // rows, and the last row takes the rest, 1 − 0.66 = 0.34.
        String[] fees = {"0.33", "0.33", "0.34"};
        for (int i = 0; i < 3; i++) {
            assertEquals(new BigDecimal(fees[i]), rows.get(i).getBigDecimal("e_fee").setScale(2));
            // Each actual amount is the entry amount less its fee: 33.33 − 0.33 and 33.34 − 0.34
            // both give 33.00.
            assertEquals(new BigDecimal("33.00"), rows.get(i).getBigDecimal("e_actamt").setScale(2));
            assertEquals(0, rows.get(i).getBigDecimal("e_receivableamt").compareTo(rows.get(i).getBigDecimal("e_unsettledamt")));
        }
        // 100.00 is 33.33 + 33.33 + 33.34; at exchange rate 2 the base amount is 200.00.
        assertEquals(new BigDecimal("100.00"), chg.getBigDecimal("unsettleamount").setScale(2));
        assertEquals(new BigDecimal("200.00"), chg.getBigDecimal("unsettleamountbase").setScale(2));
    }

    /** A typed-in payer keeps its name and no payer id; a payer type without a payer stops the push; a receipt without a source bill does not stop the others. */
    @Test
    void typedInPayerAndMissingPayer() {
        HostFixture fx = new HostFixture();
        // Payer type other with the text Walk-in; the 5 entry is the flagged one.
        DynamicObject chg = push(receipt(fx, "other", "Walk-in", "other", "10", "5"));
        // A typed-in payer leaves itempayer at 0 and keeps its text as payername.
        assertEquals(0L, chg.getLong("itempayer"));
        assertEquals("Walk-in", chg.getString("payername"));
        assertEquals("other", chg.getString("payeraccformid"));

        // An empty payer with a base-data payer type makes the push return a message instead of a
        // bill.
        ConvertResult refused = Host.push("cas_recbill_cas_recbill_change", null, receipt(fx, "bd_supplier", "", "bd_supplier", "10").getPkValue());
        assertEquals("付款人为空，无法下推收款单。", refused.getMessage());
        // Only the change bill from the first push exists, so the refused push saved nothing.
        assertEquals(1, QueryServiceHelper.query("cas_recbill_change", "id", null).size());

        // A receipt with no source bill, pushed first alongside a sourced one.
        DynamicObject manual = HostFixture.save("cas_recbill", "org", fx.org);
        List<DynamicObject> both = Host.push("cas_recbill_cas_recbill_change", null, manual.getPkValue(),
                receipt(fx, "other", "Walk-in", "other", "10").getPkValue()).getTargets();
        // The second target, from the sourced receipt, is still converted; reading index 1 relies
        // on targets keeping the order of the ids passed.
        assertTrue(BusinessDataServiceHelper.loadSingle(both.get(1).getPkValue(), "cas_recbill_change").getBoolean("isdelete"));
    }
}
