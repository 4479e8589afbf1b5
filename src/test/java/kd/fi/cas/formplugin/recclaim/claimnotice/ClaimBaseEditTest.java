/*
 * Exercises the claim notice edit form on bills saved through HostFixture and opened with
 * Host.openBill. A merged notice (mergestatus "2") is expected to list, in its detail entry, the
 * notices whose mergeparent holds its key. A plain notice is expected to show no detail rows, keep
 * its trade detail number fixed and open its source bill when that field is clicked. A notice of
 * the recticket type takes its own lookup path and reports a missing bill instead.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.fi.cas.formplugin.HostFixture;

class ClaimBaseEditTest {

    @Test
    void mergedNoticeListsItsChildrenAndAPlainOneLinksItsSourceBill() {
        HostFixture fx = new HostFixture();
        // The parent's primary key is what both children store in mergeparent, which is how they
        // are tied to it.
        Object parent = HostFixture.save("cas_claimcenterbill", "billno", "M1", "org", fx.org, "businesstype", "rec", "mergestatus", "2").getPkValue();
        HostFixture.save("cas_claimcenterbill", "billno", "C1", "businesstype", "rec", "mergestatus", "1", "mergeparent", parent,
                "tradedetailno", "T1", "reamount", new BigDecimal("60"), "oppunit", "ACME");
        HostFixture.save("cas_claimcenterbill", "billno", "C2", "businesstype", "rec", "mergestatus", "1", "mergeparent", parent,
                "tradedetailno", "T2", "reamount", new BigDecimal("40"), "oppunit", "ACME");
        FormView merged = Host.openBill("cas_claimcenterbill", parent);
        DynamicObjectCollection details = merged.getModel().getEntryEntity("detailentryentity");
        // Two children were saved, so two rows are expected, and the assertions expect them in
        // save order: C1 (T1) first, then C2 with 40.
        assertEquals(2, details.size());
        assertEquals("T1", details.get(0).getString("e_billno"));
        // compareTo is used rather than equals, so a scale difference such as 40 against 40.00
        // does not fail the check.
        assertEquals(0, new BigDecimal("40").compareTo(details.get(1).getBigDecimal("e_reamount")));
        assertFalse(merged.isVisible("tradedetailno"));
        assertFalse(merged.isVisible("ticketdetail"));

        DynamicObject detail = HostFixture.save("bei_transdetail", "billno", "T9");
        // sourceid holds the key of the bei_transdetail bill, and a click on tradedetailno is
        // expected to open that bill.
        Object plain = HostFixture.save("cas_claimcenterbill", "billno", "N1", "businesstype", "rec", "tradedetailno", "T9",
                "sourceid", detail.getPkValue()).getPkValue();
        Object ticket = HostFixture.save("cas_claimcenterbill", "billno", "N2", "businesstype", "recticket", "tradedetailno", "D1").getPkValue();
        FormView notice = Host.openBill("cas_claimcenterbill", plain);
        assertEquals(0, notice.getModel().getEntryEntity("detailentryentity").size());
        // Setting the field and then reading T9 back checks that the field refuses edits on this
        // opened notice.
        notice.getModel().setValue("tradedetailno", "X");
        assertEquals("T9", notice.getModel().getValue("tradedetailno"));
        notice.click("tradedetailno");
        FormView source = notice.getShownForms().get(0);
        assertEquals(detail.getPkValue(), source.getModel().getDataEntity().getPkValue());
        // The source bill is expected to open read-only, in view status.
        assertEquals(OperationStatus.VIEW, source.getFormShowParameter().getStatus());
        notice.close();
        assertTrue(notice.isClosed());

        // No receivable ticket D1 was saved, so the click is expected to show the not-found
        // message instead of opening a form.
        FormView ticketNotice = Host.openBill("cas_claimcenterbill", ticket);
        ticketNotice.click("tradedetailno");
        assertEquals("未找到此应收票据，请检查该单是否已删除。", ticketNotice.getLastMessage());
    }
}
