/*
 * Tests the "paytemplate" button of the payment bill list. With no row selected it only warns.
 * With a row selected it opens a picker that lists only the enabled template of the fund
 * organisation. Returning a pick runs the "paytemplate" operation with the template's id as
 * "tempid". Closing the picker without a pick runs nothing.
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;

class PayTempatePluginTest {

    @Test
    void picksAnEnabledTemplateOfAFundOrgAndAppliesItThroughTheOperation() {
        // Constructing HostFixture sets up the host, although the instance is not kept.
        new HostFixture();
        DynamicObject fundOrg = HostFixture.save("bos_org", "number", "f01", "fisbankroll", true);
        DynamicObject otherOrg = HostFixture.save("bos_org", "number", "o02");
        // T1 is the only template that should show: T2 is disabled, and T3 belongs to an
        // organisation not flagged fisbankroll.
        DynamicObject template = HostFixture.save("cas_interpayplan", "billno", "T1", "org", fundOrg, "enable", "1");
        HostFixture.save("cas_interpayplan", "billno", "T2", "org", fundOrg, "enable", "0");
        HostFixture.save("cas_interpayplan", "billno", "T3", "org", otherOrg, "enable", "1");
        HostFixture.save("cas_paybill", "billno", "P1", "org", fundOrg);

        ListView list = Host.openList("cas_paybill");
        list.itemClick("paytemplate");
        assertEquals("请至少选择一行付款单数据。", list.getLastMessage());
        assertTrue(list.getShownForms().isEmpty());

        list.getBillList().selectRows(0);
        list.itemClick("paytemplate");
        ListView picker = (ListView) list.getShownForms().get(0);
        assertEquals("T1", picker.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.joining(",")));
        picker.getBillList().selectRows(0);
        picker.returnSelection();

        FormOperate applied = list.getOperationsRun().get(0);
        assertEquals("paytemplate", applied.getOperateKey());
        assertEquals(String.valueOf(template.getPkValue()), applied.getOption().getVariableValue("tempid"));
        assertEquals("操作成功。", list.getLastMessage());

        // The first picker stays in getShownForms at index 0, so this second one is at index 1.
        list.itemClick("paytemplate");
        FormView closedUnpicked = list.getShownForms().get(1);
        closedUnpicked.close();
        // The count stays at one, because the unpicked close added no operation.
        assertEquals(1, list.getOperationsRun().size());
    }
}
