/*
 * Drives the claim-info dialog opened from the batch receipt claim form and checks how choosing a
 * receiving type, a core bill type and number, and a payer keeps the dialog's fields consistent
 * before OK writes them into the selected grid row. A receiving type with ispartreceivable set
 * hides the number input and shows the settlement org, while a type without it shows the number
 * input and lets the number be picked from a list of payment bills.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;

class BatchClaimEditPluginTest {

    @Test
    void dialogKeepsPayerAndCoreBillConsistentAndReturnsThem() {
        HostFixture fx = new HostFixture();
        // R02 allows part receipts; R01 does not.
        DynamicObject partType = HostFixture.save("cas_receivingbilltype", "number", "R02", "name", "Collaborative", "ispartreceivable", true);
        DynamicObject fullType = HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "Sales receipt");
        DynamicObject customer = HostFixture.save("bd_customer", "number", "C01", "name", "ACME Ltd", "createorg", fx.org);
        // Only P1 is audited (status C); the picker later lists one row, so P2 in status A is left
        // out.
        DynamicObject audited = HostFixture.save("cas_paybill", "billno", "P1", "billstatus", "C");
        HostFixture.save("cas_paybill", "billno", "P2", "billstatus", "A");
        // One notice only; row 0 must be selected before clicking corebillno opens the dialog as
        // the first shown form.
        FormView form = BatchClaimPluginTest.open("cas_batchclaim", BatchClaimPluginTest.notices(fx, "rec").subList(0, 1));
        ((EntryGrid) form.getControl("cas_claim")).selectRows(0);
        form.click("corebillno");
        FormView info = form.getShownForms().get(0);

        info.click("corebillno");
        assertEquals("请先指定核心单据类型。", info.getLastMessage());
        info.getModel().setValue("corebilltype", "cas_paybill");
        // A number that matches no payment bill of the chosen type shows the prompt and is
        // cleared.
        info.getModel().setValue("corebillno", "NOPE");
        assertEquals("对应核心单据类型不存在此核心单据编号", info.getLastMessage());
        assertNull(info.getModel().getValue("corebillno"));

        // Switching to the part type clears the core bill type, sets the payer type to bd_customer
        // and swaps the number input for the settlement org.
        info.getModel().setValue("recpaytype", partType.getPkValue());
        assertNull(info.getModel().getValue("corebilltype"));
        assertEquals("bd_customer", info.getModel().getValue("paymenttype"));
        assertTrue(info.isVisible("settleorg"));
        assertFalse(info.isVisible("corebillnoinput"));
        info.getModel().setValue("payerid", customer.getPkValue());
        // a receiving type that allows part payment also checks the payment bill's type, currency, status and settlement org
        info.getModel().setValue("corebilltype", "cas_paybill");
        info.getModel().setValue("corebillno", "NOPE");
        assertEquals("对应核心单据类型不存在此核心单据编号", info.getLastMessage());
        assertNull(info.getModel().getValue("corebillno"));
        // the payment bill picker of a full receipt type opens without a settlement org
        info.getModel().setValue("settleorg", null);

        // With the full type, bd_customer stays as payer type and the number input comes back.
        info.getModel().setValue("recpaytype", fullType.getPkValue());
        assertEquals("bd_customer", info.getModel().getValue("paymenttype"));
        assertTrue(info.isVisible("corebillnoinput"));
        info.getModel().setValue("corebilltype", "cas_paybill");
        info.click("corebillno");
        // The picker opened by clicking corebillno is the dialog's first shown form.
        ListView picker = (ListView) info.getShownForms().get(0);
        assertEquals(1, picker.getBillList().getRows().size());
        picker.getBillList().selectRows(0);
        picker.returnSelection();
        assertEquals("P1", info.getModel().getValue("corebillno"));

        // OK copies the choices into grid row 0 as display strings, the payment bill id as text,
        // and the customer as payerid.
        info.click("btnok");
        DynamicObject row = form.getModel().getEntryEntity("cas_claim").get(0);
        assertEquals("Sales receipt", row.getString("recpaytypestr"));
        assertEquals("付款单", row.getString("corebilltypestr"));
        assertEquals(String.valueOf(audited.getPkValue()), row.getString("corebillid"));
        assertEquals("ACME Ltd", row.getString("payer"));
        assertEquals(customer.getPkValue(), row.getDynamicObject("payerid").getPkValue());
    }
}
