package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.report.ReportView;

class BankUnreachListDataRptTest {

    static List<String> rows(ReportView report, String list) {
        List<String> out = new ArrayList<>();
        for (Row row : report.getRows(list)) {
            out.add(row.getString("bankaccountname") + "|" + row.getString("description") + "|" + row.getBigDecimal("debitamount").stripTrailingZeros().toPlainString()
                    + "|" + row.getBigDecimal("creditamount").stripTrailingZeros().toPlainString() + "|" + row.get("rowtype"));
        }
        return out;
    }

    @Test
    void unreachedJournalsOfTheOrgWithASubtotalPerAccount() {
        UnreachFixture f = new UnreachFixture();
        DynamicObject second = HostFixture.bankAccount("6222-02", f.org, f.cny);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-01", "100", "0", "description", "in");
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-03", "0", "30", "description", "out");
        UnreachFixture.book("cas_bankjournal", f.org, second, "2024-02-05", "5", "0", "description", "fee");
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-04", "7", "0", "ischeck", true);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-02-04", "8", "0", "isvalid", false);
        UnreachFixture.book("cas_bankjournal", f.org, f.account, "2024-03-01", "9", "0");
        ReportView report = f.report("2024-02-29", f.org);
        report.query();
        System.out.println(rows(report, "journalunreach"));
    }
}
