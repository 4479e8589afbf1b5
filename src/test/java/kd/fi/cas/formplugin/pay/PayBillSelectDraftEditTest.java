/*
 * Tests drive the dialog that picks bank drafts for a payment bill through the test host. start()
 * builds one matching case and several near misses: the bill PB-1 of 1000, drafts that fit it, and
 * drafts that differ in one point each. The tests open the dialog with the bill id as a custom
 * parameter and fill "draftbill", either through the F7 picker or directly. Each then invokes
 * "confirmop" and checks either the totals and the returned map, or the message that refuses the
 * confirm. PayFixture saves its currencies and organisation when it is constructed, so fx must
 * exist before any bill or draft is saved.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PayBillSelectDraftEditTest {
    private PayFixture fx;
    private DynamicObject bill;
    private DynamicObject otherType;
    private DynamicObject rec;
    private DynamicObject pay1;
    private DynamicObject pay2;

    @BeforeEach
    void start() {
        fx = new PayFixture();
        // The draft type BD is tied to this settlement type of kind "6" and has billtype "6". The
        // type CD has billtype "5" and no settlement type, so it serves as the mismatching type.
        DynamicObject bankDraft = PayFixture.settleType("JSFS06", "6");
        DynamicObject type = HostFixture.save("cdm_draftbilltype", "number", "BD", "settlementtype", bankDraft, "billtype", "6");
        otherType = HostFixture.save("cdm_draftbilltype", "number", "CD", "billtype", "5");
        bill = payBill("PB-1", "1000", bankDraft);
        // R-1 and R-0 are both endorsed receivable drafts of 1000. Only R-1 gets a trade bill
        // entry below, and the picker lists R-1 but not R-0.
        rec = draft("R-1", true, "1000", fx.cny, type);
        draft("R-0", true, "1000", fx.cny, type);
        DynamicObject trade = HostFixture.save("cdm_drafttradebill", "billno", "TR-1", "company", fx.org, "payeetypetext", "bd_supplier",
                "beendorsortext", "Supplier A", "tradetype", "endorse", "billstatus", "C");
        // The trade bill's entry points at R-1. The entry is added after the first save, so the
        // trade bill is saved again at the end of start().
        trade.getDynamicObjectCollection("entrys").addNew().set("draftbill", rec);
        // P-1 and P-2 (600 + 400) are the payable drafts that fit. P-3 differs in currency, P-4 in
        // draft type, P-7 exceeds the bill's 1000, and P-5 is already held by PB-9. None of these
        // four appears in the picker.
        pay1 = draft("P-1", false, "600", fx.cny, type);
        pay2 = draft("P-2", false, "400", fx.cny, type);
        draft("P-3", false, "400", fx.usd, type);
        draft("P-4", false, "400", fx.cny, otherType);
        draft("P-7", false, "1200", fx.cny, type); // above the pay total
        DynamicObject other = payBill("PB-9", "400", bankDraft);
        // Attaching P-5 to PB-9 marks it as used by another payment bill.
        other.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", draft("P-5", false, "400", fx.cny, type));
        // Both bills got new entry rows after they were first saved, so this save persists those
        // rows.
        SaveServiceHelper.save(new DynamicObject[]{trade, other});
    }

    /**
     * Every bill pays payee 42 of type bd_supplier, which is the receiver the drafts carry.
     * settleType may be null, as it is for PB-8 and PB-2.
     */
    private DynamicObject payBill(String number, String amount, DynamicObject settleType) {
        return HostFixture.save("cas_paybill", "billno", number, "org", fx.org, "currency", fx.cny, "actpayamt", new BigDecimal(amount),
                "settletype", settleType, "payeetype", "bd_supplier", "payee", 42L, "payeename", "Supplier A");
    }

    /** A receivable draft endorsed over, or a payable draft registered to the payee 42. */
    private DynamicObject draft(String number, boolean receivable, String amount, DynamicObject currency, DynamicObject type) {
        // The receivable flag switches the rptype, status, transfer flag and source together, so
        // one helper serves both kinds of draft.
        return HostFixture.save("cdm_draftbillf7", "draftbillno", number, "rptype", receivable ? "receivebill" : "paybill",
                "company", fx.org, "availableamount", new BigDecimal(amount), "currency", currency, "draftbilltype", type,
                "billstatus", "C", "draftbillstatus", receivable ? "endorsed" : "registered", "istransfer", receivable,
                "source", receivable ? "cas" : "cdm", "payeetype", "bd_supplier", "receiver", 42L);
    }

    /**
     * payBillId is either a single primary key or a JSONArray of keys; the array puts the dialog
     * in batch mode.
     */
    private static FormView dialog(Object payBillId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_paybill_selectdraft");
        parameter.setCustomParam("payBillId", payBillId);
        return Host.openForm(parameter);
    }

    /**
     * intValue drops any fraction, which is harmless here because every amount is whole.
     */
    private static int amount(IDataModel model, String field) {
        return ((BigDecimal) model.getValue(field)).intValue();
    }

    @Test
    void pickedDraftsAreTotalledCheckedAndReturnedToTheBill() {
        FormView dialog = dialog(bill.getPkValue());
        IDataModel model = dialog.getModel();
        // caspayamounttotal starts as the bill's actpayamt of 1000.
        assertEquals(1000, amount(model, "caspayamounttotal"));
        ListView picker = (ListView) dialog.openF7("draftbill", -1);
        assertEquals(Arrays.asList("R-1", "P-1", "P-2"),
                Arrays.asList(picker.getBillList().getRows().stream().map(r -> r.getString("draftbillno")).toArray()));
        // Rows 1 and 2 are P-1 and P-2: 600 + 400 = 1000 payable, 0 receivable, 1000 in all. The
        // total equals the pay total, so the later confirm is accepted.
        picker.getBillList().selectRows(1, 2);
        picker.returnSelection();
        assertEquals(Arrays.asList(1000, 0, 1000), Arrays.asList(amount(model, "totalpaydraftamount"),
                amount(model, "totalrecdraftamount"), amount(model, "totaldraftamount")));

        dialog.invokeOperation("confirmop");
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(bill.getPkValue(), returned.get("paybillid"));
        // The draft ids come back in the order they were picked.
        assertEquals(Arrays.asList(pay1.getPkValue(), pay2.getPkValue()), returned.get("draftBillIdList"));
    }

    @Test
    void confirmIsRefusedForAWrongTotalMixedTypesUsedDraftsOrSeveralDraftsForABatch() {
        FormView dialog = dialog(bill.getPkValue());
        // P-1 alone totals 600, not 1000, so confirm is refused and the dialog stays open.
        dialog.getModel().setValue("draftbill", new Object[]{pay1});
        dialog.invokeOperation("confirmop");
        assertEquals("票据“票面合计金额”必须与付款处理合计金额相等。", dialog.getLastMessage());
        assertFalse(dialog.isClosed());

        // P-1 + P-6 = 600 + 400 = 1000 matches the total, so the refusal can only come from the
        // mixed draft types.
        dialog.getModel().setValue("draftbill", new Object[]{pay1, draft("P-6", false, "400", fx.cny, otherType)});
        dialog.invokeOperation("confirmop");
        assertEquals("选择的结算号票据类型不一致，请重新选择。", dialog.getLastMessage());

        // Once PB-8 holds R-1, R-1 alone (1000, one type) passes the total and type checks but is
        // refused as already linked.
        DynamicObject taken = payBill("PB-8", "1000", null);
        taken.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", rec);
        SaveServiceHelper.save(new DynamicObject[]{taken});
        dialog.getModel().setValue("draftbill", new Object[]{rec});
        dialog.invokeOperation("confirmop");
        assertEquals("所选票据“[R-1]”已关联了付款单。", dialog.getLastMessage());

        // The batch dialog gets both bills' ids. Two drafts are refused there whatever their
        // total.
        FormView batch = dialog(JSONArray.parseArray("[" + bill.getPkValue() + "," + payBill("PB-2", "0", null).getPkValue() + "]"));
        batch.getModel().setValue("draftbill", new Object[]{pay1, pay2});
        batch.invokeOperation("confirmop");
        assertEquals("付款单批量付款选票不支持多选票据。", batch.getLastMessage());
        assertFalse(batch.isClosed());
    }
}
