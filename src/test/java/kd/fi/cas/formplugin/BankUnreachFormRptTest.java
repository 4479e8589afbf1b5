/*
 * Checks the filter form and query checks of the unreached bank items report built on
 * UnreachFixture. The first test follows the org dimension switch, covering field visibility, the
 * default org moving between fields and what each account or org picker offers. The second runs
 * the query with missing orgs, a missing end date, an end date before reconciliation starts and a
 * mix of enabled and disabled orgs, reading message kind and text.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportView;
import kd.fi.cas.util.DateUtils;

class BankUnreachFormRptTest {

    private static Object first(IDataModel model, String field) {
        DynamicObjectCollection rows = (DynamicObjectCollection) model.getValue(field);
        // Returns the pk of the first chosen base data row, or null when the multi-select field is
        // empty.
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject("fbasedataid").getPkValue();
    }

    @Test
    void dimensionSwitchesTheOrgFieldWithItsDefaultAndAccountPicker() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject other = HostFixture.save("bos_org", "number", "o02", "name", "Branch", "fisaccounting", true, "enable", true);
        DynamicObject shared = HostFixture.bankAccount("6222-09", other, f.cny);
        UnreachFixture.share(shared, f.org);
        // Adds an account owned by Branch and shared with the fixture org, and a virtual account
        // of the fixture org.
        HostFixture.bankAccount("6222-02", f.org, f.cny, "isvirtual", true);
        ReportView report = Host.openReport("cas_bankunreach");
        IDataModel model = report.getModel();
        assertEquals("org", model.getValue("queryorgtype"));
        // Defaults are the org dimension, today's formatted date as end date and the current org.
        assertEquals(DateUtils.getDataFormat(new Date(), true), model.getValue("enddate"));
        assertEquals(f.org.getPkValue(), first(model, "org"));
        assertTrue(report.isVisible("org"));
        assertFalse(report.isVisible("openorg"));
        // In the org dimension, the account picker offers two accounts.
        assertEquals(2, ((ListView) report.openF7("accountbank", -1)).getBillList().getRows().size());

        model.setValue("queryorgtype", "openorg");
        // Switching to the open org dimension moves the default org into openorg and clears org.
        assertNull(first(model, "org"));
        assertEquals(f.org.getPkValue(), first(model, "openorg"));
        assertFalse(report.isVisible("org"));
        assertTrue(report.isVisible("openorg"));
        DynamicObjectCollection orgs = ((ListView) report.openF7("openorg", -1)).getBillList().getRows();
        // If the picker does not hold exactly one row, the whole collection is compared, so a
        // failure shows what was offered.
        assertEquals(other.getPkValue(), orgs.size() == 1 ? orgs.get(0).get("id") : orgs);
        DynamicObjectCollection accts = ((ListView) report.openF7("accountbank", -1)).getBillList().getRows();
        assertEquals(f.account.getPkValue(), accts.size() == 1 ? accts.get(0).get("id") : accts);
        model.setValue("accountbank", new Object[]{f.account.getPkValue()});
        model.setValue("currency", new Object[]{f.cny.getPkValue()});
        model.setValue("openorg", new Object[]{other.getPkValue()});
        assertNull(first(model, "accountbank"));
        // Changing the open org clears the chosen accounts and currencies.
        assertNull(first(model, "currency"));
    }

    @Test
    void queryNeedsOrgsEndDateAndAReconciliationStartBeforeTheEnd() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject other = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-01", "100", "0");
        ReportView report = f.report("2024-02-29");
        assertFalse(report.query());
        // A query with no orgs is refused before it runs.
        assertEquals("请选择查询的组织。", report.getLastMessage());
        report = f.report("2024-02-29", f.org);
        report.getModel().setValue("enddate", null);
        assertFalse(report.query());
        assertEquals("请选择截止日期。", report.getLastMessage());
        report = f.report("2023-12-31", f.org);
        assertFalse(report.query());
        // An end date before reconciliation starts gives an error-kind message and no result.
        assertEquals("error", report.getMessages().get(0)[0]);
        assertTrue(report.getLastMessage().startsWith("当前查询范围内的组织均未启用银企对账功能"));
        report = f.report("2024-02-29", f.org, other);
        assertTrue(report.query());
        assertEquals("tip", report.getMessages().get(0)[0]);
        // When only some orgs are enabled, the query still runs with a tip-kind message and
        // returns two journal rows.
        assertTrue(report.getLastMessage().startsWith("查询范围内部分组织未启用银企对账功能"));
        assertEquals(2, report.getRows("journalunreach").size());
    }
}
