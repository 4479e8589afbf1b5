/*
 * Pushes two payment bills through the rule "cas_paybill_psd_schedulebill" and compares the
 * scheduled bills field by field. Targets are read in the order the source ids were passed. P1 is
 * a wallet-up bill drawn from pay apply PA-1 with a transfer settlement of kind "4", a bizdate but
 * no expectdate, a payer account and channel "bei". P2 is an entrusted payment with a
 * letter-of-credit settlement of kind "7", an expectdate and a settlement number. The two cover
 * each branch of the mapping: dates, settlement split, source number and institution data.
 */
package kd.fi.cas.formplugin.paybill.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.util.DateUtils;

class Pay2ScheConvertPluginTest {

    /** Scheduled bills: audited, balances, source number, expected date, settlement split, account, channel, entrusted link, wallet data. */
    @Test
    void paymentBillsBecomeScheduledBills() {
        HostFixture fx = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "Yuan", "amtprecision", 2);
        DynamicObject account = HostFixture.bankAccount("6222", fx.org, cny);
        DynamicObject transfer = HostFixture.save("bd_settlementtype", "number", "JS04", "name", "Transfer", "settlementtype", "4");
        DynamicObject credit = HostFixture.save("bd_settlementtype", "number", "JS07", "name", "L/C", "settlementtype", "7");
        DynamicObject apply = HostFixture.save("cas_payapplybill", "billno", "PA-1", "org", fx.org);
        Date bizdate = DateUtils.stringToDate("2024-03-05", "yyyy-MM-dd");
        Date expect = DateUtils.stringToDate("2024-04-01", "yyyy-MM-dd");
        // Without an expectdate on P1, its scheduled bill takes the bizdate instead, as checked
        // below.
        DynamicObject wallet = HostFixture.save("cas_paybill", "billno", "P1", "org", fx.org, "currency", cny, "actpayamt", new BigDecimal("500"),
                "sourcebilltype", "cas_payapplybill", "sourcebillid", apply.getPkValue(), "bizdate", bizdate, "settletype", transfer,
                "payeracctbank", account, "paymentchannel", "bei", "businesstype", "walletup", "institutioncode", "I1", "institutionname", "Wallet");
        DynamicObject entrust = HostFixture.save("cas_paybill", "billno", "P2", "org", fx.org, "currency", cny, "actpayamt", new BigDecimal("80"),
                "expectdate", expect, "settletype", credit, "settletnumber", "LC-9", "businesstype", "entrustpay", "institutioncode", "I2");

        List<DynamicObject> targets = Host.push("cas_paybill_psd_schedulebill", null, wallet.getPkValue(), entrust.getPkValue()).getTargets();
        DynamicObject first = BusinessDataServiceHelper.loadSingle(targets.get(0).getPkValue(), "psd_schedulebill");
        DynamicObject second = BusinessDataServiceHelper.loadSingle(targets.get(1).getPkValue(), "psd_schedulebill");

        assertEquals("C", first.getString("billstatus"));
        // Both the balance and the waiting amount start at the full 500 of actpayamt.
        assertEquals(0, new BigDecimal("500").compareTo(first.getBigDecimal("balanceamt")));
        assertEquals(0, new BigDecimal("500").compareTo(first.getBigDecimal("waitpayamt")));
        assertEquals(apply.getPkValue(), first.get("sourcebillid"));
        assertEquals("PA-1", first.getString("sourcebillnumber"));
        assertEquals(bizdate, first.getDate("expectdate"));
        assertEquals(transfer.getPkValue(), first.getDynamicObject("settletype").getPkValue());
        // A kind-4 settlement lands in settletype, and draftsettletype stays empty. P2's kind-7
        // settlement lands the other way round.
        assertNull(first.getDynamicObject("draftsettletype"));
        assertEquals("bd_accountbanks", first.getString("acctbanktype"));
        assertEquals(account.getPkValue(), first.getDynamicObject("acctbank").getPkValue());
        assertEquals("bei", first.getString("paymentchannel"));
        // draftpaychannel carries the same channel as paymentchannel.
        assertEquals("bei", first.getString("draftpaychannel"));
        assertEquals("I1", first.getString("institutioncode"));
        // A bill that is not an entrusted payment gets entrustpayid 0. P2 gets its own id instead.
        assertEquals(0L, first.getLong("entrustpayid"));

        assertEquals(expect, second.getDate("expectdate"));
        // P2 has no source bill, so its source number is an empty string rather than null.
        assertEquals("", second.getString("sourcebillnumber"));
        assertNull(second.getDynamicObject("settletype"));
        assertEquals(credit.getPkValue(), second.getDynamicObject("draftsettletype").getPkValue());
        assertEquals("LC-9", second.getString("lcarrivalno"));
        assertEquals(entrust.getPkValue(), second.getLong("entrustpayid"));
        // The institution code is carried only for the wallet bill: P2's "I2" comes out empty.
        assertEquals("", second.getString("institutioncode"));
    }
}
