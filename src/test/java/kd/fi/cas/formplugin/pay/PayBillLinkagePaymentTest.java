/*
 * Tests linkage payment on the pay bill. Setup saves a settlement type flagged islinkagepay with
 * onlinebank as its default channel, three CNY accounts, and an enabled relation whose row maps
 * the payer account to an internal account and a parent account. The bill helper sets the
 * currency, payment type and payer account, and then chooses the linkage settlement type. When the
 * payer has a relation row, the form fills in the internal and parent accounts. Otherwise it shows
 * a reason and clears the fields it rejects. A saved bill made from another bill is filled in when
 * it is opened.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PayBillLinkagePaymentTest {
    /**
     * Expected when the payer account has no row in an enabled relation.
     */
    private static final String NOT_LINKABLE = "付款账户不支持联动支付。请更换其他结算方式或更换付款账户。";
    private PayFixture fx;
    private DynamicObject linkage;
    private DynamicObject payer;
    private DynamicObject inner;
    private DynamicObject parent;

    @BeforeEach
    void start() {
        fx = new PayFixture();
        // Settlement type "4" with islinkagepay true. Its defaultpaymentchannel is copied to the
        // bill's paymentchannel.
        linkage = HostFixture.save("bd_settlementtype", "number", "LINK", "name", "联动支付", "settlementtype", "4",
                "islinkagepay", true, "defaultpaymentchannel", "onlinebank");
        payer = fx.account("P-001", fx.bankInfo, fx.cny);
        inner = fx.account("IA-001", fx.centerInfo, fx.cny);
        parent = fx.account("PA-001", fx.bankInfo, fx.cny);
        // The relation is saved once, then saved again after its entry row is added, so the stored
        // record holds the mapping.
        DynamicObject relation = HostFixture.save("am_linkpayrelation", "billno", "LR-1", "enable", true);
        DynamicObject row = relation.getDynamicObjectCollection("entryentity").addNew();
        row.set("e_account", payer);
        row.set("e_internalacct", inner);
        row.set("e_parentacct", parent);
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }

    private FormView bill(DynamicObject paymentType, DynamicObject payerAccount) {
        FormView form = PayFixture.newBill(null);
        IDataModel model = form.getModel();
        model.setValue("currency", fx.cny);
        model.setValue("paymenttype", paymentType);
        model.setValue("payeracctbank", payerAccount);
        // Linkage is chosen after the payer account is set, and each test reads the form state
        // after this change.
        model.setValue("settletype", linkage);
        return form;
    }

    /**
     * Returns null for an empty reference, so tests can assert on cleared fields.
     */
    private static Object pk(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void linkagePaymentFillsTheInnerAndParentAccountOfThePayerAccount() {
        FormView form = bill(fx.ordinary, payer);
        IDataModel model = form.getModel();
        assertEquals(inner.getPkValue(), pk(model, "inneraccount"));
        assertEquals(parent.getPkValue(), pk(model, "parentacct"));
        assertEquals("人民币", model.getValue("inneraccountcurrency").toString());
        assertEquals("onlinebank", model.getValue("paymentchannel"));
        assertTrue(form.isVisible("flex_inneraccount"));
        // Under linkage the section is visible but the inner account amount is not, unlike in the
        // funds-up case.
        assertFalse(form.isVisible("inneraccountamount"));
        ComboEdit channels = form.getControl("paymentchannel");
        // The payment channel combo offers counter, onlinebank and bei, in that order.
        assertEquals("counter,onlinebank,bei", channels.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
        assertTrue(form.getMessages().isEmpty());

        // Clearing the currency keeps the parent account and empties only the inner account
        // currency.
        model.setValue("currency", null);
        assertEquals(parent.getPkValue(), pk(model, "parentacct"));
        assertNull(model.getValue("inneraccountcurrency"));
        // Removing the settlement type hides the section and clears both the internal and the
        // parent account.
        model.setValue("settletype", null);
        assertFalse(form.isVisible("flex_inneraccount"));
        assertNull(model.getValue("inneraccount"));
        assertNull(model.getValue("parentacct"));
    }

    @Test
    void accountsThatCannotPayByLinkageAreClearedWithTheReason() {
        // P-002 has no relation row, so the payer account and the settlement type are both cleared
        // with the reason.
        FormView unlinked = bill(fx.ordinary, fx.account("P-002", fx.bankInfo, fx.cny));
        assertEquals(NOT_LINKABLE, unlinked.getLastMessage());
        assertNull(unlinked.getModel().getValue("payeracctbank"));
        assertNull(unlinked.getModel().getValue("settletype"));

        // A centre-held payer gets the same rejection, even though it is in CNY.
        FormView atCentre = bill(fx.ordinary, fx.account("P-003", fx.centerInfo, fx.cny));
        assertEquals(NOT_LINKABLE, atCentre.getLastMessage());
        assertNull(atCentre.getModel().getValue("payeracctbank"));

        // A funds-up payment to the centre org cannot use linkage. The settlement type is cleared
        // with its own message.
        FormView form = PayFixture.newBill(null);
        IDataModel model = form.getModel();
        model.setValue("paymenttype", fx.fundsUp);
        model.setValue("payeetype", "bos_org");
        model.setValue("payee", fx.center.getPkValue());
        model.setValue("settletype", linkage);
        assertEquals("请更换其他结算方式，主动上存结算中心资金无法使用联动支付。", form.getLastMessage());
        assertNull(model.getValue("settletype"));

        // A funds-up bill that does not name the centre as payee is accepted and filled in like an
        // ordinary one.
        FormView up = bill(fx.fundsUp, payer);
        assertEquals(inner.getPkValue(), pk(up.getModel(), "inneraccount"));
        assertEquals(parent.getPkValue(), pk(up.getModel(), "parentacct"));
    }

    @Test
    void aSavedBillMadeFromAnotherBillGetsItsInnerAccountWhenOpened() {
        // The saved bill is in status "A" and sourced from ap_payapply, with the linkage
        // settlement type already set.
        DynamicObject bill = HostFixture.save("cas_paybill", "billno", "PB-1", "org", fx.org, "billstatus", "A",
                "sourcebilltype", "ap_payapply", "currency", fx.cny, "paymenttype", fx.ordinary, "payeracctbank", payer, "settletype", linkage);
        // Opening the bill fills in the inner account and shows the section without any message.
        FormView form = Host.openBill("cas_paybill", bill.getPkValue());
        assertEquals(inner.getPkValue(), pk(form.getModel(), "inneraccount"));
        assertTrue(form.isVisible("flex_inneraccount"));
        assertTrue(form.getMessages().isEmpty());
    }
}
