/*
 * Opens a repayment expense bill and, from it, a lookup list of receipt bills with
 * UpDrawCasBillList attached as a custom plug-in. The five receipts each differ in at most one way
 * from the bill's company, customer and payer account, and one of them is already referenced in
 * the repayment's receipt entry. Only R1 matches on every point and is not referenced, so it is
 * the only row shown. Double-clicking that row opens a form whose parameters turn row merging off.
 */
package kd.fi.cas.formplugin.er.list.plugin;

import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;

class UpDrawCasBillListTest {

    /** The expense bill draws receipt bills: its list shows only those of its company, payer and account not yet held. */
    @Test
    void drawListShowsTheReceiptsTheExpenseBillMayTake() {
        HostFixture f = new HostFixture();
        DynamicObject other = save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject c1 = save("bd_customer", "number", "C1", "name", "C1");
        DynamicObject c2 = save("bd_customer", "number", "C2", "name", "C2");
        // R1 matches the repayment on org, customer and account A1. R2 is held by the repayment,
        // R3 belongs to another org, R4 to customer C2 and R5 to account A2.
        save("cas_recbill", "billno", "R1", "org", f.org, "payer", c1.getPkValue(), "payeracctbanknum", "A1");
        DynamicObject held = save("cas_recbill", "billno", "R2", "org", f.org, "payer", c1.getPkValue(), "payeracctbanknum", "A1");
        save("cas_recbill", "billno", "R3", "org", other, "payer", c1.getPkValue(), "payeracctbanknum", "A1");
        save("cas_recbill", "billno", "R4", "org", f.org, "payer", c2.getPkValue(), "payeracctbanknum", "A1");
        save("cas_recbill", "billno", "R5", "org", f.org, "payer", c1.getPkValue(), "payeracctbanknum", "A2");
        DynamicObject repay = save("er_repaymentbill", "billno", "RP-1", "company", f.org, "payertype", "bd_customer",
                "customer", c1, "payeraccount", "A1");
        // Putting R2's id in the repayment's receipt entry is what makes it held, although it
        // otherwise matches like R1.
        repay.getDynamicObjectCollection("recentry").addNew().set("recbillid", held.getPkValue());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{repay});

        FormView bill = Host.openBill("er_repaymentbill", repay.getPkValue());
        ListShowParameter draw = new ListShowParameter();
        // The lookup list form is opened in look-up mode over receipt bills, the way a draw dialog
        // shows them.
        draw.setFormId("bos_listf7");
        draw.setBillFormId("cas_recbill");
        draw.setLookUp(true);
        draw.addCustPlugin(UpDrawCasBillList.class.getName());
        bill.showForm(draw);
        ListView list = (ListView) bill.getShownForms().get(0);
        assertEquals(java.util.Arrays.asList("R1"), HostFixture.billnos(list));

        list.getBillList().doubleClickRow(0);
        // The double click opens a form from the lookup list; its custom parameter ismergerows
        // must be exactly Boolean.FALSE.
        assertEquals(Boolean.FALSE, list.getShownForms().get(0).getFormShowParameter().getCustomParam("ismergerows"));
    }
}
