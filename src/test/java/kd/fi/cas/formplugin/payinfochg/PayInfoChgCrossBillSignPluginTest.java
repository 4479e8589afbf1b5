/*
 * Tests confirming payee-change bills (cas_paychgbill), both from the list and from a single
 * bill's form. Each change bill uses chgtype "recchg" and names its source by sourcetype and
 * sourceid. Confirm copies the new payee into the source bill, or into an agent-payment entry, and
 * writes a signature. During confirm it takes a MutexServiceHelper lock under "confirm" on the
 * change bill's id. After each step unlocked() checks that this lock has been released. The tests
 * also cover refusal for mixed source types, a lock already held by someone else, and a source
 * bill that does not exist.
 */
package kd.fi.cas.formplugin.payinfochg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.helper.MutexServiceHelper;

class PayInfoChgCrossBillSignPluginTest {
    private DynamicObject pay1;
    private DynamicObject pay2;

    @BeforeEach
    void start() {
        new HostFixture();
        pay1 = HostFixture.save("cas_paybill", "billno", "P1", "payeename", "Old");
        pay2 = HostFixture.save("cas_paybill", "billno", "P2", "payeename", "Old");
    }

    /**
     * The bank number "6222" + billno and bank name "Bank " + billno make each bill's signature
     * predictable, for example "C1|New1|6222C1|Bank C1".
     */
    private static DynamicObject change(String billno, String sourceType, Object sourceId, String name) {
        return HostFixture.save("cas_paychgbill", "billno", billno, "sourcetype", sourceType, "sourceid", sourceId, "chgtype", "recchg",
                "payeename", name, "payeebanknum", "6222" + billno, "payeebankname", "Bank " + billno);
    }

    private static void select(ListView list, DynamicObject... bills) {
        // Mapping bills to their positions among the shown rows keeps selections independent of
        // the list's row order.
        List<Object> shown = list.getBillList().getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        list.getBillList().selectRows(Arrays.stream(bills).mapToInt(b -> shown.indexOf(b.getPkValue())).toArray());
    }

    private static String payee(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_paybill").getString("payeename");
    }

    /** Whether nobody holds the confirm lock of the bill (the probe lock is let go again). */
    private static boolean unlocked(DynamicObject bill) {
        List<String> id = Collections.singletonList(String.valueOf(bill.getPkValue()));
        // batchRequest reports true for an id only when it could take the lock.
        Map<String, Boolean> got = MutexServiceHelper.batchRequest(id, "cas_paychgbill", "confirm");
        MutexServiceHelper.batchRelease(id, "cas_paychgbill", "confirm");
        return got.get(id.get(0));
    }

    @Test
    void confirmingFromTheListLocksSignsAndCarriesTheNewPayeeOver() {
        DynamicObject c1 = change("C1", "cas_paybill", pay1.getPkValue(), "New1");
        DynamicObject c2 = change("C2", "cas_paybill", pay2.getPkValue(), "New2");
        // Both of these changes use sourceid 1L.
        DynamicObject apply = change("C3", "cas_payapplybill", 1L, "Apply");
        DynamicObject agent = change("C4", "cas_agentpaybill", 1L, "Agent");
        DynamicObject c5 = change("C5", "cas_paybill", pay1.getPkValue(), "New5");
        ListView list = Host.openList("cas_paychgbill");
        list.itemClick("confirm");
        assertEquals("请选择要确认的数据。", list.getLastMessage());

        select(list, c1);
        list.itemClick("confirm");
        assertEquals("确认成功。", list.getLastMessage());
        assertEquals("New1", payee(pay1));
        DynamicObject signed = BusinessDataServiceHelper.loadSingle(c1.getPkValue(), "cas_paychgbill");
        assertEquals("C1|New1|6222C1|Bank C1", signed.getString("signature"));
        assertTrue(unlocked(c1));

        // Mixing a payment-bill source with an agent-payment source refuses the whole confirm.
        // pay2 keeps "Old", and neither change bill is left locked.
        select(list, c2, agent);
        list.itemClick("confirm");
        assertEquals("请选择相同源单类型的数据进行变更确认。", list.getLastMessage());
        assertEquals("Old", payee(pay2));
        assertTrue(unlocked(c2) && unlocked(agent));

        // A payment-apply change confirmed on its own succeeds.
        select(list, apply);
        list.itemClick("confirm");
        assertEquals("确认成功。", list.getLastMessage());

        // Taking c2's lock from the test stands for another user working on it, so confirming c2
        // changes nothing and reports it busy.
        List<String> held = Collections.singletonList(String.valueOf(c2.getPkValue()));
        MutexServiceHelper.batchRequest(held, "cas_paychgbill", "confirm");
        select(list, c2);
        list.itemClick("confirm");
        assertEquals("Old", payee(pay2));
        assertEquals("单据C2正在被其他用户操作，请稍后再试。", list.getLastMessage());
        // With c5 and c2 selected together, c5 is still confirmed while c2 is reported busy again.
        // That makes two such messages across both attempts; m[1] holds the message text.
        select(list, c5, c2);
        list.itemClick("confirm");
        assertEquals("New5", payee(pay1));
        assertEquals(2, list.getMessages().stream().filter(m -> m[1].equals("单据C2正在被其他用户操作，请稍后再试。")).count());
        // The test lock is released so it does not carry into other tests.
        MutexServiceHelper.batchRelease(held, "cas_paychgbill", "confirm");
    }

    @Test
    void confirmingOneBillFromItsFormChangesTheAgentPaymentEntryOrSaysWhatFailed() {
        DynamicObject agentBill = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
        agentBill.set("billno", "A1");
        agentBill.getDynamicObjectCollection("entry").addNew().set("payeename", "Old");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{agentBill});
        DynamicObject c4 = change("C4", "cas_agentpaybill", agentBill.getPkValue(), "Agent");
        // The change must name the agent bill's entry through sourceentryid, so it is saved a
        // second time with that id.
        c4.set("sourceentryid", agentBill.getDynamicObjectCollection("entry").get(0).getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{c4});

        FormView form = Host.openBill("cas_paychgbill", c4.getPkValue());
        form.invokeOperation("confirm");
        assertEquals("确认成功。", form.getLastMessage());
        DynamicObject entry = BusinessDataServiceHelper.loadSingle(agentBill.getPkValue(), "cas_agentpaybill").getDynamicObjectCollection("entry").get(0);
        assertEquals("Agent", entry.getString("payeename"));
        // The entry's payeeacctbank receives the change's payee bank number.
        assertEquals("6222C4", entry.getString("payeeacctbank"));
        assertTrue(unlocked(c4));

        // No payment bill has id 42, so confirm reports that the source is missing.
        DynamicObject orphan = change("C6", "cas_paybill", 42L, "Nobody");
        form = Host.openBill("cas_paychgbill", orphan.getPkValue());
        form.invokeOperation("confirm");
        assertEquals("变更单“C6”的源单不存在。", form.getLastMessage());
    }
}
