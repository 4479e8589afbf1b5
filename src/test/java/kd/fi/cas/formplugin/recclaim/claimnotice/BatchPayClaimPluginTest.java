package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
        FormView form = openBatchPayClaim(fx);
        EntryGrid grid = form.getControl("cas_claim");
        form.invokeOperation("payinfobatchedit");
        assertEquals("请选择要执行的数据。", form.getLastMessage());
        DynamicObject other = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        form.getModel().setValue("settleorg", other, 1);
        grid.selectRows(0, 1);
        form.invokeOperation("payinfobatchedit");
        assertEquals("勾选数据的结算组织不一致，不允许批量编辑，请检查。", form.getLastMessage());
        form.getModel().setValue("settleorg", fx.org, 1);

        form.invokeOperation("payinfobatchedit");
        FormView info = form.getShownForms().get(0);
        info.getModel().setValue("paytype", payType.getPkValue());
        info.getModel().setValue("recpayee", "Mrs Z");
        info.click("btnok");
        DynamicObjectCollection rows = form.getModel().getEntryEntity("cas_claim");
        for (DynamicObject row : rows) {
            assertEquals("Purchase payment", row.getString("paytypestr"));
            assertEquals("其他", row.getString("payeetypestr"));
            assertEquals("Mrs Z", row.getString("recviewpayee"));
        }

        form.click("btnok");
        DynamicObjectCollection saved = QueryServiceHelper.query("cas_claimbill", "recpayee,payeetype,paytype,payentity.e_paymenttype",
                new QFilter[0], "claimno");
        assertEquals(2, saved.size());
        for (DynamicObject bill : saved) {
            assertEquals("Mrs Z", bill.getString("recpayee"));
            assertEquals("other", bill.getString("payeetype"));
            assertEquals(payType.getPkValue(), bill.get("payentity.e_paymenttype"));
        }
    }
}
