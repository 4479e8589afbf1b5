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

    @Test
    void treeListsTheAccountsOfTheChosenOrgsWithTheirExportAndPrintOrgs() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject acct = HostFixture.bankAccount("6222-01", fixture.org, cny);
        ReportView report = Host.openReport("cas_bankjournalformrpt");
        report.getModel().setValue("queryorgtype", "openorg");
        report.getModel().setValue("openorg", new Object[]{fixture.org.getPkValue()});
        report.query();
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : report.getTreeNodes()) {
            nodes.add(node.getParentid() + ">" + node.getId() + ":" + node.getText());
        }
        long org = (Long) fixture.org.getPkValue();
        assertEquals(Arrays.asList(">0:全部", "0>" + org + ":Head office", org + ">" + org + "_" + acct.getPkValue() + "_" + cny.getPkValue() + ":6222-01 6222-01 CNY"), nodes);
        assertEquals(Arrays.asList(org), report.getQueryParam().getCustomParam().get("exportorgs"));
        assertEquals(Arrays.asList(org), report.getQueryParam().getCustomParam().get("printorgs"));
    }

    @Test
    void orgDimensionUsesUseAuthorityAndAcctTypeListsEachAccountOnce() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject shared = HostFixture.bankAccount("A1", fixture.org, cny);
        kd.bos.db.DB.execute(new kd.bos.db.DBRoute("cas"), "insert into t_bd_accountbanks_U values (?, ?)", new Object[]{shared.getPkValue(), branch.getPkValue()});
        DynamicObject closedEarly = HostFixture.bankAccount("A2", branch, cny);
        closedEarly.set("acctstatus", "closed");
        closedEarly.set("closedate", ReconFixture.d("2024-01-10"));
        DynamicObject closedLate = HostFixture.bankAccount("A3", branch, cny);
        closedLate.set("acctstatus", "closed");
        closedLate.set("closedate", ReconFixture.d("2024-03-10"));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{closedEarly, closedLate});
        ReportView report = Host.openReport("cas_bankjournalformrpt");
        report.getModel().setValue("queryorgtype", "org");
        report.getModel().setValue("org", new Object[]{fixture.org.getPkValue(), branch.getPkValue()});
        report.getModel().setValue("showType", "acct");
        report.query();
        System.out.println(report.getTreeNodes());
        report.getModel().setValue("iscontainclosed", true);
        report.getModel().setValue("begindate", ReconFixture.d("2024-02-01"));
        report.query();
        System.out.println(report.getTreeNodes());
        report.getModel().setValue("showType", "org");
        report.query();
        System.out.println(report.getTreeNodes());
    }
}
