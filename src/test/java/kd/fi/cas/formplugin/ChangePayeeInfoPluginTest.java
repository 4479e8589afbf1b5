/*
 * Checks the payee-change actions on agent pay bills. An upstream reimbursement bill is linked to
 * the agent bill, the list action opens a chooser, and a mode is picked: A opens a change bill, B
 * notifies the creator of an upstream bill, C notifies a chosen user. Modes B and C save a
 * cas_paychgbill holding the source bill, the handler and the change type. The list can then track
 * down that saved change bill.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.AgentPayBillListTest.agentBill;
import static kd.fi.cas.formplugin.AgentPayBillListTest.answer;
import static kd.fi.cas.formplugin.AgentPayBillListTest.map;
import static kd.fi.cas.formplugin.AgentPayBillListTest.of;
import static kd.fi.cas.formplugin.HostFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

class ChangePayeeInfoPluginTest {
    private HostFixture fixture;
    private DynamicObject other;
    private ListView list;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        other = HostFixture.save("bos_user", "number", "u02", "name", "Clerk");
    }

    private DynamicObject upstream(String billno, DynamicObject creator, DynamicObject target) {
        DynamicObject bill = HostFixture.save("er_dailyreimbursebill", "billno", billno, "creator", creator);
        // The tracker link is what makes the reimbursement bill count as upstream of the agent
        // bill.
        BFTrackerServiceHelper.saveLink("er_dailyreimbursebill", (Long) bill.getPkValue(), "cas_agentpaybill", (Long) target.getPkValue());
        return bill;
    }

    /** Opens the list, selects the bill and changes its payee: the form that chooses whom to notify. */
    private FormView changePayee(String billno) {
        list = Host.openList("cas_agentpaybill");
        select(list, billno);
        list.itemClick("recpushchg");
        // The chooser is taken as the latest form shown by the list.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static DynamicObject savedChange() {
        // Reads one change bill with no filter, so each test saves only one.
        return QueryServiceHelper.queryOne("cas_paychgbill", "id,sourceid,chgtype,changecause,handler", new QFilter[0]);
    }

    @Test
    void notifiesTheCreatorOfAnUpstreamBillOfSomeoneElse() {
        DynamicObject bill = agentBill("C1", of(), of());
        upstream("U1", other, bill);
        // A bill created by the signed-in user is not offered for notification, leaving only U1.
        upstream("U2", fixture.user, bill);
        FormView choice = changePayee("C1");
        assertEquals("cas_changemodeselection", choice.getFormShowParameter().getFormId());

        choice.getModel().setValue("btngroup", "B");
        DynamicObjectCollection rows = choice.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("U1", rows.get(0).getString("billno"));
        assertEquals("Daily reimbursement", rows.get(0).getString("billname"));
        choice.click("comfirm");
        // The person to notify is checked first, and the change cause after it.
        assertEquals("请选择一人进行通知。", choice.getLastMessage());
        ((EntryGrid) choice.getControl("entryentity")).selectRows(0);
        choice.click("comfirm");
        assertEquals("变更原因不能为空。", choice.getLastMessage());
        choice.getModel().setValue("changecause", "new account");
        choice.click("comfirm");

        assertTrue(choice.isClosed());
        DynamicObject change = savedChange();
        assertEquals(bill.getPkValue(), change.getLong("sourceid"));
        assertEquals(other.getPkValue(), change.getLong("handler"));
        assertEquals("recchg", change.getString("chgtype"));
        assertEquals("new account", change.getString("changecause"));
        // Confirming closes the chooser, saves a change bill of type recchg with the other user as
        // handler, and reports whom it notified.
        assertEquals("已通知Clerk进行变更。", list.getLastMessage());

        select(list, "C1");
        list.itemClick("trackdownchgbill");
        ListView changes = (ListView) list.getShownForms().get(1);
        assertEquals(change.getLong("id"), changes.getBillList().getRows().get(0).getLong("id"));
    }

    @Test
    void chosenEntriesNarrowTheUpstreamBillsAndAreHandedOn() {
        // With three entries the action first opens an entry chooser, not the mode selection that
        // the two-entry bill opened.
        DynamicObject bill = agentBill("M1", of(), of(), of());
        DynamicObject kept = upstream("U1", other, bill);
        upstream("U3", other, bill);
        FormView chooser = changePayee("M1");
        assertEquals("cas_chooseagententry", chooser.getFormShowParameter().getFormId());
        assertEquals(bill.getPkValue(), chooser.getFormShowParameter().getCustomParam("chooseBillId"));
        Object entryId = bill.getDynamicObjectCollection("entry").get(1).getPkValue();
        // Returns the chosen entry and its source bill, as the entry chooser would. Only U1, not
        // U3, is then offered.
        answer(chooser, map("selectEntryRows", Collections.singleton(entryId), "selectEntrySourceId", Collections.singleton(kept.getPkValue())));

        FormView choice = list.getShownForms().get(1);
        choice.getModel().setValue("btngroup", "B");
        DynamicObjectCollection rows = choice.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        assertEquals("U1", rows.get(0).getString("billno"));

        choice.getModel().setValue("btngroup", "A");
        choice.click("comfirm");
        FormView changeBill = list.getShownForms().get(2);
        assertEquals("cas_paychgbill_recchg", changeBill.getFormShowParameter().getFormId());
        // The chosen entry ids are passed on to the change bill form.
        assertEquals(Collections.singletonList(entryId), changeBill.getFormShowParameter().getCustomParam("selectEntryRows"));

        select(list, "M1");
        list.itemClick("paypushchg");
        choice = list.getShownForms().get(3);
        // Mode C takes the handler from the user field. Because the action was paypushchg, the
        // change type is paychg.
        choice.getModel().setValue("btngroup", "C");
        choice.getModel().setValue("userfield", fixture.user.getPkValue());
        choice.getModel().setValue("changecause", "fee");
        choice.click("comfirm");
        assertEquals("paychg", savedChange().getString("chgtype"));
        assertEquals(fixture.user.getPkValue(), savedChange().getLong("handler"));
    }
}
