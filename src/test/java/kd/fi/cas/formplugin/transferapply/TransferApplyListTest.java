/*
 * Covers the transfer application list as a plain list and as opened with restricting parameters,
 * then the push operation's check. The first test shows the plain list newest first without the
 * branch's and the other organisation's bills. Passing authOrgIds, billstatus C and paidstatus 0
 * leaves only the audited, valid, unpaid bills of those two organisations. That list hides the new
 * and check buttons but can still push. The second test shows that push is refused when any
 * selected bill is unaudited or marked invalid.
 */
package kd.fi.cas.formplugin.transferapply;

import static kd.fi.cas.formplugin.HostFixture.billnos;
import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;

class TransferApplyListTest {

    /** The control centre opens the list of the bills to handle: every org it passes, newest first, no buttons to change them. */
    @Test
    void controlCentreOpensTheRestrictedList() {
        HostFixture f = new HostFixture();
        DynamicObject branch = save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject other = save("bos_org", "number", "o03", "name", "Other");
        save("cas_transferapply", "billno", "T-1", "applyorg", f.org, "billstatus", "C", "paidstatus", "0");
        save("cas_transferapply", "billno", "T-2", "applyorg", branch, "billstatus", "C", "paidstatus", "0");
        save("cas_transferapply", "billno", "T-3", "applyorg", f.org, "billstatus", "C", "paidstatus", "0", "invalidflag", true);
        save("cas_transferapply", "billno", "T-4", "applyorg", f.org, "billstatus", "A", "paidstatus", "0");
        save("cas_transferapply", "billno", "T-5", "applyorg", f.org, "billstatus", "C", "paidstatus", "1");
        save("cas_transferapply", "billno", "T-6", "applyorg", other, "billstatus", "C", "paidstatus", "0");

        // The plain list shows only the fixture organisation's bills, whatever their status,
        // newest first.
        assertEquals(Arrays.asList("T-5", "T-4", "T-3", "T-1"), billnos(Host.openList("cas_transferapply")));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cas_transferapply");
        parameter.setCustomParam("authOrgIds", Arrays.asList(f.org.getPkValue(), branch.getPkValue()));
        parameter.setCustomParam("billstatus", "C");
        parameter.setCustomParam("paidstatus", "0");
        ListView list = (ListView) Host.openForm(parameter);
        // T-3 is dropped for invalidflag even though no parameter names it; T-4 and T-5 fail the
        // status filters, and T-6 is outside authOrgIds.
        assertEquals(Arrays.asList("T-2", "T-1"), billnos(list));
        assertFalse(list.isVisible("tblnew"));
        assertFalse(list.isVisible("tblcheck"));

        list.getBillList().selectRows(0, 1);
        list.invokeOperation("push");
        assertEquals("push", list.getOperationsRun().get(0).getOperateKey());
    }

    @Test
    void pushRefusedUnlessEveryBillIsAuditedAndValid() {
        HostFixture f = new HostFixture();
        save("cas_transferapply", "billno", "T-1", "applyorg", f.org, "billstatus", "C");
        save("cas_transferapply", "billno", "T-2", "applyorg", f.org, "billstatus", "B");
        save("cas_transferapply", "billno", "T-3", "applyorg", f.org, "billstatus", "C", "invalidflag", true);
        ListView list = Host.openList("cas_transferapply");
        assertTrue(list.isVisible("tblnew"));
        // Newest first, the rows are T-3, T-2 and T-1, so each pair mixes T-1 with one bad bill
        // and each push is refused.
        for (int[] rows : new int[][]{{1, 2}, {0, 2}}) {
            list.getBillList().selectRows(rows);
            list.invokeOperation("push");
            assertEquals("只有已审核，且未标识作废的才能下推付款。", list.getLastMessage());
        }
        // The refusal happens before any operation runs.
        assertTrue(list.getOperationsRun().isEmpty());
    }
}
