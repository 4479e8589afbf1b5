/*
 * Checks the org and account tree of the bank journal report. tree runs a query and turns each
 * node into a parent>text string, so each list assertion fixes the order, the parent and the text
 * of every node. The root's parent is an empty string, org nodes sit under 0, and account nodes
 * sit under their org's pk value or under 0, depending on the chosen filters and showType.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.report.ReportView;

class BankJournalTreeRptTest {

    /** parent>text of each node. */
    private static List<String> tree(ReportView report) {
        // Querying rebuilds the nodes from the current filter values, so the second test re-reads
        // the tree after each setValue.
        report.query();
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : report.getTreeNodes()) {
            nodes.add(node.getParentid() + ">" + node.getText());
        }
        return nodes;
    }

    @Test
    void treeListsTheAccountsOfTheChosenOpeningOrgsWithTheirExportAndPrintOrgs() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject acct = HostFixture.bankAccount("6222-01", fixture.org, cny);
        ReportView report = Host.openReport("cas_bankjournalformrpt");
        report.getModel().setValue("queryorgtype", "openorg");
        report.getModel().setValue("openorg", new Object[]{fixture.org.getPkValue()});
        long org = (Long) fixture.org.getPkValue();
        // Account text is three space-separated parts ending with the currency name.
        assertEquals(Arrays.asList(">全部", "0>Head office", org + ">6222-01 6222-01 CNY"), tree(report));
        // An account node's id joins the org, account and currency pk values with underscores.
        assertEquals(org + "_" + acct.getPkValue() + "_" + cny.getPkValue(), report.getTreeNodes().get(2).getId());
        // The chosen open orgs are also passed on as the orgs for export and printing.
        assertEquals(Arrays.asList(org), report.getQueryParam().getCustomParam().get("exportorgs"));
        assertEquals(Arrays.asList(org), report.getQueryParam().getCustomParam().get("printorgs"));
    }

    @Test
    void orgDimensionUsesUseAuthorityAndClosedAccountsCountFromTheBeginDate() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        UnreachFixture.share(HostFixture.bankAccount("A1", fixture.org, cny), branch);
        HostFixture.bankAccount("A2", branch, cny, "acctstatus", "closed", "closedate", HostFixture.d("2024-01-10"));
        // A2 closed before the begin date set below and A3 after it.
        HostFixture.bankAccount("A3", branch, cny, "acctstatus", "closed", "closedate", HostFixture.d("2024-03-10"));
        ReportView report = Host.openReport("cas_bankjournalformrpt");
        report.getModel().setValue("queryorgtype", "org");
        report.getModel().setValue("org", new Object[]{fixture.org.getPkValue(), branch.getPkValue()});
        report.getModel().setValue("showType", "acct");
        // By default, closed accounts are left out, so only A1 shows.
        assertEquals(Arrays.asList(">全部", "0>A1 A1 CNY"), tree(report));
        report.getModel().setValue("iscontainclosed", true);
        report.getModel().setValue("begindate", HostFixture.d("2024-02-01"));
        // With closed accounts included, only those closed after the begin date count: A3 is in
        // and A2 stays out.
        assertEquals(Arrays.asList(">全部", "0>A1 A1 CNY", "0>A3 A3 CNY"), tree(report));
        report.getModel().setValue("showType", "org");
        String ho = fixture.org.getPkValue() + ">", br = branch.getPkValue() + ">";
        // Grouped by org, A1 appears under both orgs that can use it, and A3 only under the
        // branch.
        assertEquals(Arrays.asList(">全部", "0>Head office", ho + "A1 A1 CNY", "0>Branch", br + "A1 A1 CNY", br + "A3 A3 CNY"), tree(report));
    }
}
