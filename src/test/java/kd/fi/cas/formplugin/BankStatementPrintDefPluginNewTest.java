/*
 * Prints four statements through BankStatementPrintDefPluginNew and checks how they are grouped
 * into pages. Statements that share org, account, currency and period go on one page with a row
 * each, and each row's count gives the number of rows on its page. S1 and S3 share all four
 * values, S2 has another account and S4 has no period, so three pages result.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.print.core.PrintJob;
import kd.bos.print.core.data.DataRowSet;

class BankStatementPrintDefPluginNewTest {

    @Test
    void statementsPrintOnePagePerOrgAccountCurrencyAndPeriodWithARowEach() {
        HostFixture fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币");
        DynamicObject a = HostFixture.bankAccount("6222001", fixture.org, cny);
        DynamicObject b = HostFixture.bankAccount("6222002", fixture.org, cny);
        DynamicObject period = HostFixture.save("bd_period", "number", "P1");
        // S4 has a null period, which keeps it off the page of S1 and S3.
        Object[] ids = {statement("S1", a, period, fixture, cny), statement("S2", b, period, fixture, cny),
                statement("S3", a, period, fixture, cny), statement("S4", a, null, fixture, cny)};

        List<PrintJob.Page> pages = Host.print("cas_bankstatement", BankStatementPrintDefPluginNew.class.getName(), ids);
        assertEquals(3, pages.size());
        List<String> rows = new ArrayList<>();
        for (PrintJob.Page page : pages) {
            for (DataRowSet row : page.getCustomRows()) {
                rows.add(row.getField("billno").getValue() + "/" + row.getField("count").getValue() + "/" + row.getField("currency.name").getValue());
            }
        }
        // Rows are gathered in page order, so S1 and S3 come first with count 2, followed by the
        // single-row pages of S2 and S4.
        assertEquals("[S1/2/人民币, S3/2/人民币, S2/1/人民币, S4/1/人民币]", rows.toString());
        // compareTo checks the second row of the first page, S3, for a credit of ten whatever its
        // scale.
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) pages.get(0).getCustomRows().get(1).getField("creditamount").getValue()));
    }

    private static Object statement(String billno, DynamicObject acct, DynamicObject period, HostFixture fixture, DynamicObject currency) {
        return HostFixture.save("cas_bankstatement", "billno", billno, "org", fixture.org, "accountbank", acct, "currency", currency,
                "period", period, "creditamount", BigDecimal.TEN).getPkValue();
    }
}
