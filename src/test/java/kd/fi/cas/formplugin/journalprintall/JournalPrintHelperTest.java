/*
 * Tests two static services of JournalPrintHelper against the host fixture. The first resolves a
 * form's default print template, and each save adds a source that outranks the previous one: a
 * managed default, then a preferred printing scheme, then the user's own setting. The second runs
 * the bank journal report and caches its left tree nodes under a key that holds the page id and a
 * journal type. The nodes can be read back only after the key has been registered for the query
 * parameter.
 */
package kd.fi.cas.formplugin.journalprintall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Host;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class JournalPrintHelperTest {
    /**
     * The report form id is used both as the bill form id of the template records and as the
     * prefix of the user setting key.
     */
    private static final String FORM = "cas_bankjournalformrpt";

    @Test
    void defaultTemplateFallsBackFromUserSettingToSchemeToManagedDefault() {
        HostFixture fixture = new HostFixture();
        // With no data, the result is an empty string rather than null.
        assertEquals("", JournalPrintHelper.getDefaultTemplateId(FORM));
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bos_printmeta");
        tpl.set("id", "tpl-managed");
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        // An enabled default that belongs to another form id is not picked up.
        HostFixture.save("bas_manageprinttpl", "billformid", "cas_bankstatement", "printtplid", tpl, "isdefault", true, "enable", true);
        // A disabled record for this form is ignored too, so the result is still empty.
        HostFixture.save("bas_manageprinttpl", "billformid", FORM, "printtplid", tpl, "isdefault", true, "enable", false);
        assertEquals("", JournalPrintHelper.getDefaultTemplateId(FORM));
        HostFixture.save("bas_manageprinttpl", "billformid", FORM, "printtplid", tpl, "isdefault", true, "enable", true);
        assertEquals("tpl-managed", JournalPrintHelper.getDefaultTemplateId(FORM));
        // A printing scheme that is not marked as preference does not override the managed
        // default.
        HostFixture.save("bos_printingscheme", "billformid", FORM, "ispreference", false, "enable", true, "defaultprinter", "tpl-plain");
        assertEquals("tpl-managed", JournalPrintHelper.getDefaultTemplateId(FORM));
        // A preferred and enabled scheme supplies its defaultprinter value, which outranks the
        // managed template.
        HostFixture.save("bos_printingscheme", "billformid", FORM, "ispreference", true, "enable", true, "defaultprinter", "tpl-scheme");
        assertEquals("tpl-scheme", JournalPrintHelper.getDefaultTemplateId(FORM));
        // A user setting stored under the FORM + "_printsetting" key, whose JSON carries a
        // templateid, outranks every other source.
        HostFixture.save("bos_usersetting", "user", fixture.user, "settingkey", FORM + "_printsetting", "settingvalue", "{\"templateid\":\"tpl-mine\"}");
        assertEquals("tpl-mine", JournalPrintHelper.getDefaultTemplateId(FORM));
    }

    @Test
    void treeNodesOfALoadedReportAreCachedForItsPageUntilCleared() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject acct = HostFixture.bankAccount("6222-01", fixture.org, cny);
        ReportView report = Host.openReport(FORM);
        report.getModel().setValue("queryorgtype", "org");
        report.getModel().setValue("org", new Object[]{fixture.org.getPkValue()});
        // The query fills the report's tree nodes, which are then handed to the cache.
        report.query();
        ReportQueryParam param = report.getQueryParam();
        // Caching before any key is registered for this parameter leaves nothing to read back.
        JournalPrintHelper.cacheLeftNodes(report.getTreeNodes(), param, "bank");
        assertNull(JournalPrintHelper.getLeftNodesFromCache(param, "bank"));
        // The key is registered twice. Reading back works with the report's own page id registered
        // last.
        JournalPrintHelper.setLeftNoteCacheKey("old-page", param);
        JournalPrintHelper.setLeftNoteCacheKey(report.getPageId(), param);
        JournalPrintHelper.cacheLeftNodes(report.getTreeNodes(), param, "bank");
        String org = String.valueOf(fixture.org.getPkValue());
        // The cached value is a JSON array holding the org id node and a node joined from the org,
        // account and currency ids with underscores.
        assertEquals("[\"" + org + "\",\"" + org + "_" + acct.getPkValue() + "_" + cny.getPkValue() + "\"]",
                JournalPrintHelper.getLeftNodesFromCache(param, "bank"));
        // Entries are kept apart by journal type, so "cash" has nothing cached.
        assertNull(JournalPrintHelper.getLeftNodesFromCache(param, "cash"));
        // Clearing by page id and type removes the "bank" entry.
        JournalPrintHelper.clearLeftNoteCache(report.getPageId(), "bank");
        assertNull(JournalPrintHelper.getLeftNodesFromCache(param, "bank"));
    }
}
