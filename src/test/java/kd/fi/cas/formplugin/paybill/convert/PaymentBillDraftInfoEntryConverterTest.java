/*
 * Pushes two pay apply bills through the rule "cas_payapplybill_cas_paybill" and checks the
 * cas_draftinfo rows of the resulting payment bills. The first source has draft-info rows for D0,
 * D1 and D2 but holds only D0 and D1 in its draftbill field. The second source has a draft-info
 * row but holds no drafts. The checks show that rows follow the held drafts, and that a bill
 * holding none gets no rows.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PaymentBillDraftInfoEntryConverterTest {

    /** Only the draft rows of the drafts the payment bill holds are copied; a bill without drafts gets none. */
    @Test
    void draftRowsOfTheChosenDraftsAreCopied() {
        HostFixture fx = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject[] drafts = new DynamicObject[3];
        DynamicObject withDrafts = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        withDrafts.set("org", fx.org);
        for (int i = 0; i < 3; i++) {
            // Draft i has amount 100 × (i + 1), which gives 100, 200 and 300; its log id is 10 +
            // i, which gives 10, 11 and 12.
            drafts[i] = HostFixture.save("cdm_receivablebill", "draftbillno", "D" + i, "amount", new BigDecimal(100 * (i + 1)));
            DynamicObject row = withDrafts.getDynamicObjectCollection("cas_draftinfo").addNew();
            // The row refers to the draft through the cdm_draftbillf7 entity, loaded by the same
            // primary key as the saved receivable bill.
            row.set("draftbillinfo", BusinessDataServiceHelper.loadSingle(drafts[i].getPkValue(), "cdm_draftbillf7"));
            row.set("transamount", new BigDecimal(100 * (i + 1)));
            row.set("draftbilllogid", 10L + i);
            row.set("paybillcurrency", cny);
        }
        // Only D0 and D1 are held, so the draft-info row of D2 must not be copied.
        for (int i = 0; i < 2; i++) {
            withDrafts.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(drafts[i].getPkValue(), "cdm_draftbillf7"));
        }
        DynamicObject without = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        without.set("org", fx.org);
        without.getDynamicObjectCollection("cas_draftinfo").addNew().set("draftbillinfo", BusinessDataServiceHelper.loadSingle(drafts[2].getPkValue(), "cdm_draftbillf7"));
        SaveServiceHelper.save(new DynamicObject[]{withDrafts, without});

        List<DynamicObject> targets = Host.push("cas_payapplybill_cas_paybill", null, withDrafts.getPkValue(), without.getPkValue()).getTargets();
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(targets.get(0).getPkValue(), "cas_paybill").getDynamicObjectCollection("cas_draftinfo");
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.get(i);
            assertEquals(drafts[i].getPkValue(), row.getDynamicObject("draftbillinfo").getPkValue());
            assertEquals(0, new BigDecimal(100 * (i + 1)).compareTo(row.getBigDecimal("transamount")));
            assertEquals(10L + i, row.getLong("draftbilllogid"));
            assertEquals(cny.getPkValue(), row.getDynamicObject("paybillcurrency").getPkValue());
            // Every copied row is stamped with source type "cas_paybill" and source index 1.
            assertEquals("cas_paybill", row.getString("srcbilltype"));
            assertEquals(1, row.getInt("srcbillindex"));
        }
        // The second target gets no draft-info rows, even though its source had one.
        assertEquals(0, BusinessDataServiceHelper.loadSingle(targets.get(1).getPkValue(), "cas_paybill").getDynamicObjectCollection("cas_draftinfo").size());
    }
}
