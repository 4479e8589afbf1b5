/*
 * Checks the report of bank journals not yet reached by reconciliation. Each test books journals
 * through UnreachFixture, queries the report for a cut-off date and an organisation, and compares
 * the "journalunreach" list as a whole. rows flattens each report row into one pipe-joined string
 * so that a single list comparison covers order, amounts and row type. rows is also used by the
 * company statement report test.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

class BankUnreachListDataRptTest {

    /** account|description|debit|credit|rowtype of each row of the list. */
    static List<String> rows(ReportView report, String list) {
        List<String> out = new ArrayList<>();
        for (Row row : report.getRows(list)) {
            // stripTrailingZeros alone would turn 100 into 1E+2, and toPlainString brings it back
            // to "100". Together they make "100.00" and "100" read the same, so the expected
            // strings need no scale.
            out.add(row.getString("bankaccountname") + "|" + row.getString("description") + "|" + row.getBigDecimal("debitamount").stripTrailingZeros().toPlainString()
                    + "|" + row.getBigDecimal("creditamount").stripTrailingZeros().toPlainString() + "|" + row.get("rowtype"));
        }
        return out;
    }

    @Test
    void unreachedJournalsOfTheOrgWithASubtotalPerAccount() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject second = HostFixture.bankAccount("6222-02", f.org, f.cny);
        // The second account is booked first, yet 6222-01 comes first in the expected list, so the
        // report order does not follow booking order.
        UnreachFixture.book("cas_bankjournal", f.org, second, "2024-02-05", "5", "0", "description", "fee");
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-01", "100", "0", "description", "in");
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-03", "0", "30", "description", "out");
        // The checked journal, the invalid one and the one dated after the 2024-02-29 cut-off are
        // all left out. The subtotal for 6222-01 is therefore 100 debit and 30 credit, not 124.
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-04", "7", "0", "ischeck", true);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-04", "8", "0", "isvalid", false);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-03-01", "9", "0");
        ReportView report = f.report("2024-02-29", f.org);
        report.query();
        assertEquals(Arrays.asList("6222-01|in|100|0|0", "6222-01|out|0|30|0", "null|合计|100|30|1", "6222-02|fee|5|0|0", "null|合计|5|0|1"),
                rows(report, "journalunreach"));
    }

    @Test
    void orgsAndAccountsFollowTheDimensionWithoutVirtualAccounts() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        HostFixture.save("cas_rec_edc", "org", branch, "recperiod", f.period);
        DynamicObject branchAcct = HostFixture.bankAccount("6222-09", branch, f.cny);
        UnreachFixture.share(branchAcct, f.org);
        DynamicObject virtual = HostFixture.bankAccount("6222-02", f.org, f.cny, "isvirtual", true);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-01", "1", "0", "description", "own");
        UnreachFixture.book("cas_bankjournal", f.org, branchAcct, "2024-02-01", "2", "0", "description", "used");
        UnreachFixture.book("cas_bankjournal", f.org, virtual, "2024-02-01", "3", "0", "description", "virtual");
        UnreachFixture.book("cas_bankjournal", branch, branchAcct, "2024-02-01", "4", "0", "description", "branch");
        ReportView report = f.report("2024-02-29", f.org);
        report.query();
        // By default the org's own account and the account shared to it both appear. The virtual
        // account is dropped, and so is the journal the branch booked itself.
        assertEquals(Arrays.asList("6222-01|own|1|0|0", "null|合计|1|0|1", "6222-09|used|2|0|0", "null|合计|2|0|1"), rows(report, "journalunreach"));
        // By opening org, both journals on the branch-opened account appear. They get separate
        // subtotals, one per booking organisation, even though the account is the same.
        report.getModel().setValue("queryorgtype", "openorg");
        report.getModel().setValue("openorg", new Object[]{branch.getPkValue()});
        report.query();
        assertEquals(Arrays.asList("6222-09|used|2|0|0", "null|合计|2|0|1", "6222-09|branch|4|0|0", "null|合计|4|0|1"), rows(report, "journalunreach"));
    }
}
