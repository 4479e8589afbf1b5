/*
 * Checks the receipt operations of transfer applications, which collect the transaction details
 * linked to the payment bills named in the entries. start saves PB-1 linked to TD-1 and TD-3, PB-2
 * linked to TD-2, and PB-3 with no details. bill saves an application with one entry row per
 * number. When details are found, the receipt operations show a cas_multitag form whose detailIds
 * lists their ids. Otherwise they show one of two messages.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class TransferApplyReceiptTest {
    private static final String ENTRY = "cas_transferapply_entry";
    /**
     * Shown when no entry in scope carries a payment bill number.
     */
    private static final String NO_RECEIPT_NUMBER = "下游付款单未关联电子回单。";
    /**
     * Shown when numbers exist but no bill has them or no detail is linked.
     */
    private static final String NO_RECEIPT = "暂无关联的电子回单。";
    private HostFixture fixture;
    /**
     * Ids of TD-1, TD-2 and TD-3, used to build the expected detailIds text.
     */
    private long detail1;
    private long detail2;
    private long detail3;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        DynamicObject pb1 = HostFixture.save("cas_paybill", "billno", "PB-1", "org", fixture.org);
        DynamicObject pb2 = HostFixture.save("cas_paybill", "billno", "PB-2", "org", fixture.org);
        HostFixture.save("cas_paybill", "billno", "PB-3", "org", fixture.org);
        detail1 = link(pb1, "TD-1");
        detail2 = link(pb2, "TD-2");
        detail3 = link(pb1, "TD-3");
    }

    private static long link(DynamicObject payBill, String detailNo) {
        DynamicObject detail = HostFixture.save("bei_transdetail", "billno", detailNo);
        // Records the payment bill as the source and the detail as the target of a link, which the
        // receipt operations follow.
        BFTrackerServiceHelper.saveLink("cas_paybill", (Long) payBill.getPkValue(), "bei_transdetail", (Long) detail.getPkValue());
        return (Long) detail.getPkValue();
    }

    private static FormView bill(String... payBillNos) {
        FormView form = Host.openForm("cas_transferapply");
        IDataModel model = form.getModel();
        for (String no : payBillNos) {
            // An empty number leaves that row without a payment bill.
            model.setValue("e_paybillno", no, model.createNewEntryRow(ENTRY));
        }
        form.invokeOperation("save");
        return form;
    }

    private static String detailIds(FormView form) {
        // Exactly one form must be shown before its detailIds is read.
        assertEquals(1, form.getShownForms().size());
        FormView shown = form.getShownForms().get(0);
        assertEquals("cas_multitag", shown.getEntityId());
        return shown.getFormShowParameter().getCustomParam("detailIds");
    }

    @Test
    void formReceiptShowsTheDetailsOfEveryNumberedPaymentBill() {
        FormView form = bill("PB-2", "", "PB-1");
        form.invokeOperation("receipt");
        // The blank row is skipped; PB-1's two details come before PB-2's even though PB-2 is
        // entered first.
        assertEquals("[" + detail1 + "," + detail3 + "," + detail2 + "]", detailIds(form));
    }

    @Test
    void formReceiptWithNoNumberOrNoBillOrNoDetailGivesTheMessage() {
        FormView blank = bill("", "");
        blank.invokeOperation("receipt");
        assertEquals(NO_RECEIPT_NUMBER, blank.getLastMessage());
        assertTrue(blank.getShownForms().isEmpty());

        // PB-9 is never saved, so the number finds no bill.
        FormView unknown = bill("PB-9");
        unknown.invokeOperation("receipt");
        assertEquals(NO_RECEIPT, unknown.getLastMessage());

        FormView noDetail = bill("PB-3");
        noDetail.invokeOperation("receipt");
        assertEquals(NO_RECEIPT, noDetail.getLastMessage());
        assertTrue(noDetail.getShownForms().isEmpty());
    }

    @Test
    void entryReceiptUsesOnlyTheFocusedRow() {
        FormView form = bill("PB-1", "PB-2", "");
        // Row 1 holds PB-2, so only TD-2 is sent.
        form.getModel().setEntryCurrentRowIndex(ENTRY, 1);
        form.invokeOperation("receiptentry");
        assertEquals("[" + detail2 + "]", detailIds(form));

        // Row 2 is blank, so the entry receipt gives the no-number message even though other rows
        // are numbered.
        form.getModel().setEntryCurrentRowIndex(ENTRY, 2);
        form.invokeOperation("receiptentry");
        assertEquals(NO_RECEIPT_NUMBER, form.getLastMessage());
    }

    @Test
    void listReceiptGathersTheNumbersOfAllSelectedBills() {
        bill("PB-1");
        bill("PB-2", "");
        bill("");
        ListView list = Host.openList("cas_transferapply");
        // newest first
        list.getBillList().selectRows(1, 2);
        list.invokeOperation("receipt");
        assertEquals("[" + detail1 + "," + detail3 + "," + detail2 + "]", detailIds(list));

        // The blank bill alone has no number.
        list.getBillList().selectRows(0);
        list.invokeOperation("receipt");
        assertEquals(NO_RECEIPT_NUMBER, list.getLastMessage());
    }
}
