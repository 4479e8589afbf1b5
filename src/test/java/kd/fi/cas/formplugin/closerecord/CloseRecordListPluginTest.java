/*
 * Checks the hyperlink on a close record's check-item column. One record gets three entry rows:
 * one that links to the payment bill list with a serialized filter for P-2, one with no form or
 * query, and one whose query is not a valid filter. Clicking the first link opens the payment list
 * showing only P-2, with the record's org passed as trackOrg. The other two clicks only leave a
 * message.
 */
package kd.fi.cas.formplugin.closerecord;

import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class CloseRecordListPluginTest {

    @Test
    void checkItemLinkOpensTheNamedListFilteredByItsQuery() {
        HostFixture f = new HostFixture();
        save("cas_paybill", "billno", "P-1", "org", f.org);
        save("cas_paybill", "billno", "P-2", "org", f.org);
        DynamicObject record = save("cas_closerecord", "billno", "CR-1", "org", f.org);
        // Each item holds the check item name, the target form and the serialized filter, in that
        // order.
        String[][] items = {{"unpaid", "cas_paybill", new QFilter("billno", "=", "P-2").toSerializedString()},
                {"nolink", "", ""}, {"broken", "cas_paybill", "not a filter"}};
        for (String[] item : items) {
            DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
            row.set("checkitem", item[0]);
            row.set("formnumber", item[1]);
            row.set("formquery", item[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});

        ListView list = Host.openList("cas_closerecord");
        // The single record shows as three list rows, one per entry row, and the hyperlink index
        // picks the entry row.
        assertEquals(3, list.getBillList().getRows().size());
        list.clickHyperLink(0, "checkitem");
        ListView opened = (ListView) list.getShownForms().get(0);
        assertEquals("cas_paybill", opened.getBillFormId());
        // Two payment bills exist, so a single row proves the stored filter was applied.
        assertEquals(1, opened.getBillList().getRows().size());
        assertEquals("P-2", opened.getBillList().getRows().get(0).getString("billno"));
        assertEquals(f.org.getPkValue(), opened.getFormShowParameter().getCustomParam("trackOrg"));

        list.clickHyperLink(1, "checkitem");
        assertEquals("该检查项无联查信息，无法跳转。", list.getLastMessage());
        list.clickHyperLink(2, "checkitem");
        assertEquals("过滤条件格式错误，无法跳转。", list.getLastMessage());
        // Still one shown form: the two failed clicks opened nothing.
        assertEquals(1, list.getShownForms().size());
    }
}
