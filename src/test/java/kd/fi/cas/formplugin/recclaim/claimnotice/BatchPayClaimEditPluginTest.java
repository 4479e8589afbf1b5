/*
 * Checks the pay-info dialog of the batch payment claim form for row 1: the payee types it offers
 * for the chosen payment type, the prompt when no payee type is set, the payee it writes back to
 * the row, and that a row with claimtag set reopens with payee and payment type locked.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.FormView;
import kd.fi.cas.formplugin.HostFixture;

class BatchPayClaimEditPluginTest {

    @Test
    void dialogOffersThePayeeTypesOfThePaymentTypeAndReturnsThePayee() {
        HostFixture fx = new HostFixture();
        DynamicObject partType = HostFixture.save("cas_paymentbilltype", "number", "F02", "name", "Prepayment", "ispartpayment", true);
        DynamicObject supplier = HostFixture.save("bd_supplier", "number", "S01", "name", "Steel Co", "createorg", fx.org);
        FormView form = BatchPayClaimPluginTest.openBatchPayClaim(fx);
        ((EntryGrid) form.getControl("cas_claim")).selectRows(1);
        form.click("paytypestr");
        FormView info = form.getShownForms().get(0);
        // Without a payment type the dialog defaults to payee type other and an empty base type.
        assertEquals("other", info.getModel().getValue("payeetype"));
        assertEquals("", info.getModel().getValue("recbasetype"));
        info.getModel().setValue("payeetype", "");
        // With no payee type, the payee picker returns null and prompts instead of opening.
        assertNull(info.openF7("recbasepayee", -1));
        assertEquals("请先选择收款人类型", info.getLastMessage());

        info.getModel().setValue("paytype", partType.getPkValue());
        // A part-payment type narrows the payee types to three, picks bd_supplier and sets
        // recbasetype to match.
        assertEquals(3, ((ComboEdit) info.getControl("payeetype")).getComboItems().size());
        assertEquals("bd_supplier", info.getModel().getValue("payeetype"));
        assertEquals("bd_supplier", info.getModel().getValue("recbasetype"));
        assertTrue(info.isVisible("settleorg"));
        info.getModel().setValue("recbasepayee", supplier.getPkValue());
        info.click("btnok");

        // Row 1 gets the supplier's type label, name, and id as text; row 0 keeps payee type
        // other.
        DynamicObject row = form.getModel().getEntryEntity("cas_claim").get(1);
        assertEquals("供应商", row.getString("payeetypestr"));
        assertEquals("Steel Co", row.getString("recviewpayee"));
        assertEquals(String.valueOf(supplier.getPkValue()), row.getString("recpayee"));
        assertEquals("Prepayment", row.getString("paytypestr"));
        assertEquals("other", form.getModel().getEntryEntity("cas_claim").get(0).getString("payeetype"));

        form.getModel().setValue("claimtag", true, 1);
        form.click("paytypestr");
        // The second dialog is shown form 1, opened for the tagged row 1.
        FormView locked = form.getShownForms().get(1);
        assertEquals("bd_supplier", locked.getModel().getValue("payeetype"));
        assertFalse(locked.isEnabled("recbasepayee"));
        assertFalse(locked.isEnabled("paytype"));
    }
}
