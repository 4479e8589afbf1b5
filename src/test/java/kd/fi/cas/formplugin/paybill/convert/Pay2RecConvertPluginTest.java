/*
 * Pushes two payment bills through the rule "cas_paybill_cas_recbill" and checks that both become
 * receipts of the payee organisation Branch. One bill names Branch directly and gives the account
 * only by its number "6222". The other names a supplier whose internal_company is Branch and gives
 * the account by id. Both must resolve to the same account and bank, to the CNY base currency and
 * rate table of Branch's cash-management setup, and to the 7.1234 USD to CNY rate. The test then
 * checks the local amounts, including how rounding is settled across the entry rows.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.util.DateUtils;

class Pay2RecConvertPluginTest {

    /**
     * The bill's 100.00 is split into three entry rows that add up to the header, so the local
     * amounts of the rows must round to the header's local total. The extra values are applied
     * last through HostFixture.update.
     */
    private static DynamicObject payBill(HostFixture fx, DynamicObject currency, String payeeType, Object payee, Object... values) {
        DynamicObject bill = HostFixture.set(BusinessDataServiceHelper.newDynamicObject("cas_paybill"), "org", fx.org, "currency", currency,
                "basecurrency", currency, "payeetype", payeeType, "payee", payee, "bizdate", DateUtils.getCurrentDate(),
                "actpayamt", new BigDecimal("100.00"));
        for (String amt : new String[]{"33.33", "33.33", "33.34"}) {
            HostFixture.set(bill.getDynamicObjectCollection("entry").addNew(), "e_payableamt", new BigDecimal(amt), "e_actamt", new BigDecimal(amt));
        }
        return HostFixture.update(bill, values);
    }

    /** Receipt bills of the payee organisation: its account, settlement org, base currency, rate and local amounts. */
    @Test
    void paymentBillsBecomeReceiptsOfThePayeeOrganisation() {
        HostFixture fx = new HostFixture();
        DynamicObject branch = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        DynamicObject usd = HostFixture.save("bd_currency", "number", "USD", "name", "Dollar", "amtprecision", 2);
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject table = HostFixture.save("bd_exratetable", "number", "T1", "name", "Rates");
        // An effective date far in the past makes the rate apply on the bills' current bizdate.
        HostFixture.save("bd_exrate", "exratetable", table, "currency", usd, "tocurrency", cny, "excval", new BigDecimal("7.1234"),
                "effectdate", DateUtils.stringToDate("2000-01-01", "yyyy-MM-dd"));
        // Branch's cash-management setup supplies the standard currency and rate table the
        // receipts must take.
        HostFixture.save("cas_cashmgtinit", "org", branch, "standardcurrency", cny, "exratetable", table);
        DynamicObject bank = HostFixture.save("bd_finorginfo", "number", "B1", "name", "City bank");
        DynamicObject account = HostFixture.bankAccount("6222", branch, usd, "bank", bank);
        DynamicObject supplier = HostFixture.save("bd_supplier", "number", "S1", "name", "Branch", "internal_company", branch);

        DynamicObject toOrg = payBill(fx, usd, "bos_org", branch.getPkValue(), "payeebanknum", "6222");
        DynamicObject toSupplier = payBill(fx, usd, "bd_supplier", supplier.getPkValue(), "payeeacctbank", account.getPkValue());
        List<DynamicObject> recs = Host.push("cas_paybill_cas_recbill", null, toOrg.getPkValue(), toSupplier.getPkValue()).getTargets();

        assertEquals(2, recs.size());
        for (DynamicObject target : recs) {
            DynamicObject rec = BusinessDataServiceHelper.loadSingle(target.getPkValue(), "cas_recbill");
            assertEquals(branch.getPkValue(), rec.getDynamicObject("org").getPkValue());
            assertEquals(account.getPkValue(), rec.getDynamicObject("accountbank").getPkValue());
            assertEquals(bank.getPkValue(), rec.getDynamicObject("payeebank").getPkValue());
            assertEquals(cny.getPkValue(), rec.getDynamicObject("basecurrency").getPkValue());
            assertEquals(table.getPkValue(), rec.getDynamicObject("exratetable").getPkValue());
            assertEquals(0, new BigDecimal("7.1234").compareTo(rec.getBigDecimal("exchangerate")));
            // 100.00 × 7.1234 = 712.34.
            assertEquals(new BigDecimal("712.34"), rec.getBigDecimal("localamt").setScale(2));
            DynamicObject first = rec.getDynamicObjectCollection("entry").get(0);
            DynamicObject last = rec.getDynamicObjectCollection("entry").get(2);
            assertEquals(branch.getPkValue(), first.getDynamicObject("e_settleorg").getPkValue());
            // 33.33 × 7.1234 = 237.422922, rounded to 237.42 at the currency's two decimals.
            assertEquals(new BigDecimal("237.42"), first.getBigDecimal("e_localamt").setScale(2));
            // 33.34 * 7.1234 = 237.49, but the last row takes what the header leaves: 712.34 - 2 * 237.42
            assertEquals(new BigDecimal("237.50"), last.getBigDecimal("e_localamt").setScale(2));
        }
    }
}
