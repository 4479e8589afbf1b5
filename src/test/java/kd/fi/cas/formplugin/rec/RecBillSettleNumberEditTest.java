/*
 * Tests how the cas_recbill form handles settlement numbers when the settlement type is a draft
 * kind. It covers the draftbill multi-select field, its F7 picker, the cas_draftinfo entry rebuilt
 * from the chosen drafts, and the settletnumber text that joins their numbers. start saves CNY,
 * two settlement types and two cdm parameters. draft saves receivable drafts with a chosen
 * deliverer, status and amounts. newBill and savedBill give a new or stored bill for the payer
 * named "Payer Co". Assertions read the picker rows and the draft entry back as short strings.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RecBillSettleNumberEditTest {
    private HostFixture fixture;
    private DynamicObject cny;
    /**
     * bankDraft is the draft settlement type that every draft bill type points at.
     */
    private DynamicObject bankDraft;
    /**
     * transfer is a second settlement type, used to switch the bill away from drafts.
     */
    private DynamicObject transfer;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        bankDraft = HostFixture.save("bd_settlementtype", "number", "JS05", "name", "银行承兑汇票", "settlementtype", "6");
        transfer = HostFixture.save("bd_settlementtype", "number", "JS04", "name", "电汇", "settlementtype", "4");
        HostFixture.save("cdm_draftbilltype", "number", "BT1", "name", "银承", "settlementtype", bankDraft);
        // These are cdm parameters for fixture.org. The allowed-status list names registered and
        // collected, the two statuses the pickers here show.
        param("isdraft", "true");
        param("noticeclaimallowstatus", "registered,,collected");
    }

    private void param(String key, String value) {
        HostFixture.save("bos_appparameter", "app", "cdm", "org", fixture.org, "paramkey", key, "paramvalue", value);
    }

    private DynamicObject draft(String no, String deliverer, String status, int amount, int available, Object... more) {
        // Each draft gets its own draft bill type, numbered T plus the draft number and linked to
        // bankDraft. amount and availableamount are set separately, so a partly used draft can be
        // built.
        List<Object> values = new ArrayList<>(Arrays.asList("draftbillno", no, "company", fixture.org, "currency", cny,
                "delivername", deliverer, "draftbillstatus", status, "source", "cdm", "rptype", "receivebill", "isendorsepay", false,
                "billstatus", "C", "amount", new BigDecimal(amount), "availableamount", new BigDecimal(available),
                "draftbilltype", HostFixture.save("cdm_draftbilltype", "number", "T" + no, "settlementtype", bankDraft)));
        // Extra field pairs from more are appended after the fixed ones.
        values.addAll(Arrays.asList(more));
        return HostFixture.save("cdm_receivablebill", values.toArray());
    }

    private FormView newBill() {
        FormView bill = Host.openForm("cas_recbill");
        // payername matches the delivername "Payer Co" used by most drafts, which decides which
        // drafts are offered.
        bill.getModel().setValue("org", fixture.org.getPkValue());
        bill.getModel().setValue("currency", cny.getPkValue());
        bill.getModel().setValue("payername", "Payer Co");
        return bill;
    }

    private static List<String> draftNos(ListView picker) {
        List<String> nos = new ArrayList<>();
        for (DynamicObject row : picker.getBillList().getRows()) {
            nos.add(row.getString("draftbillno"));
        }
        return nos;
    }

    /** Each cas_draftinfo row as "draft number, amount, currency, source type, index". */
    private static List<String> draftRows(FormView bill) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : bill.getModel().getEntryEntity("cas_draftinfo")) {
            // Each row is reduced to its draft number, integer amount, currency number, source
            // type and source index.
            rows.add(row.getDynamicObject("draftbillinfo").getString("draftbillno") + " " + row.getBigDecimal("transamount").intValue() + " "
                    + row.getDynamicObject("recbillcurrency").getString("number") + " " + row.getString("srcbilltype") + " " + row.getInt("srcbillindex"));
        }
        return rows;
    }

    @Test
    void pickingDraftsRebuildsTheDraftRowsAndJoinsTheirNumbers() {
        draft("A1", "Payer Co", "registered", 1000, 1000);
        draft("B2", "Payer Co", "collected", 500, 500);
        FormView bill = newBill();
        // Before a settlement type is chosen the plain settletnumber field shows. Choosing
        // bankDraft swaps it for draftbill.
        assertTrue(bill.isVisible("settletnumber"));
        bill.getModel().setValue("settletype", bankDraft.getPkValue());
        assertTrue(bill.isVisible("draftbill"));
        assertFalse(bill.isVisible("settletnumber"));

        // Row -1 opens the picker for the header field. Both Payer Co drafts, one registered and
        // one collected, are listed.
        ListView picker = (ListView) bill.openF7("draftbill", -1);
        assertEquals(Arrays.asList("A1", "B2"), draftNos(picker));
        picker.getBillList().selectRows(0, 1);
        picker.returnSelection();

        // The chosen numbers are joined with ';', and each draft gets an entry row with its full
        // amount and source cas_recbill 1.
        assertEquals("A1;B2", bill.getModel().getValue("settletnumber"));
        assertEquals("addnew", bill.getModel().getValue("selectdraftflag"));
        assertEquals(Arrays.asList("A1 1000 CNY cas_recbill 1", "B2 500 CNY cas_recbill 1"), draftRows(bill));
    }

    @Test
    void theDraftPickerListsOnlyFreeWholeDraftsOfThePayerAndKeepsTheBillsOwn() {
        DynamicObject a1 = draft("A1", "Payer Co", "registered", 1000, 1000);
        // Each draft below fails one listing rule: P1 is partly used (600 of 1000), C1 has a claim
        // notice, O1 is from another deliverer, S1 is endorsed, E1 has isendorsepay set, and U2 is
        // held by bill R-2.
        draft("P1", "Payer Co", "registered", 1000, 600);
        draft("C1", "Payer Co", "registered", 1000, 1000, "claimnoticebillno", "CN-1");
        draft("O1", "Other Co", "registered", 1000, 1000);
        draft("S1", "Payer Co", "endorsed", 1000, 1000);
        draft("E1", "Payer Co", "registered", 1000, 1000, "isendorsepay", true);
        DynamicObject used = draft("U1", "Payer Co", "registered", 1000, 1000);
        DynamicObject other = draft("U2", "Payer Co", "registered", 1000, 1000);
        savedBill("R-2", other, 1000);

        // R-1 is stored already holding U1 at 300.
        FormView bill = Host.openBill("cas_recbill", savedBill("R-1", used, 300).getPkValue());
        // Setting the field directly keeps U1's saved 300 and adds A1 at its full 1000.
        bill.getModel().setValue("draftbill", new Object[]{used.getPkValue(), a1.getPkValue()});
        assertEquals("U1;A1", bill.getModel().getValue("settletnumber"));
        assertEquals(Arrays.asList("U1 300 CNY cas_recbill 1", "A1 1000 CNY cas_recbill 1"), draftRows(bill));
        ListView picker = (ListView) bill.openF7("draftbill", -1);
        // U1 is still offered because it belongs to the bill being edited, while U2, held by R-2,
        // is not.
        assertEquals(Arrays.asList("A1", "U1"), draftNos(picker));
        // The picker is opened with custom parameter source set to rec.
        assertEquals("rec", picker.getFormShowParameter().getCustomParam("source"));
    }

    private DynamicObject savedBill(String billno, DynamicObject draft, int amount) {
        // The bill is built and saved outside the form, so no form logic fills it. A null draft
        // gives a bill with no draft rows.
        DynamicObject bill = HostFixture.set(BusinessDataServiceHelper.newDynamicObject("cas_recbill"), "billno", billno, "org", fixture.org,
                "currency", cny, "payername", "Payer Co", "settletype", bankDraft);
        if (draft != null) {
            // draftbill holds its chosen drafts as rows whose fbasedataid is the draft.
            bill.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", draft);
            DynamicObject row = bill.getDynamicObjectCollection("cas_draftinfo").addNew();
            row.set("draftbillinfo", draft);
            row.set("transamount", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void theOrgFlagAndSettlementKindDecideWhichFieldShowsAndChangesClearTheDrafts() {
        DynamicObject a1 = draft("A1", "Payer Co", "registered", 1000, 1000);
        FormView bill = newBill();
        // Clicking settletnumber before choosing a settlement type only shows a tip.
        bill.click("settletnumber");
        assertEquals("请先选择结算方式。", bill.getLastMessage());

        bill.getModel().setValue("settletype", bankDraft.getPkValue());
        bill.getModel().setValue("draftbill", new Object[]{a1.getPkValue()});
        // Clearing draftbill empties settletnumber and removes every cas_draftinfo row.
        bill.getModel().setValue("draftbill", null);
        assertNull(bill.getModel().getValue("settletnumber"));
        assertEquals(0, bill.getModel().getEntryRowCount("cas_draftinfo"));

        bill.getModel().setValue("draftbill", new Object[]{a1.getPkValue()});
        bill.getModel().setValue("sourcebilltype", "lc_present");
        // With source lc_present, switching to transfer keeps "A1" in settletnumber and shows the
        // text field again in place of draftbill.
        bill.getModel().setValue("settletype", transfer.getPkValue());
        assertEquals("A1", bill.getModel().getValue("settletnumber"));
        assertTrue(bill.isVisible("settletnumber"));
        assertFalse(bill.isVisible("draftbill"));

        bill.getModel().setValue("sourcebilltype", "ar_finarbill");
        // With source ar_finarbill, switching to another settlement type clears both the number
        // and the chosen drafts, and leaves the text field visible.
        bill.getModel().setValue("settletype", HostFixture.save("bd_settlementtype", "number", "JS01", "settlementtype", "1").getPkValue());
        assertNull(bill.getModel().getValue("settletnumber"));
        assertEquals(0, ((DynamicObjectCollection) bill.getModel().getValue("draftbill")).size());
        assertTrue(bill.isVisible("settletnumber"));
    }
}
