/*
 * Builds the data a bank reconciliation test needs on the fixture org. It marks the org as
 * bank-fund, saves CNY and USD, a monthly period for January 2024, and a finished cashier init
 * whose start and current period are both that month with CNY as standard currency. It also saves
 * one bank account that holds both currencies. The helper methods then save journal rows,
 * statement rows and check records against that single org and account, and checkList opens the
 * check list searched over the same month.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

/** A bank org with a finished cashier init (January 2024), an account kept in CNY and USD, and its books. */
class ReconFixture extends HostFixture {
    final DynamicObject cny;
    final DynamicObject usd;
    final DynamicObject period;
    final DynamicObject account;

    ReconFixture() {
        update(org, "fisbankroll", true);
        cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        DynamicObject type = save("bd_periodtype", "number", "M", "name", "Month");
        period = save("bd_period", "number", "202401", "periodtype", type, "begindate", d("2024-01-01"), "enddate", d("2024-01-31"));
        // Start and current period are the same month, so January 2024 is the period the
        // reconciliation forms work in.
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "periodtype", type, "startperiod", period, "currentperiod", period,
                "standardcurrency", cny, "exratetable", save("bd_exratetable", "number", "ER01", "name", "Rates"));
        account = bankAccount("6222-01", org, cny);
        // USD joins CNY in the account's currency entry, so check records can be made for either
        // currency.
        account.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        // The open date is a month before the start period, so the account already exists for
        // every January row.
        update(account, "opendate", d("2023-12-01"));
    }

    /**
     * Amounts are decimal strings parsed with BigDecimal, so "100.00" keeps its scale. Book date,
     * business date and create time all take the same day, and the currency is always CNY.
     */
    DynamicObject journal(String no, String date, String debit, String credit, boolean checked) {
        return save("cas_bankjournal", "billno", no, "org", org, "accountbank", account, "currency", cny, "bookdate", d(date),
                "bizdate", d(date), "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit),
                "ischeck", checked, "isvalid", true, "createtime", d(date));
    }

    /**
     * Unlike a journal row, a statement row has no book date and is flagged isbank.
     */
    DynamicObject statement(String no, String date, String debit, String credit, boolean checked) {
        return save("cas_bankstatement", "billno", no, "org", org, "accountbank", account, "currency", cny, "bizdate", d(date),
                "debitamount", new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ischeck", checked,
                "isvalid", true, "isbank", true);
    }

    /** The account's reconciliation check record of the currency. */
    DynamicObject check(DynamicObject currency) {
        return save("cas_bankvccheck", "org", org, "accountbank", account, "currency", currency);
    }

    /** The list of the check records, searched over January 2024. */
    static ListView checkList() {
        ListView list = Host.openList("cas_bankvccheck");
        // The search bounds are the first and last day of the saved January period.
        list.getBillList().search("bizdate", "2024-01-01", "2024-01-31");
        return list;
    }
}
