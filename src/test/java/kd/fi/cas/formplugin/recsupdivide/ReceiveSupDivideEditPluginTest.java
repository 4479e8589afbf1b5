/*
 * Drives the receipt bill form opened in one of two modes, contract split or organisation divide,
 * against one saved bill whose single row settles at the fixture organisation. Each split opens a
 * child dialog whose OK writes a new entry row carved from the selected row. The undo operations,
 * after a Yes answer, fold that row back. Every check reads the stored bill again through rows(),
 * so it tests what was saved rather than what the form shows. Selections and dialog inputs that
 * break the rules are expected to leave the stored rows unchanged.
 */
package kd.fi.cas.formplugin.recsupdivide;

import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class ReceiveSupDivideEditPluginTest {
    private HostFixture f;
    private DynamicObject bill;
    /**
     * Second organisation, used as the target of an organisation divide and as the settle org of
     * the row that should be refused.
     */
    private DynamicObject branch;

    @BeforeEach
    void start() {
        f = new HostFixture();
        branch = save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject cny = save("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2);
        // billstatus "C" is the status the bill is saved with before any split; the currency has
        // two decimal places.
        bill = save("cas_recbill", "billno", "R-1", "billstatus", "C", "org", f.org, "openorg", f.org, "currency", cny,
                "exchangerate", BigDecimal.ONE, "quotation", "0");
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_settleorg", f.org);
        // Name/value pairs for the one row: 1000 receivable, 990 actual plus a 10 fee, with all
        // 1000 unlocked and unsettled.
        Object[] amounts = {"e_receivableamt", 1000, "e_actamt", 990, "e_fee", 10, "e_unlockamt", 1000, "e_unsettledamt", 1000};
        for (int i = 0; i < amounts.length; i += 2) {
            // The value goes through toString, so each BigDecimal holds the exact integer with no
            // binary rounding.
            row.set((String) amounts[i], new BigDecimal(amounts[i + 1].toString()));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    private FormView open(String mode) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_recsupdivide");
        parameter.setPkId(bill.getPkValue());
        // The mode picks the operations the form opens for, "supplecontract" or "orgsdivide".
        parameter.setCustomParam("supcontractOrOrgsdivide", mode);
        return Host.openForm(parameter);
    }

    /** The saved rows, each as "org receivable/act/fee unlocked unsettled contract". */
    private String rows() {
        StringBuilder text = new StringBuilder();
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill").getDynamicObjectCollection("entry");
        for (DynamicObject r : rows) {
            text.append(r.getDynamicObject("e_settleorg").getString("number"));
            for (String amount : new String[]{"e_receivableamt", "e_actamt", "e_fee", "e_unlockamt", "e_unsettledamt"}) {
                // The separator before e_actamt and e_fee is "/" and before the others a space,
                // giving "o01 600/600/0 600 600"; stripTrailingZeros keeps 600.00 printing as 600.
                text.append(amount.equals("e_fee") ? "/" : amount.equals("e_actamt") ? "/" : " ").append(r.getBigDecimal(amount).stripTrailingZeros().toPlainString());
            }
            // The contract number is added only when it is non-empty, so rows without one end
            // straight after the amounts.
            text.append(r.getString("contractnumber").isEmpty() ? "" : " " + r.getString("contractnumber")).append(";");
        }
        return text.toString();
    }

    /**
     * Runs the operation and returns the form it opened last, the split dialog.
     */
    private static FormView child(FormView form, String operation) {
        form.invokeOperation(operation);
        return form.getShownForms().get(form.getShownForms().size() - 1);
    }

    @Test
    void contractSplitAndUndo() {
        FormView form = open("supplecontract");
        FormView contract = child(form, "supplecontract");
        contract.getModel().setValue("contractnumber", "HT-1");
        contract.getModel().setValue("receivableamt", new BigDecimal("400"));
        contract.getModel().setValue("fee", new BigDecimal("10"));
        contract.click("btnok");
        assertEquals("补充合同号操作成功。", form.getLastMessage());
        // Splitting 400 with a 10 fee gives a new row of 400 receivable and 390 actual (400 - 10);
        // the original keeps 1000-400=600, 990-390=600 and 10-10=0.
        assertEquals("o01 600/600/0 600 600;o01 400/390/10 400 400 HT-1;", rows());

        form.<EntryGrid>getControl("entry").selectRows(1);
        form.invokeOperation("cancelcontract");
        form.answerConfirm(MessageBoxResult.Yes);
        // Undoing the contract row adds its amounts back into row 0, restoring the original single
        // row.
        assertEquals("o01 1000/990/10 1000 1000;", rows());
    }

    @Test
    void contractUndoOfAPartlySettledRowKeepsItsLockWithinTheSettledPart() {
        FormView form = open("supplecontract");
        FormView contract = child(form, "supplecontract");
        contract.getModel().setValue("contractnumber", "HT-1");
        contract.getModel().setValue("receivableamt", new BigDecimal("400"));
        contract.click("btnok");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill");
        // Row 1 (the 400 contract row) is marked 100 settled and 300 unsettled, with 250 locked
        // and 150 unlocked.
        HostFixture.set(saved.getDynamicObjectCollection("entry").get(1), "e_settledamt", new BigDecimal("100"), "e_unsettledamt", new BigDecimal("300"),
                "e_lockamt", new BigDecimal("250"), "e_unlockamt", new BigDecimal("150"));
        SaveServiceHelper.save(new DynamicObject[]{saved});

        // The form is opened again so it loads the bill with those stored changes.
        form = open("supplecontract");
        form.<EntryGrid>getControl("entry").selectRows(1);
        form.invokeOperation("cancelcontract");
        form.answerConfirm(MessageBoxResult.Yes);
        // Only the 300 unsettled part returns: 600+300=900 receivable. Row 1 keeps its 100 settled
        // with 100 actual and no fee, and none unsettled or unlocked.
        assertEquals("o01 900/890/10 750 900;o01 100/100/0 0 0 HT-1;", rows());
        DynamicObjectCollection entry = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "cas_recbill").getDynamicObjectCollection("entry");
        // Of row 1's 250 lock, 100 stays, capped at its settled 100, and 150 moves to row 0, whose
        // unlocked rises from 600 to 750.
        HostFixture.assertAmount("150", entry.get(0).getBigDecimal("e_lockamt"));
        HostFixture.assertAmount("100", entry.get(1).getBigDecimal("e_lockamt"));
    }

    @Test
    void orgDivideAndUndo() {
        FormView form = open("orgsdivide");
        FormView divide = child(form, "orgsdivide");
        divide.getModel().setValue("settleorg", branch.getPkValue());
        divide.getModel().setValue("actamt", new BigDecimal("300"));
        divide.click("btnok");
        assertEquals("组织间清分操作成功。", form.getLastMessage());
        // Dividing 300 actual to o02 moves 300 of receivable, actual, unlocked and unsettled; the
        // fee stays on the o01 row (700/690/10).
        assertEquals("o01 700/690/10 700 700;o02 300/300/0 300 300;", rows());

        form.<EntryGrid>getControl("entry").selectRows(1);
        form.invokeOperation("cancelorgsdivide");
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("o01 1000/990/10 1000 1000;", rows());
    }

    @Test
    void splitsAndUndoingRefusedByTheirRules() {
        // Adds a second row already at the branch with contract HT-0, which makes it fail every
        // split and undo rule below.
        DynamicObject divided = bill.getDynamicObjectCollection("entry").addNew();
        divided.set("e_settleorg", branch);
        divided.set("contractnumber", "HT-0");
        divided.set("e_unlockamt", new BigDecimal("50"));
        divided.set("e_unsettledamt", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Snapshot of the stored rows; the final assertion checks that none of the refused
        // attempts changed them.
        String before = rows();
        FormView form = open("supplecontract");
        EntryGrid grid = form.getControl("entry");
        grid.selectRows(0, 1);
        form.invokeOperation("supplecontract");
        // Two rows are selected, and the operations want exactly one, so this message is shown.
        assertEquals("请先选中要操作的行。", form.getLastMessage());
        grid.selectRows(1);
        form.invokeOperation("supplecontract");
        assertEquals("分录行未结算金额>0且未锁定金额>0，且合同号、核心单据号、核心单据行号都为空,才能操作补充合同号。", form.getLastMessage());
        form.invokeOperation("orgsdivide");
        // Row 1 settles at the branch, not the bill's accounting organisation, so it cannot be
        // divided.
        assertEquals("所选分录行结算组织与收款单的核算组织一致才能进行此操作,请检查。", form.getLastMessage());
        form.invokeOperation("cancelcontract");
        form.answerConfirm(MessageBoxResult.Yes);
        assertEquals("数据错误。此数据不符合合同生成要求，无法进行撤销合同操作。", form.getLastMessage());
        grid.selectRows(0);
        form.invokeOperation("cancelorgsdivide");
        // Row 0 settles at the bill's own organisation, so there is no divide to undo.
        assertEquals("只有分录行结算组织不等于收款单的核算组织，才能撤销清分。", form.getLastMessage());

        // Row 0 is still selected and passes the rules, so this time the dialog opens.
        FormView contract = child(form, "supplecontract");
        contract.click("btnok");
        assertEquals("请录入合同号或核心单据号。", contract.getLastMessage());
        contract.getModel().setValue("contractnumber", "HT-1");
        contract.getModel().setValue("receivableamt", new BigDecimal("1001"));
        contract.click("btnok");
        // 1001 exceeds row 0's 1000 unlocked amount.
        assertEquals("收款金额须大于0，且不超过分录的未锁定金额。", contract.getLastMessage());
        FormView divide = child(form, "orgsdivide");
        divide.getModel().setValue("settleorg", f.org.getPkValue());
        divide.getModel().setValue("actamt", new BigDecimal("100"));
        divide.click("btnok");
        // Dividing to row 0's own settle organisation is refused.
        assertEquals("请选择与分录结算组织不同的清分组织。", divide.getLastMessage());
        divide.getModel().setValue("settleorg", branch.getPkValue());
        divide.getModel().setValue("actamt", new BigDecimal("1001"));
        divide.click("btnok");
        assertEquals("清分金额须大于0，合计不超过分录的未锁定金额，折扣和手续费不超过分录的折扣、手续费。", divide.getLastMessage());
        assertEquals(before, rows());
    }
}
