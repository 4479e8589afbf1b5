/*
 * Opens several forms and lists and checks that each one's first plugin is the expected class. The
 * forms must open without messages. The lists must show the one saved pay bill, PB-1, as their
 * first row.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.journal.VoucherNotBookListPlugin;
import kd.fi.cas.formplugin.workbench.HandSelectBillPlugin;
import kd.fi.cas.formplugin.workbench.PassivePayWorkbenchPlugin;
import kd.fi.cas.formplugin.workbench.PayWorkbenchPlugin;

class BaseFormsTest {

    @Test
    void formsAndListsOpenWithTheBehaviourTheyInherit() {
        HostFixture fixture = new HostFixture();
        // This pay bill is what every list is expected to show first.
        HostFixture.save("cas_paybill", "billno", "PB-1", "org", fixture.org);

        // Each pair holds a form id and the class its first plugin must have.
        Object[][] forms = {{"cas_handselectbill", HandSelectBillPlugin.class}, {"cas_confirmbeinfo", ConfirmBeInfoPlugin.class},
                {"cas_freechoice", FreeChoiceEdit.class}};
        for (Object[] form : forms) {
            FormView view = Host.openForm((String) form[0]);
            assertEquals(form[1], view.getPlugins().get(0).getClass());
            assertTrue(view.getMessages().isEmpty());
        }
        Object[][] lists = {{"cas_payworkbench", PayWorkbenchPlugin.class}, {"cas_passivepayworkbench", PassivePayWorkbenchPlugin.class},
                {"cas_vouchernotbook", VoucherNotBookListPlugin.class}};
        for (Object[] list : lists) {
            ListView view = Host.openList((String) list[0]);
            assertEquals(list[1], view.getPlugins().get(0).getClass());
            assertEquals("PB-1", view.getBillList().getRows().get(0).getString("billno"));
        }
    }
}
