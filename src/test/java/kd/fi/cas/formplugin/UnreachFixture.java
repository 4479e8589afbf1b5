/*
 * Sets up an org whose bank reconciliation starts in January 2024, with one CNY bank account. Its
 * helpers save unreached journal or statement rows, let another org use an account through a
 * direct table insert, and open the unreached report for chosen orgs and an end date. The field
 * initialisers run before the constructor body, so cny, period and account already exist when the
 * reconciliation start record is saved.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.report.ReportView;

/** An org with bank reconciliation from January 2024, its account in CNY, and the unreached report. */
class UnreachFixture extends HostFixture {
    final DynamicObject cny = save("bd_currency", "number", "CNY", "name", "CNY");
    final DynamicObject period = save("bd_period", "number", "202401", "begindate", d("2024-01-01"));
    final DynamicObject account = bankAccount("6222-01", org, cny);

    UnreachFixture() {
        save("cas_rec_edc", "org", org, "recperiod", period);
    }

    /** An unreached, valid journal or bank statement row; more field/value pairs override. */
    static DynamicObject book(String entity, DynamicObject org, DynamicObject acct, String date, String debit, String credit, Object... more) {
        // The currency is read from the first row of the account's currency entry, so the account
        // needs at least one currency; get(0) throws on an empty entry.
        List<Object> values = new ArrayList<>(Arrays.asList("org", org, "accountbank", acct,
                "currency", acct.getDynamicObjectCollection("currency").get(0).get("fbasedataid"), "bizdate", d(date),
                "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ischeck", false, "isvalid", true));
        // Only statement rows get the isbank flag; journal rows are saved without it.
        if ("cas_bankstatement".equals(entity)) {
            values.add("isbank");
            values.add(true);
        }
        // The extra pairs are appended after the defaults, so a field given again, such as
        // ischeck, comes later in the array than its default.
        values.addAll(Arrays.asList(more));
        return save(entity, values.toArray());
    }

    /** The org may use the account too. */
    static void share(DynamicObject acct, DynamicObject org) {
        // The two values are positional: the account id goes in the first column and the org id in
        // the second, on the cas route.
        DB.execute(new DBRoute("cas"), "insert into t_bd_accountbanks_U values (?, ?)", new Object[]{acct.getPkValue(), org.getPkValue()});
    }

    ReportView report(String endDate, DynamicObject... orgs) {
        ReportView report = Host.openReport("cas_bankunreach");
        // Keys are collected in the order the orgs are given. Passing no orgs sets the org filter
        // to an empty array.
        Object[] ids = new Object[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            ids[i] = orgs[i].getPkValue();
        }
        report.getModel().setValue("org", ids);
        report.getModel().setValue("enddate", d(endDate));
        return report;
    }
}
