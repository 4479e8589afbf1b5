/*
 * Drives the difference match dialog opened from the smart match page, using bills and details
 * built by MatchData. The page query lists both sides, selected rows are sent to the dialog, and
 * the dialog shows them with a totals row. On OK the dialog checks the entered match amounts and
 * is expected to reject three bad inputs, leaving stored values unchanged. The last OK posts the
 * match, closes the dialog and refreshes the page lists.
 */
package kd.fi.cas.formplugin.smartmatch;

import static java.util.Arrays.asList;
import static kd.fi.cas.formplugin.smartmatch.MatchData.rows;
import static kd.fi.cas.formplugin.smartmatch.MatchData.select;
import static kd.fi.cas.formplugin.smartmatch.MatchData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormView;

class DifferMatchPluginTest {

    private static String amount(IDataModel model, String field, int row) {
        // The cast assumes the field holds a BigDecimal; stripTrailingZeros keeps 100.00 printing
        // as 100.
        return ((BigDecimal) model.getValue(field, row)).stripTrailingZeros().toPlainString();
    }

    @Test
    void theDialogTotalsChecksAndPostsTheAmountsThenReturnsToThePage() {
        MatchData d = new MatchData();
        d.payBill("P1", "100", "unmatchamountrec", new BigDecimal("100"));
        d.payBill("P2", "30");
        d.detail("D1", "100", "0");
        d.detail("D2", "0", "30");
        FormView page = d.open();
        page.click("btn_query");
        select(page, "list_cas_paybill", "P1", "P2");
        select(page, "list_bei_transdetail_cas", "D1", "D2");
        page.itemClick("differmatch");
        FormView dialog = page.getShownForms().get(0);
        IDataModel m = dialog.getModel();
        // Row 2 is the totals row after the two selected details: credits 100 (D1) and debits 30
        // (D2).
        assertEquals("合计 100 30", m.getValue("billno", 2) + " " + amount(m, "creditamount", 2) + " " + amount(m, "debitamount", 2));
        assertEquals("P1 100 100", m.getValue("bizbillno", 0) + " " + amount(m, "unmatchrecamount", 0) + " " + amount(m, "unmatchpayamount", 0));
        assertFalse(dialog.isEnabled("unmatchrecamount", 0));

        m.setValue("matchcreditamount", new BigDecimal("50"), 0);
        dialog.click("btnok");
        // Detail credits minus debits is 100-30=70; a 50 credit on the P1 row gives a bill side
        // that does not equal 70.
        assertEquals("匹配失败。不满足交易明细收款金额合计-付款金额合计=业务单据未匹配收款金额合计-未匹配付款金额合计。", dialog.getLastMessage());
        m.setValue("matchdebitamount", new BigDecimal("70"), 0);
        m.setValue("matchcreditamount", new BigDecimal("140"), 0);
        dialog.click("btnok");
        // A credit and a debit on the same row are refused before the amount checks.
        assertEquals("匹配失败。同一行中本次参与匹配收款金额与本次参与匹配付款金额不允许同时有值。", dialog.getLastMessage());
        m.setValue("matchdebitamount", BigDecimal.ZERO, 0);
        m.setValue("matchcreditamount", new BigDecimal("70"), 0);
        dialog.click("btnok");
        // 70 balances the totals but does not equal P1's unmatched 100.
        assertEquals("匹配失败。本次参与匹配收款金额必须等于未匹配收款金额。", dialog.getLastMessage());
        // The failed attempts did not change P1's stored unmatched amount.
        assertEquals("100", stored("cas_paybill", "P1", "unmatchamountrec"));

        m.setValue("matchcreditamount", new BigDecimal("100"), 0);
        // 100 on P1 and 30 on P2 give 100-30=70 on both sides; the totals row's debit shows the
        // 30.
        m.setValue("matchdebitamount", new BigDecimal("30"), 1);
        assertEquals("30", amount(m, "matchdebitamount", 2));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("手工匹配（差额匹配）成功。", page.getLastMessage());
        // After posting, P1 has nothing unmatched; its match flag is expected to be "2" and P2's
        // to be "1".
        assertEquals("0 2", stored("cas_paybill", "P1", "unmatchamountrec") + " " + stored("cas_paybill", "P1", "matchflag"));
        assertEquals("1", stored("cas_paybill", "P2", "matchflag"));
        assertEquals("differmatch", stored("bei_transdetail", "D1", "receredway"));
        // The refreshed page still lists P1, while both matched details drop out of their list.
        assertEquals(asList("P1"), rows(page, "list_cas_paybill"));
        assertEquals(Collections.emptyList(), rows(page, "list_bei_transdetail_cas"));
    }
}
