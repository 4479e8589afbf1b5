/*
 * Tests the pay bill form for the cash bill type. A new cash bill pays its own org, and the
 * business type (cashout or cashin) picks the settlement type, the match flag and the visible
 * payee bank fields. Changing the currency clears a payee account that does not hold it, and the
 * change-payee button requires a business type. Setup registers the cash bill type and two
 * settlement types with the codes "0" and "4".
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
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.util.EmptyUtil;

class PayBillCashPluginTest {
    private PayFixture fx;
    private DynamicObject cash;
    private DynamicObject transfer;

    @BeforeEach
    void start() {
        fx = new PayFixture();
        HostFixture.save("bos_billtype", "id", BillTypeConstants.PAYBILL_CASH, "number", "cas_paybill_cash", "name", "现金存取");
        // In these tests cashout selects JSFS04 and cashin selects JSFS01.
        cash = PayFixture.settleType("JSFS01", "0");
        transfer = PayFixture.settleType("JSFS04", "4");
    }

    /**
     * Returns the number of the settlement type reference. A null reference would throw here, so
     * tests call it only when a type is set.
     */
    private static String settleType(IDataModel model) {
        return ((DynamicObject) model.getValue("settletype")).getString("number");
    }

    @Test
    void cashBillPaysItsOrgAndFollowsTheBusinessType() {
        FormView form = PayFixture.newBill(BillTypeConstants.PAYBILL_CASH);
        IDataModel model = form.getModel();
        // The payee is the org's primary key, and the payee name shown is the org's name.
        assertEquals(fx.org.getPkValue(), model.getValue("payee"));
        assertEquals("Head office", model.getValue("payeenamev"));
        assertEquals("cashout", model.getValue("businesstype"));
        assertEquals("JSFS04", settleType(model));
        assertFalse(form.isVisible("payeebanknamev"));
        assertFalse(form.isVisible("advconap"));
        assertTrue(((Image) form.getControl("payeepic")).getUrl().endsWith("sky_skf_80_80.png"));
        ComboEdit types = form.getControl("businesstype");
        // The business type combo offers only the two cash types, in this order.
        assertEquals("cashout,cashin", types.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));

        // Switching to cashin moves the settlement type to JSFS01, sets the match flag to "3" and
        // shows the payee bank name.
        model.setValue("businesstype", "cashin");
        assertEquals("JSFS01", settleType(model));
        assertEquals("3", model.getValue("matchflag"));
        assertTrue(form.isVisible("payeebanknamev"));

        model.setValue("payeebanknum", "6222000011112222");
        form.invokeOperation("save");
        FormView saved = Host.openBill("cas_paybill", model.getDataEntity().getPkValue());
        // After save and reopen, the label groups the 16-digit number in blocks of four:
        // "6222000011112222" becomes "6222 0000 1111 2222".
        assertEquals("6222 0000 1111 2222", ((Label) saved.getControl("payeebanknumv")).getText());
        assertEquals("cashin", saved.getModel().getValue("businesstype"));
    }

    @Test
    void payeeAccountIsClearedWhenItLacksTheNewCurrency() {
        // This account is created with CNY only, so it stays valid while the bill currency is CNY.
        DynamicObject acct = HostFixture.bankAccount("6222000011112222", fx.org, fx.cny);
        FormView form = PayFixture.newBill(BillTypeConstants.PAYBILL_CASH);
        IDataModel model = form.getModel();
        model.setValue("businesstype", "cashin");
        model.setValue("payeeacctbank", acct.getPkValue());
        model.setValue("payeebanknum", "6222000011112222");
        model.setValue("currency", fx.cny);
        assertEquals(acct.getPkValue(), model.getValue("payeeacctbank"));

        // USD is not a currency of the account, so the account, the raw number (now null) and the
        // label (now "") are all cleared.
        model.setValue("currency", fx.usd);
        assertTrue(EmptyUtil.isEmpty(model.getValue("payeeacctbank")));
        assertNull(model.getValue("payeebanknum"));
        assertEquals("", ((Label) form.getControl("payeebanknumv")).getText());

        // With relateotherflow on, returning to cashin sets the match flag to "0" instead of "3".
        model.setValue("relateotherflow", true);
        model.setValue("businesstype", "cashout");
        model.setValue("businesstype", "cashin");
        assertEquals("0", model.getValue("matchflag"));
    }

    @Test
    void changingThePayeeNeedsABusinessTypeAndOnlyCashBillsAreTouched() {
        FormView form = PayFixture.newBill(BillTypeConstants.PAYBILL_CASH);
        // With the business type cleared, the button is blocked and asks for a business type
        // first.
        form.getModel().setValue("businesstype", null);
        form.click("changepayee");
        assertEquals("请先选择业务类型。", form.getLastMessage());

        // A bill created with no bill type gets none of the cash defaults, and its change-payee
        // click produces no message.
        FormView other = PayFixture.newBill(null);
        assertEquals(0L, other.getModel().getValue("payee"));
        assertEquals("", other.getModel().getValue("businesstype"));
        assertNull(other.getModel().getValue("settletype"));
        other.click("changepayee");
        assertTrue(other.getMessages().isEmpty());
    }
}
