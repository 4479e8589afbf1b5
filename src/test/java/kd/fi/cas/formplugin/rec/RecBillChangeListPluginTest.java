/*
 * Drives the tblrecchg button of the cas_recbill list through Host and checks which bills may
 * start a change. Bills are saved with a status plus extra fields. change selects one row by bill
 * number, clicks the button and reports any new message. run lists the operations the list has
 * executed, so a test can see whether recinfochg started. One test covers the confirmation path;
 * the other covers each refusal, including a held data lock and the cs113 parameter.
 */
package kd.fi.cas.formplugin.rec;

import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RecBillChangeListPluginTest {
    /**
     * Every bill is saved under f.org.
     */
    private HostFixture f;

    @BeforeEach
    void start() {
        f = new HostFixture();
    }

    private DynamicObject bill(String no, String status, Object... values) {
        // The bill is saved first with the fixed fields, and then the extra key-value pairs are
        // applied through update.
        return HostFixture.update(save("cas_recbill", "billno", no, "org", f.org, "billstatus", status), values);
    }

    /** Clicks the change button with the bill selected; returns the tip shown (null when none). */
    private static String change(ListView list, String billNo) {
        // Each row whose billno matches is passed to selectRows; with unique bill numbers that is
        // one row.
        for (int i = 0; i < list.getBillList().getRows().size(); i++) {
            if (billNo.equals(list.getBillList().getRows().get(i).getString("billno"))) {
                list.getBillList().selectRows(i);
            }
        }
        // Counting messages before the click means an unchanged count stands for no tip. A
        // repeated, identical tip still counts as new because the count grows.
        int shown = list.getMessages().size();
        list.itemClick("tblrecchg");
        return list.getMessages().size() == shown ? null : list.getLastMessage();
    }

    private static List<String> run(ListView list) {
        List<String> keys = new ArrayList<>();
        for (FormOperate op : list.getOperationsRun()) {
            keys.add(op.getOperateKey());
        }
        return keys;
    }

    @Test
    void changeStartsAfterItsChecks() {
        bill("R-1", "C");
        bill("R-2", "C", "sourcebilltype", "cas_claimcenterbill");
        ListView list = Host.openList("cas_recbill");
        // R-1 has no source bill type, so the click shows no tip and runs recinfochg straight
        // away.
        assertEquals(null, change(list, "R-1"));
        assertEquals(1, run(list).size());
        assertEquals("recinfochg", run(list).get(0));

        // A bill sourced from cas_claimcenterbill asks first, and no operation is added until the
        // question is answered. Yes then starts the change, making the count 2.
        assertTrue(change(list, "R-2").startsWith("本单通过收款认领生成"));
        assertEquals(1, run(list).size());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, run(list).size());
    }

    @Test
    void changeRefusedByItsRules() {
        DynamicObject locked = bill("R-1", "C");
        // Each of R-2 to R-7 breaks a single rule: a withholding tax amount, hotaccount set,
        // status B, a source of ar_finarbill, status D with a settled entry, or a receiving type
        // with biztype 108.
        bill("R-2", "C", "holdpaytax", new BigDecimal("3"));
        bill("R-3", "C", "hotaccount", "1");
        bill("R-4", "B");
        bill("R-5", "C", "sourcebilltype", "ar_finarbill");
        DynamicObject matched = bill("R-6", "D");
        bill("R-7", "C", "receivingtype", save("cas_receivingbilltype", "number", "T", "name", "T", "biztype", "108"));
        // R-6 gets an entry row with a settled amount of 5 and is saved again, so the list sees it
        // as settled.
        matched.getDynamicObjectCollection("entry").addNew().set("e_settledamt", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[]{matched});
        ListView list = Host.openList("cas_recbill");

        // Selecting several rows, and then none, each gets its own tip before any per-bill rule is
        // checked.
        list.getBillList().selectAllRows();
        list.itemClick("tblrecchg");
        assertEquals("请选择单条数据进行变更", list.getLastMessage());
        list.getBillList().clearSelection();
        list.itemClick("tblrecchg");
        assertEquals("请选择要执行的数据。", list.getLastMessage());
        String id = String.valueOf(locked.getPkValue());
        // Holding a pay lock on R-1's id makes the change refuse it. The finally block releases
        // the lock so it cannot block later clicks.
        DataMutex.create().require("cas_recbill", id, "pay", 0);
        try {
            assertEquals("还在分布式事务中，不能操作。", change(list, "R-1"));
        } finally {
            DataMutex.create().release("cas_recbill", id, "pay");
        }
        assertTrue(change(list, "R-2").startsWith("含有代扣代缴"));
        assertTrue(change(list, "R-3").contains("红冲"));
        // R-4 (status B) and R-5 (sourced from ar_finarbill) get the same status tip.
        assertTrue(change(list, "R-4").startsWith("单据状态为"));
        assertTrue(change(list, "R-5").startsWith("单据状态为"));
        assertTrue(change(list, "R-7").contains("结算中心收款"));
        assertTrue(change(list, "R-6").startsWith("本单已完成匹配或结算"));
        // R-6's tip is a question; answering No closes it without starting the change.
        list.answerConfirm(MessageBoxResult.No);

        // hot change (cs113 = 1): only received bills, none matched
        HostFixture.parameter(f.org, "cs113", "1");
        // With the parameter set, R-1 is refused at the condition check, and R-6 gets a failure
        // tip.
        assertTrue(change(list, "R-1").startsWith("所选单据不满足变更条件"));
        assertTrue(change(list, "R-6").startsWith("变更失败"));
        // No click in this test started an operation.
        assertTrue(run(list).isEmpty());
    }
}
