/*
 * Checks batch editing of pay info across selected rows of the batch payment claim form, then the
 * claim bills saved from the grid. openBatchPayClaim opens the form on two fresh payment notices
 * and is shared with the dialog test. The test adds a third notice in another currency with a
 * saved claim whose payee is typed text, so saving must update that bill while leaving its payee
 * alone.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class BatchPayClaimPluginTest {

    /** The batch payment claim of two payment notices. */
    static FormView openBatchPayClaim(HostFixture fx) {
        return BatchClaimPluginTest.open("cas_batchpayclaim", BatchClaimPluginTest.notices(fx, "pay"));
    }

    @Test
    void payInfoOfTheSelectedRowsIsEditedAtOnceAndSaved() {
        HostFixture fx = new HostFixture();
        DynamicObject payType = HostFixture.save("cas_paymentbilltype", "number", "F01", "name", "Purchase payment");
        List<Object> notices = BatchClaimPluginTest.notices(fx, "pay");
        // Notice N3 has its own currency HKD and opposite unit Cygnus.
        DynamicObject third = HostFixture.save("cas_claimcenterbill", "billno", "N3", "org", fx.org, "currency", HostFixture.save("bd_currency", "number", "HKD"),
                "businesstype", "pay", "claimstatus", "1", "payamount", BigDecimal.TEN, "unclaimamount", BigDecimal.TEN, "oppunit", "Cygnus");
        notices.add(third.getPkValue());
        // the third notice has a saved claim of the user whose payee is typed by hand
        DynamicObject claim = HostFixture.set(BusinessDataServiceHelper.newDynamicObject("cas_claimbill"), "billno", "C3", "claimno", "N3",
                "billstatus", "A", "claimtype", "0", "creator", fx.user, "createtime", new Date(), "org", fx.org, "currency", third.get("currency"),
                "payamount", BigDecimal.TEN, "payeetype", "other", "recpayee", "Cygnus");
        claim.getDynamicObjectCollection("payentity").addNew().set("e_payactamt", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[]{claim});
        FormView form = BatchClaimPluginTest.open("cas_batchpayclaim", notices);
        EntryGrid grid = form.getControl("cas_claim");
        // With no rows selected the operation only prompts.
        form.invokeOperation("payinfobatchedit");
        assertEquals("请选择要执行的数据。", form.getLastMessage());
        DynamicObject other = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        form.getModel().setValue("settleorg", other, 2);
        // Rows 1 and 2 with different settlement orgs are refused; row 2's org is set back so the
        // next call opens the dialog.
        grid.selectRows(1, 2);
        form.invokeOperation("payinfobatchedit");
        assertEquals("勾选数据的结算组织不一致，不允许批量编辑，请检查。", form.getLastMessage());
        form.getModel().setValue("settleorg", fx.org, 2);

        form.invokeOperation("payinfobatchedit");
        FormView info = form.getShownForms().get(0);
        info.getModel().setValue("paytype", payType.getPkValue());
        info.getModel().setValue("recpayee", "Mrs Z");
        info.click("btnok");
        DynamicObjectCollection rows = form.getModel().getEntryEntity("cas_claim");
        // Row 0 was not selected and keeps the payee Cygnus from the saved claim.
        assertEquals("Cygnus", rows.get(0).getString("recviewpayee"));
        for (DynamicObject row : rows.subList(1, 3)) {
            assertEquals("Purchase payment", row.getString("paytypestr"));
            assertEquals("其他", row.getString("payeetypestr"));
            assertEquals("Mrs Z", row.getString("recviewpayee"));
        }

        form.click("btnok");
        // Bills sorted by claimno: N1, N2, then N3.
        DynamicObjectCollection saved = QueryServiceHelper.query("cas_claimbill", "recpayee,payeetype,recbasepayee,paytype,payentity.e_paymenttype",
                new QFilter[0], "claimno");
        assertEquals(3, saved.size());
        // N3's bill keeps its typed payee and has no base-data payee id (0).
        assertEquals("Cygnus", saved.get(2).getString("recpayee"));
        assertEquals(0L, saved.get(2).getLong("recbasepayee"));
        for (DynamicObject bill : saved.subList(0, 2)) {
            assertEquals("Mrs Z", bill.getString("recpayee"));
            assertEquals("other", bill.getString("payeetype"));
            // The chosen payment type lands on each edited bill's pay entry.
            assertEquals(payType.getPkValue(), bill.get("payentity.e_paymenttype"));
        }
    }
}
