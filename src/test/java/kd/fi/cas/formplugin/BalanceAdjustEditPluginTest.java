/*
 * Checks the balance adjustment table built from bank reconciliation data. Before each test, start
 * saves a checked currency, a reconciliation start period and finished initialisation for the org,
 * plus one checked and one unchecked journal and statement row. The first test opens the table
 * from the check list and takes it through save and submit. The second opens it directly from
 * parameters and shows how refresh, other tables of the same account and deleted source rows
 * affect it. stored reads the persisted status and amounts by id, so assertions see the database
 * rather than the form.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.HostFixture.assertAmount;
import static kd.fi.cas.formplugin.HostFixture.d;
import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BalanceAdjustEditPluginTest {
    private ReconFixture f;
    private DynamicObject j2;
    private DynamicObject s2;

    @BeforeEach
    void start() {
        f = new ReconFixture();
        f.check(f.cny);
        save("cas_rec_edc", "org", f.org, "recperiod", f.period);
        save("cas_rec_init", "org", f.org, "initperiod", f.period, "isfinishinit", true);
        f.journal("J1", "2024-01-05", "1000", "0", true);
        // J2 is the unchecked journal row and ends up on the table's bank side.
        j2 = f.journal("J2", "2024-01-20", "0", "300", false);
        f.statement("S1", "2024-01-05", "0", "1000", true);
        // S2 is the unchecked statement row and ends up on the table's enterprise side.
        s2 = f.statement("S2", "2024-01-22", "200", "0", false);
    }

    private static DynamicObject stored(Object id) {
        return QueryServiceHelper.queryOne("cas_balanceadjust", "billstatus,adjustjournalamt,bankpayedamt", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void buildsTheTableFromUncheckedRowsThenSavesAndSubmitsIt() {
        ListView list = ReconFixture.checkList();
        list.getBillList().selectRows(0);
        list.itemClick("viewadjust");
        FormView form = list.getShownForms().get(0);
        assertEquals("cas_balanceadjust", form.getEntityId());
        // The journal rows net to 1000 - 300 = 700; less the unchecked 200 of S2 gives 500. The
        // statement rows net to 800; less the unchecked 300 of J2 also gives 500, so both adjusted
        // sides agree.
        assertAmount("700", form.getModel().getValue("journalbalamt"));
        assertAmount("200", form.getModel().getValue("bankpayedamt"));
        assertAmount("500", form.getModel().getValue("adjustjournalamt"));
        assertAmount("800", form.getModel().getValue("statmntbalamt"));
        assertAmount("300", form.getModel().getValue("entprpayedamt"));
        assertAmount("500", form.getModel().getValue("adjuststatementamt"));
        // The enterprise entry lists the unchecked statement row and the bank entry lists the
        // unchecked journal row.
        assertEquals(1, form.getModel().getEntryRowCount("enter_entry"));
        assertEquals(s2.getPkValue(), form.getModel().getValue("billid", 0));
        assertEquals(1, form.getModel().getEntryRowCount("bank_entry"));
        assertEquals(j2.getPkValue(), form.getModel().getValue("bankbillid", 0));

        form.itemClick("bar_save");
        Object id = form.getModel().getValue("id");
        assertEquals("A", stored(id).getString("billstatus"));
        assertAmount("500", stored(id).get("adjustjournalamt"));
        // Once saved, the save button is hidden, leaving submit to move status from A to B.
        assertFalse(form.isVisible("bar_save"));
        form.itemClick("bar_submit");
        assertEquals("B", stored(id).getString("billstatus"));
    }

    private FormView preview() {
        // Opens the table without the list, passing org, account, currency and the end of the
        // month as end date.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_balanceadjust");
        parameter.setCustomParam("org", f.org.getPkValue());
        parameter.setCustomParam("accountbank", f.account.getPkValue());
        parameter.setCustomParam("currency", f.cny.getPkValue());
        parameter.setCustomParam("enddate", "2024-01-31 23:59:59");
        return Host.openForm(parameter);
    }

    @Test
    void refreshAndReopeningRebuildTheRowsWhileOtherTablesGateTheSave() {
        FormView form = preview();
        s2.set("ischeck", true);
        SaveServiceHelper.save(new DynamicObject[]{s2});
        form.itemClick("bar_refresh");
        assertEquals(0, form.getModel().getEntryRowCount("enter_entry"));
        // With S2 checked, refresh drops its row and nothing is left to deduct, so the adjusted
        // journal amount is the full 700.
        assertAmount("700", form.getModel().getValue("adjustjournalamt"));

        DynamicObject other = save("cas_balanceadjust", "org", f.org, "bankaccount", f.account, "currency", f.cny,
                "bizdate", d("2024-02-05"), "billstatus", "A");
        form.itemClick("bar_save");
        // A table of the same account dated after the end date blocks the save.
        assertEquals("生成失败。系统中已存在2024-01-31之后的余额调节表，如需继续，请将2024-01-31之后的余额调节表删除后再进行操作。", form.getLastMessage());
        other.set("bizdate", d("2024-01-31 09:00:00"));
        other.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{other});
        form.itemClick("bar_submit");
        // A submitted table of the same day blocks submit.
        assertEquals("生成失败，系统中当日余额调节表已提交。", form.getLastMessage());
        other.set("bizdate", d("2024-01-15"));
        other.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{other});
        form.itemClick("bar_save");
        // An earlier saved table is replaced only after the user confirms.
        assertEquals("是否继续操作？此次操作将覆盖2024-01-15的余额调节表。", form.getLastMessage());
        form.answerConfirm(MessageBoxResult.Yes);
        Object id = form.getModel().getValue("id");
        assertEquals("A", stored(id).getString("billstatus"));

        s2.set("ischeck", false);
        SaveServiceHelper.save(new DynamicObject[]{s2});
        // Reopening a saved table rebuilds its rows from the current check state, so unchecking S2
        // brings back the 200.
        assertAmount("200", Host.openBill("cas_balanceadjust", id).getModel().getValue("bankpayedamt"));
        other.set("billstatus", "B");
        DynamicObject row = other.getDynamicObjectCollection("bank_entry").addNew();
        row.set("banksourcetype", "cas_bankjournal");
        row.set("bankbillid", j2.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{other});
        DeleteServiceHelper.delete("cas_bankjournal", new QFilter[]{new QFilter("id", "=", j2.getPkValue())});
        // A bank row whose journal has been deleted shows an error text when the table is opened.
        assertEquals("该数据已被删除", Host.openBill("cas_balanceadjust", other.getPkValue()).getModel().getValue("bank_errmessage", 0));
    }
}
