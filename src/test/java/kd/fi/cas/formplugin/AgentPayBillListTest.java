/*
 * Drives the agent payment bill list in the test host. Each test saves bills with agentBill, opens
 * the list, selects rows by bill number and clicks toolbar items. It then checks the prompts, the
 * operations the list ran and the variables those operations carried. The list's record of run
 * operations grows with every click until a test clears it, so ops and ran cover every operation
 * since the last clear. answer acts as the user closing a child form with a result, which is how
 * the list's callbacks receive dialog input.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.HostFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AgentPayBillListTest {
    /**
     * A new HostFixture is built before each test; its org is the one whose cs1046 and cs1050
     * parameters the pay test switches on.
     */
    private HostFixture fixture;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
    }

    /** Saves an audited agent payment bill of the fixture's org: head values, then one array of values per entry row. */
    static DynamicObject agentBill(String billno, Object[] head, Object[]... rows) {
        // Status C and the current request org are set first, so a head array can override either
        // one: D2 passes status B and X1 passes another org.
        DynamicObject bill = HostFixture.set(BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill"), "billno", billno,
                "billstatus", "C", "org", BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bos_org"));
        // Each rows array adds one entry row with its key/value pairs; an empty of() still adds a
        // row with no values, which the submit test uses to check that empty entries are dropped.
        for (Object[] row : rows) {
            HostFixture.set(bill.getDynamicObjectCollection("entry").addNew(), row);
        }
        // Head values are applied last, so they win over the defaults above; the returned bill
        // gives tests its pk value.
        return HostFixture.update(bill, head);
    }

    /**
     * Varargs helper so head and row values read as inline key/value lists.
     */
    static Object[] of(Object... values) {
        return values;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Even indexes are keys and odd ones values; a repeated key keeps the later value, and an
        // odd count fails with ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String ops(FormView view) {
        // Joins the operate keys in run order with commas, giving an empty string once the record
        // is cleared and nothing has run since.
        return view.getOperationsRun().stream().map(FormOperate::getOperateKey).collect(Collectors.joining(","));
    }

    /** The variable of the last run of the operation; null when it did not run. */
    static String ran(FormView view, String key, String variable) {
        String value = null;
        // Later matches overwrite earlier ones, so the result reflects the most recent run of that
        // operation.
        for (FormOperate op : view.getOperationsRun()) {
            if (op.getOperateKey().equals(key)) {
                // String.valueOf turns a run without the variable into the text "null", so only an
                // operation that never ran yields a real null.
                value = String.valueOf(op.getOption().getVariableValue(variable));
            }
        }
        return value;
    }

    static void answer(FormView form, Object data) {
        // The data is returned before close so that the parent's close callback receives it.
        form.returnDataToParent(data);
        form.close();
    }

    @Test
    void blanksEncryptedAmountsAndShowsOtherOrgsWhenTracking() {
        agentBill("E1", of("isencryption", true), of("e_refundamt", BigDecimal.ONE, "entrymatchamount", BigDecimal.ONE, "entryunmatchamount", BigDecimal.ONE));
        agentBill("P1", of(), of("e_refundamt", BigDecimal.ONE, "entrymatchamount", BigDecimal.ONE, "entryunmatchamount", BigDecimal.ONE));
        DynamicObject other = HostFixture.save("bos_org", "number", "o02");
        agentBill("X1", of("org", other));

        ListView list = Host.openList("cas_agentpaybill");
        DynamicObjectCollection rows = list.getBillList().getRows();
        // X1 belongs to another org and is left out, so only E1 and P1 are listed.
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            boolean encrypted = "E1".equals(row.getString("billno"));
            for (String amount : new String[]{"entry.e_refundamt", "entry.entrymatchamount", "entry.entryunmatchamount"}) {
                // stripTrailingZeros makes the check independent of stored scale, e.g. 1.00
                // becomes 1; all three entry amounts of the encrypted E1 must come back null.
                assertEquals(encrypted ? null : BigDecimal.ONE, row.get(amount) == null ? null : row.getBigDecimal(amount).stripTrailingZeros());
            }
        }

        ListShowParameter tracking = new ListShowParameter();
        tracking.setFormId("cas_agentpaybill");
        tracking.setCustomParam("isTrack", true);
        // The isTrack custom parameter lifts the org restriction, so X1 is listed as well, giving
        // 3 rows.
        assertEquals(3, ((ListView) Host.openForm(tracking)).getBillList().getRows().size());
    }

    @Test
    void payAsksForTheDifferentCurrencyTermsOrThePayDateFirst() {
        DynamicObject currency = HostFixture.save("bd_currency", "number", "USD");
        DynamicObject account = HostFixture.save("bd_accountbanks", "number", "ACC1");
        agentBill("A1", of());
        agentBill("D1", of("isdiffcur", true, "payamount", new BigDecimal("100"), "dpamt", new BigDecimal("90"),
                "agreedquotation", "0", "dpcurrency", currency, "payeracctbank", account));
        agentBill("D2", of("isdiffcur", true, "billstatus", "B"));
        ListView list = Host.openList("cas_agentpaybill");
        list.itemClick("pay");
        // With no rows selected, nothing runs and the list asks for a selection.
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        select(list, "A1");
        list.itemClick("pay");
        // A plain audited bill pays at once, and the list refreshes afterwards.
        assertEquals("pay,refresh", ops(list));

        // With cs1046 on, bills in a different currency need confirmation, so they may not be
        // mixed into a batch with A1.
        HostFixture.parameter(fixture.org, "cs1046", "1");
        select(list, "A1", "D1");
        list.itemClick("pay");
        assertEquals("存在异币种需要确认付款的单据，不能批量确认付款。", list.getLastMessage());
        select(list, "D2");
        list.itemClick("pay");
        // D2's head overrides the status to B, so it is refused as not audited.
        assertEquals("代发单“D2”不是已审核状态，不能付款。", list.getLastMessage());
        select(list, "D1");
        list.itemClick("pay");
        // D1 alone opens the different-currency dialog, seeded with D1's dpcurrency and its dpamt
        // of 90 as the pay amount.
        FormView diffPay = list.getShownForms().get(0);
        assertEquals("cas_agentpaybill_diffpay", diffPay.getFormShowParameter().getFormId());
        assertEquals(currency.getPkValue(), diffPay.getFormShowParameter().getCustomParam("dpcurrency"));
        assertEquals(0, new BigDecimal("90").compareTo(diffPay.getFormShowParameter().getCustomParam("payamt")));
        // Opening the dialog runs nothing, so the record still holds only the earlier pay,refresh.
        assertEquals("pay,refresh", ops(list));
        // The dialog's answer runs pay with the returned amount and agreed rate as operation
        // variables.
        answer(diffPay, map("agreedrate", "0.8", "dpamt", "80", "fee", "1", "agreedquotation", "0"));
        assertEquals("80", ran(list, "pay", "dpamt"));
        assertEquals("0.8", ran(list, "pay", "agreedrate"));

        // Turning on cs1050 adds a pay date dialog, opened with isList set because it is called
        // from the list.
        HostFixture.parameter(fixture.org, "cs1050", "1");
        select(list, "A1");
        list.itemClick("pay");
        FormView payDate = list.getShownForms().get(1);
        assertEquals(Boolean.TRUE, payDate.getFormShowParameter().getCustomParam("isList"));
        // The deprecated Date constructor counts years from 1900 and months from zero, so these
        // arguments give the day formatted in the next assertion.
        answer(payDate, map("paydate", new Date(124, 4, 6)));
        assertEquals("2024-05-06 00:00:00.000", ran(list, "pay", "paydateByHand"));

        select(list, "A1", "D1");
        list.itemClick("pay");
        assertEquals("存在异币种需要确认付款的单据，不能批量确认付款。", list.getLastMessage());
        // The mixed selection is still refused before any dialog opens, so the shown form count
        // stays at 2.
        assertEquals(2, list.getShownForms().size());
        select(list, "D1");
        list.itemClick("pay");
        // With both parameters on, D1 gets the pay date dialog first (index 2) and the currency
        // dialog after it (index 3).
        answer(list.getShownForms().get(2), map("paydate", new Date(124, 4, 7)));
        answer(list.getShownForms().get(3), map("agreedrate", "0.8", "dpamt", "80", "fee", "1", "agreedquotation", "0"));
        assertEquals("2024-05-07 00:00:00.000", ran(list, "pay", "paydateByHand"));
    }

    @Test
    void cancelPayVoidRefundAndRetryAreCheckedAndConfirmed() {
        DynamicObject a1 = agentBill("A1", of());
        agentBill("V1", of("isvoucher", true));
        agentBill("V2", of("isvoucher", true));
        agentBill("R1", of("sourcebilltype", "er_dailyreimbursebill"), of("sourcebillid", 77L));
        ListView list = Host.openList("cas_agentpaybill");
        select(list, "A1");
        list.itemClick("tblcanclepay");
        // A1 has no voucher, so cancelling payment runs without a prompt.
        assertEquals("cancelpay,refresh", ops(list));
        select(list, "V1");
        list.itemClick("tblcanclepay");
        // A bill with a voucher gets a confirmation that names it; answering No at the next line
        // runs nothing.
        assertTrue(list.getLastMessage().startsWith("(V1)单据已经生成凭证"));
        assertTrue(list.getLastMessage().endsWith("，是否继续取消付款？"));
        list.answerConfirm(MessageBoxResult.No);
        select(list, "V1", "V2");
        list.itemClick("tblcanclepay");
        // With several voucher bills, the prompt gives their count rather than their numbers.
        assertEquals("存在2个已生成凭证的单据，是否继续取消付款？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        // Only A1's cancel and the confirmed V1 and V2 cancel ran; the declined V1 attempt left
        // nothing.
        assertEquals("cancelpay,refresh,cancelpay,refresh", ops(list));

        list.getOperationsRun().clear();
        for (String key : new String[]{"invalid", "chargeback", "repay"}) {
            select(list, "A1", "V1");
            list.itemClick(key);
        }
        assertEquals("", ops(list));
        // Each of the three actions refuses a two-row selection with the same single-bill message
        // and runs nothing.
        assertEquals(3, list.getMessages().stream().filter(m -> m[1].contains("仅支持对单张单据处理")).count());

        select(list, "A1");
        list.itemClick("invalid");
        assertEquals("作废选中记录后，将无法恢复。是否继续？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        // Confirming void passes cancellation=yes to the invalid operation.
        assertEquals("yes", ran(list, "invalid", "cancellation"));

        select(list, "A1");
        list.itemClick("chargeback");
        FormView reason = list.getShownForms().get(0);
        assertEquals("cas_chargeback", reason.getFormShowParameter().getFormId());
        // The reason dialog's billid is returned unchanged, so chargebackwrite carries A1's pk and
        // the typed reason.
        answer(reason, map("billid", reason.getFormShowParameter().getCustomParam("billid"), "reason", "wrong account"));
        assertEquals("wrong account", ran(list, "chargebackwrite", "reason"));
        assertEquals(String.valueOf(a1.getPkValue()), ran(list, "chargebackwrite", "billid"));

        select(list, "R1", "A1");
        list.itemClick("repay");
        // Repay refuses two rows, so nothing is cached under R1's source bill id 77.
        assertNull(AppCache.get("fi.cas.app.cache").get("cas_agentpaybill_repay_77", String.class));
        select(list, "R1");
        list.itemClick("repay");
        // Repaying R1 alone marks its source bill id in the app cache with "true".
        assertEquals("true", AppCache.get("fi.cas.app.cache").get("cas_agentpaybill_repay_77", String.class));
        // The record was cleared before the single-bill checks, so it holds only those four
        // operations.
        assertEquals("invalid,chargeback,chargebackwrite,repay", ops(list));
    }

    @Test
    void submitDropsEmptyEntriesAndBankCommitIsSignedOnBeiBillsOnly() {
        // S1 uses the bei channel and has one valued entry and one empty entry.
        DynamicObject plain = agentBill("S1", of("paymentchannel", "bei"), of("e_amount", BigDecimal.TEN), of());
        // S2's second entry has only an empty encrypted amount, so it counts as empty as well.
        DynamicObject encrypted = agentBill("S2", of("isencryption", true), of("e_encryptamount", "NQ=="), of("e_encryptamount", ""));
        agentBill("H1", of("sourcebilltype", "hsas_agencypaybill"));
        ListView list = Host.openList("cas_agentpaybill");
        list.itemClick("tblbeforesubmit");
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        select(list, "S1", "S2");
        list.itemClick("tblbeforesubmit");
        // The toolbar item runs beforesubmit and then submit once for the selection.
        assertEquals("beforesubmit,submit", ops(list));
        for (DynamicObject bill : new DynamicObject[]{plain, encrypted}) {
            DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_agentpaybill");
            assertEquals("B", saved.getString("billstatus"));
            // Both bills reach status B with the empty entry removed, leaving one row each.
            assertEquals(1, saved.getDynamicObjectCollection("entry").size());
        }

        list.getOperationsRun().clear();
        select(list, "S2");
        list.itemClick("commitbe");
        assertEquals("单据S2的支付渠道不是银企互联，不能提交银企。", list.getLastMessage());
        select(list, "S1");
        list.itemClick("commitbe");
        // The commit signature joins the entity id and the bill number with a newline.
        assertEquals("cas_agentpaybill\nS1", ran(list, "commitbe", "signature"));

        select(list, "H1");
        list.itemClick("trackup");
        // Tracking up is refused for bills whose source is the salary agency pay bill, so only the
        // earlier commitbe appears in the record.
        assertEquals("源单为薪资代发单，不允许联查。", list.getLastMessage());
        assertEquals("commitbe", ops(list));

        list.itemClick("salary");
        assertEquals(1, list.getShownForms().size());
        // The salary item needs no selection and opens a single form with billtype set to salary.
        assertEquals("salary", list.getShownForms().get(0).getFormShowParameter().getCustomParam("billtype"));
    }
}
