/*
 * Pushes claim notices to claim bills through the cas_claimcenterbill_cas_claimbill conversion and
 * checks the fields taken from the matching enabled cas_recpayrule. Rules are saved first, then
 * notices, then push loads every target again and keys it by the notice number in claimno. Rules
 * are matched by business type, rule name and organisation. A notice whose status is "4", or a
 * push carrying the appeal option, yields an appeal-type bill without the rule's types.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class ClaimHandleConvertPluginTest {

    /**
     * Saves an enabled rule for bizType; a null org leaves org_entry empty, otherwise the rule is
     * limited to that organisation. entryValues are name/value pairs written into one entry row by
     * HostFixture.set.
     */
    private static void rule(String bizType, DynamicObject org, Object... entryValues) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("cas_recpayrule");
        rule.set("biztype", bizType);
        rule.set("enable", true);
        if (org != null) {
            rule.getDynamicObjectCollection("org_entry").addNew().set("u_org", org);
        }
        HostFixture.set(rule.getDynamicObjectCollection("entryentity").addNew(), entryValues);
        HostFixture.update(rule);
    }

    private static Map<String, DynamicObject> push(OperateOption option, Object... notices) {
        Map<String, DynamicObject> byNotice = new HashMap<>();
        // Targets are reloaded from storage so the assertions see saved values; two notices with
        // the same number would overwrite each other in the map.
        for (DynamicObject target : Host.push("cas_claimcenterbill_cas_claimbill", option, notices).getTargets()) {
            byNotice.put(target.getString("claimno"), BusinessDataServiceHelper.loadSingle(target.getPkValue(), "cas_claimbill"));
        }
        return byNotice;
    }

    /**
     * Saves a notice and returns only its key, which is what push takes.
     */
    private static Object notice(String billno, DynamicObject org, String bizType, String status, String rule, String oppunit) {
        return HostFixture.save("cas_claimcenterbill", "billno", billno, "org", org, "businesstype", bizType, "claimstatus", status,
                "rulesname", rule, "oppunit", oppunit).getPkValue();
    }

    @Test
    void claimBillsGetSettleOrgRuleTypeFundFlowPartyAndClaimOrAppeal() {
        HostFixture fx = new HostFixture();
        DynamicObject org = HostFixture.update(fx.org, "fisaccounting", true);
        DynamicObject customer = HostFixture.save("bd_customer", "number", "C01", "name", "ACME Ltd", "createorg", org);
        DynamicObject supplier = HostFixture.save("bd_supplier", "number", "S01", "name", "Steel Co", "createorg", org);
        DynamicObject recType = HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "Sales receipt");
        DynamicObject payType = HostFixture.save("cas_paymentbilltype", "number", "F01", "name", "Purchase payment");
        DynamicObject flow = HostFixture.save("cas_fundflowitem", "number", "FF1", "name", "Sales");
        rule("rec", HostFixture.save("bos_org", "number", "o02"), "e_handlescheme", "recv", "e_rulesname", "R1",
                "e_receivingtype", HostFixture.save("cas_receivingbilltype", "number", "R09"));
        rule("rec", null, "e_handlescheme", "recv", "e_rulesname", "R1", "e_receivingtype", recType, "e_fundflowitem", flow);
        rule("pay", null, "e_handlescheme", "pay", "e_rulesname", "R2", "e_paymenttype", payType, "e_payeetype", "bd_supplier");
        Object rec = notice("N1", org, "rec", "1", "R1", "ACME Ltd");

        // N3 has claimstatus "4" and is expected to become an appeal (claimtype "1") with no
        // receiving type or fund flow item.
        Map<String, DynamicObject> bills = push(null, rec, notice("N2", org, "pay", "1", "R2", "Steel Co"), notice("N3", org, "rec", "4", "R1", "X"));
        DynamicObject claim = bills.get("N1");
        assertEquals("0", claim.getString("claimtype"));
        assertEquals(recType.getPkValue(), claim.getDynamicObject("recpaytype").getPkValue());
        DynamicObject row = claim.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(flow.getPkValue(), row.getDynamicObject("e_fundflowitem").getPkValue());
        assertEquals(org.getPkValue(), row.getDynamicObject("e_settleorg").getPkValue());
        // The oppunit text equals the customer's name, and the payer is expected to be that
        // customer, stored as its key in string form with type bd_customer.
        assertEquals("bd_customer", claim.getString("paymenttype"));
        assertEquals(String.valueOf(customer.getPkValue()), claim.getString("recpayer"));

        DynamicObject payClaim = bills.get("N2");
        assertEquals(payType.getPkValue(), payClaim.getDynamicObject("paytype").getPkValue());
        // The R2 rule's e_payeetype of bd_supplier is expected to resolve oppunit to the supplier
        // with the same name, while the payee's display text keeps the name.
        assertEquals(supplier.getPkValue(), payClaim.getDynamicObject("recbasepayee").getPkValue());
        assertEquals("Steel Co", payClaim.getString("recviewpayee"));

        DynamicObject appeal = bills.get("N3");
        assertEquals("1", appeal.getString("claimtype"));
        assertNull(appeal.getDynamicObject("recpaytype"));
        assertNull(appeal.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("e_fundflowitem"));

        OperateOption option = OperateOption.create();
        // The appeal variable turns N1, whose status "1" gave a claim the first time, into an
        // appeal on a second push.
        option.setVariableValue("appeal", "1");
        assertEquals("1", push(option, rec).get("N1").getString("claimtype"));
    }
}
