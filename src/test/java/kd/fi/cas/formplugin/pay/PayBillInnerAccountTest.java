/*
 * Tests the inner account section of the pay bill for payments of the funds-up type made to the
 * settlement centre. Setup creates a payer account at a bank and three centre accounts: the linked
 * CNY account, a closed CNY account and a USD account. It also saves an inner account record that
 * relates the payer account to the linked one. The section appears and fills in from that relation
 * on a new funds-up bill to the centre. On a saved bill whose source is a funds-up transfer, it
 * does so only when the org parameter cs115 is true.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PayBillInnerAccountTest {
    private PayFixture fx;
    private DynamicObject payer;
    private DynamicObject inner;

    @BeforeEach
    void start() {
        fx = new PayFixture();
        payer = fx.account("P-001", fx.bankInfo, fx.cny);
        inner = fx.account("IA-001", fx.centerInfo, fx.cny);
        // A closed account in the right currency must not appear in the picker.
        HostFixture.update(fx.account("IA-002", fx.centerInfo, fx.cny), "acctstatus", "closed");
        // An open account in another currency must not appear in the picker either.
        fx.account("IA-003", fx.centerInfo, fx.usd);
        // The link record's number matches IA-001, and its relationacc lists the payer account.
        // This is how the bill finds the inner account from the payer.
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("ifm_inneracct");
        link.set("number", "IA-001");
        link.set("finorg", fx.centerInfo);
        link.set("company", fx.org);
        link.getDynamicObjectCollection("relationacc").addNew().set("fbasedataid", payer);
        SaveServiceHelper.save(new DynamicObject[]{link});
    }

    /**
     * Builds a new bill paying 1000.00 CNY by settlement type JSFS04 to the centre org, from the
     * payer account, with the funds-up payment type set last.
     */
    private FormView fundsUpBill() {
        FormView form = PayFixture.newBill(null);
        IDataModel model = form.getModel();
        model.setValue("currency", fx.cny);
        model.setValue("settletype", PayFixture.settleType("JSFS04", "4"));
        model.setValue("actpayamt", new BigDecimal("1000.00"));
        model.setValue("payeetype", "bos_org");
        model.setValue("payee", fx.center.getPkValue());
        model.setValue("payeracctbank", payer);
        model.setValue("paymenttype", fx.fundsUp);
        return form;
    }

    @Test
    void fundsUpToTheCentreShowsTheLinkedInnerAccountAndItsPickerListsMatchingOpenAccounts() {
        FormView form = fundsUpBill();
        IDataModel model = form.getModel();
        assertTrue(form.isVisible("flex_inneraccount"));
        assertEquals(inner.getPkValue(), ((DynamicObject) model.getValue("inneraccount")).getPkValue());
        assertEquals("人民币", model.getValue("inneraccountcurrency").toString());
        // compareTo ignores scale, so 1000 equals 1000.00. The inner account amount follows
        // actpayamt.
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("inneraccountamount")));

        // The picker is opened for the header field (row -1). It lists only IA-001, because IA-002
        // is closed and IA-003 is in USD.
        ListView picker = (ListView) form.openF7("inneraccount", -1);
        assertEquals(1, picker.getBillList().getRows().size());
        assertEquals(inner.getPkValue(), picker.getBillList().getRows().get(0).getPkValue());

        // Clearing the org hides the section and empties the inner account. An ordinary payment
        // type keeps it hidden.
        model.setValue("org", null);
        assertFalse(form.isVisible("flex_inneraccount"));
        assertNull(model.getValue("inneraccount"));
        model.setValue("paymenttype", fx.ordinary);
        assertFalse(form.isVisible("flex_inneraccount"));
        assertNull(model.getValue("inneraccount"));
    }

    @Test
    void billsFromAFundsUpTransferFollowTheShowInnerAccountParameterAndThePayerAccount() {
        // The bill is saved directly with source bill type fca_transupbill, so the form logic
        // first runs on open.
        DynamicObject bill = HostFixture.save("cas_paybill", "billno", "PB-1", "org", fx.org, "sourcebilltype", "fca_transupbill",
                "paymenttype", fx.fundsUp, "payeracctbank", payer, "currency", fx.cny, "settletype", PayFixture.settleType("JSFS04", "4"));
        // With cs115 not set, the opened bill keeps the section hidden and the field empty.
        FormView hidden = Host.openBill("cas_paybill", bill.getPkValue());
        assertFalse(hidden.isVisible("flex_inneraccount"));
        assertNull(hidden.getModel().getValue("inneraccount"));

        // Once cs115 is true for the org, reopening the same bill shows the section and fills in
        // the linked account.
        HostFixture.parameter(fx.org, "cs115", "true");
        FormView shown = Host.openBill("cas_paybill", bill.getPkValue());
        assertTrue(shown.isVisible("flex_inneraccount"));
        assertEquals(inner.getPkValue(), ((DynamicObject) shown.getModel().getValue("inneraccount")).getPkValue());

        shown.getModel().setValue("org", null);
        assertFalse(shown.isVisible("flex_inneraccount"));
        // IA-001 is not listed in any relationacc, so choosing it as the payer leaves the section
        // hidden and empty.
        shown.getModel().setValue("payeracctbank", inner);
        assertFalse(shown.isVisible("flex_inneraccount"));
        assertNull(shown.getModel().getValue("inneraccount"));
    }
}
