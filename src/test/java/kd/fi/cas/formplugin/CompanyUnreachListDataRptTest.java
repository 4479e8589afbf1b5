/*
 * Checks the report of bank statements not yet reached by reconciliation. Statements are booked
 * through UnreachFixture, the "statementunreach" list is queried for a cut-off date and one or
 * more orgs, and its rows are compared using the shared rows helper. A subtotal row follows each
 * org, and switching to opening org narrows the rows.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

class CompanyUnreachListDataRptTest {
    private static final String STATEMENT = "cas_bankstatement";

    @Test
    void unreachedBankStatementsOfTheOrgWithASubtotal() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject virtual = HostFixture.bankAccount("6222-02", f.org, f.cny, "isvirtual", true);
        // Left out are the checked statement, the one marked isbank false, the one after the
        // cut-off, the one on the virtual account and the branch's own. The subtotal is therefore
        // 70 against 20.
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-02-01", "70", "0", "description", "in", "bankdetailno", "D1");
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-02-02", "0", "20", "description", "out", "bankdetailno", "D2");
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-02-03", "1", "0", "ischeck", true);
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-02-03", "2", "0", "isbank", false);
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-03-03", "3", "0");
        UnreachFixture.book(STATEMENT, f.org, virtual, "2024-02-03", "4", "0");
        UnreachFixture.book(STATEMENT, branch, f.account, "2024-02-03", "5", "0");
        ReportView report = f.report("2024-02-29", f.org);
        report.query();
        assertEquals(Arrays.asList("6222-01|in|70|0|0", "6222-01|out|0|20|0", "null|合计|70|20|1"), BankUnreachListDataRptTest.rows(report, "statementunreach"));
        // The bank detail number stays on the detail row, so row 1 carries D2.
        assertEquals("D2", report.getRows("statementunreach").get(1).getString("bankdetailno"));
    }

    @Test
    void severalOrgsEachGetTheirSubtotal() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        HostFixture.save("cas_rec_edc", "org", branch, "recperiod", f.period);
        DynamicObject branchAcct = HostFixture.bankAccount("6222-09", branch, f.cny);
        UnreachFixture.book(STATEMENT, branch, branchAcct, "2024-02-01", "9", "0", "description", "b");
        UnreachFixture.book(STATEMENT, f.org, f.account, "2024-02-01", "8", "0", "description", "a");
        // With both orgs queried, each org's statements are listed with their own subtotal.
        ReportView report = f.report("2024-02-29", f.org, branch);
        report.query();
        assertEquals(Arrays.asList("6222-01|a|8|0|0", "null|合计|8|0|1", "6222-09|b|9|0|0", "null|合计|9|0|1"),
                BankUnreachListDataRptTest.rows(report, "statementunreach"));
        // by opening org, only the statements on accounts that the chosen org opened
        report.getModel().setValue("queryorgtype", "openorg");
        report.getModel().setValue("openorg", new Object[]{f.org.getPkValue()});
        report.query();
        assertEquals(Arrays.asList("6222-01|a|8|0|0", "null|合计|8|0|1"), BankUnreachListDataRptTest.rows(report, "statementunreach"));
    }
}
