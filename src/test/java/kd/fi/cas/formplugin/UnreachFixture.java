package kd.fi.cas.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.report.ReportView;

/** An org with bank reconciliation from January 2024, its account in CNY, and the unreached report. */
class UnreachFixture extends HostFixture {
    final DynamicObject cny = save("bd_currency", "number", "CNY", "name", "CNY");
    final DynamicObject period = save("bd_period", "number", "202401", "begindate", ReconFixture.d("2024-01-01"));
    final DynamicObject account = bankAccount("6222-01", org, cny);

    UnreachFixture() {
        save("cas_rec_edc", "org", org, "recperiod", period);
    }

    /** An unreached, valid journal or bank statement row; more field/value pairs override. */
    static DynamicObject book(String entity, DynamicObject org, DynamicObject acct, String date, String debit, String credit, Object... more) {
        java.util.List<Object> values = new java.util.ArrayList<>(java.util.Arrays.asList("org", org, "accountbank", acct,
                "currency", acct.getDynamicObjectCollection("currency").get(0).get("fbasedataid"), "bizdate", ReconFixture.d(date),
                "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ischeck", false, "isvalid", true));
        if ("cas_bankstatement".equals(entity)) {
            values.addAll(java.util.Arrays.asList("isbank", true));
        }
        values.addAll(java.util.Arrays.asList(more));
        return save(entity, values.toArray());
    }

    ReportView report(String endDate, DynamicObject... orgs) {
        ReportView report = Host.openReport("cas_bankunreach");
        Object[] ids = new Object[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            ids[i] = orgs[i].getPkValue();
        }
        report.getModel().setValue("org", ids);
        report.getModel().setValue("enddate", ReconFixture.d(endDate));
        return report;
    }
}
