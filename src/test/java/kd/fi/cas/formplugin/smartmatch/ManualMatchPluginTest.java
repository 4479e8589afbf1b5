/*
 * Drives the manual matching page end to end through the host, one fresh MatchData per test. Each
 * test saves payment bills, receipt bills and transaction details on one organisation, account and
 * currency, then opens the page either bare or pinned by caller parameters. It then queries,
 * switches tabs, selects rows by bill number and runs a matching item. Assertions cover the rows
 * left in each list, the formatted totals, the messages, any dialog shown, and the fields and
 * match records stored afterwards. The private helpers only wrap these gestures and return or
 * check the same view.
 */
package kd.fi.cas.formplugin.smartmatch;

import static java.util.Arrays.asList;
import static kd.fi.cas.formplugin.smartmatch.MatchData.ids;
import static kd.fi.cas.formplugin.smartmatch.MatchData.rows;
import static kd.fi.cas.formplugin.smartmatch.MatchData.select;
import static kd.fi.cas.formplugin.smartmatch.MatchData.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class ManualMatchPluginTest {
    /**
     * Control keys of the three lists on the page: transaction details, payment bills and receipt
     * bills.
     */
    private static final String DETAILS = "list_bei_transdetail_cas";
    private static final String PAY = "list_cas_paybill";
    private static final String REC = "list_cas_recbill";
    /**
     * Replaced before each test by start, so each test builds its records on a new fixture.
     */
    private MatchData d;

    @BeforeEach
    void start() {
        d = new MatchData();
    }

    /**
     * Returns the same view for chaining; a page opened without a pinning parameter shows empty
     * lists until this click.
     */
    private static FormView queried(FormView v) {
        v.click("btn_query");
        return v;
    }

    /** Saves the transaction details, each as "number credit debit", then opens the page and queries. */
    private FormView queriedWith(String... details) {
        // Each string needs exactly three space-separated parts, e.g. "D4 0 300" saves D4 with
        // credit 0 and debit 300; fewer parts throw ArrayIndexOutOfBoundsException.
        for (String detail : details) {
            String[] f = detail.split(" ");
            d.detail(f[0], f[1], f[2]);
        }
        // The details are saved before the page opens so that the query finds them.
        return queried(d.open());
    }

    private static void tab(FormView v, String tab) {
        ((Tab) v.getControl("tabap")).select(tab);
    }

    /** The last message shown begins so. */
    private static void said(FormView v, String start) {
        // The whole message is passed as the failure text so a mismatch shows what was actually
        // said.
        assertTrue(v.getLastMessage().startsWith(start), v.getLastMessage());
    }

    private static void click(FormView v, String list, int row) {
        ((BillList) v.getControl(list)).clickRow(row);
    }

    @Test
    void opensPinnedToTheCallersBillsAndTotalsTheClickedRows() {
        DynamicObject p1 = d.payBill("P1", "100.456");
        d.payBill("P2", "50");
        d.detail("D1", "0", "100");
        d.detail("D2", "30", "0");
        // Pinning to P1 loads the lists without a query: only P1 among the payment bills, every
        // detail, and no receipt bills.
        FormView v = d.open("bizbillname", "cas_paybill", "bizbillid", ids(p1));
        assertEquals(asList("P1"), rows(v, PAY));
        assertEquals(asList("D1", "D2"), rows(v, DETAILS));
        assertEquals(Collections.emptyList(), rows(v, REC));
        assertEquals("tab_cas_paybill", ((Tab) v.getControl("tabap")).getCurrentTab());
        assertEquals("bizbill", v.getModel().getValue("autofilter"));
        // A pinned page locks the organisation filter.
        assertFalse(v.isEnabled("filter_org"));

        // The click counts one row on the tab badge; P1's 100.456 is shown at the currency's
        // two-place precision with its sign, so it reads ¥100.46.
        click(v, PAY, 0);
        assertEquals(1, ((TabPage) v.getControl("tab_cas_paybill")).getBadgeInfo().getCount());
        assertEquals("¥100.46", v.getModel().getValue("unmatchpayamtsum"));
    }

    @Test
    void queryLoadsTheCurrentTabAndEachTabWhenFirstChosen() {
        DynamicObject d1 = d.detail("D1", "0", "100");
        d.payBill("P1", "100");
        d.recBill("R1", "30");
        d.detail("D8", "0", "5", "receredtype", "1");
        d.detail("D9", "0", "5", "claimnoticebillno", "CN-1");
        FormView v = d.open();
        // Before the query even the current tab's list is empty.
        assertEquals(Collections.emptyList(), rows(v, PAY));
        assertEquals(asList("P1"), rows(queried(v), PAY));
        // D8, marked with receredtype 1, and D9, carrying a claim notice number, are left out, so
        // only D1 remains.
        assertEquals(asList("D1"), rows(v, DETAILS));
        // The receipt tab is loaded the first time it is chosen, without a second query.
        tab(v, "tab_cas_recbill");
        assertEquals(asList("R1"), rows(v, REC));
        // Selections on the two tabs are totalled separately, and each total is shown with two
        // decimals.
        click(v, REC, 0);
        click(v, PAY, 0);
        assertEquals("¥30.00", v.getModel().getValue("unmatchrecamtsum"));
        assertEquals("¥100.00", v.getModel().getValue("unmatchpayamtsum"));

        // Pinning to a detail shows that detail alone, loads no bills and sets autofilter to
        // transdetail.
        FormView pinned = d.open("transdetailid", ids(d1));
        assertEquals(asList("D1"), rows(pinned, DETAILS));
        assertEquals(Collections.emptyList(), rows(pinned, PAY));
        assertEquals("transdetail", pinned.getModel().getValue("autofilter"));

        // D0 has zero credit and zero debit, and filtering by it must raise no message at all.
        FormView zero = d.open("transdetailid", ids(d.detail("D0", "0", "0")));
        select(zero, DETAILS, "D0");
        zero.click("btn_filter");
        assertTrue(zero.getMessages().isEmpty());

        // With no caller parameters the query reports all three missing filters in one message
        // joined by CRLF and loads nothing.
        FormView empty = queried(Host.openForm("cas_manualmatch"));
        assertEquals("请先选择资金组织。\r\n请选择银行账号。\r\n请选择币种。", empty.getLastMessage());
        assertEquals(Collections.emptyList(), rows(empty, DETAILS));
    }

    @Test
    void pickersOfferTheBankOrganisationsThenTheirAccountsAndCurrencies() {
        // o02 is saved without the fisbankroll flag that MatchData sets on the fixture
        // organisation, and the organisation picker below offers a single row.
        HostFixture.save("bos_org", "number", "o02");
        DynamicObject a2 = HostFixture.save("bd_accountbanks", "number", "A2", "createorg", d.org);
        // A2 gets CNY as a currency entry, then is saved again so the entry is stored.
        a2.getDynamicObjectCollection("currency").addNew().set("fbasedataid", d.cny);
        SaveServiceHelper.save(new DynamicObject[]{a2});
        HostFixture.save("bd_accountbanks", "number", "V1", "createorg", d.org, "isvirtual", true);
        FormView v = Host.openForm("cas_manualmatch");
        // The account picker opens nothing until an organisation is chosen.
        assertNull(v.openF7("filter_accountbank", -1));
        assertEquals("请先选择资金组织。", v.getLastMessage());
        ListView orgs = (ListView) v.openF7("filter_org", -1);
        assertEquals(1, orgs.getBillList().getRows().size());
        orgs.getBillList().selectRows(0);
        orgs.returnSelection();
        assertNull(v.openF7("filter_currency", -1));
        assertEquals("请先选择银行账号。", v.getLastMessage());
        // The accounts offered are A1 and A2, so the virtual account V1 is excluded.
        ListView accounts = (ListView) v.openF7("filter_accountbank", -1);
        assertEquals("A2", accounts.getBillList().getRows().get(1).getString("number"));
        assertEquals(2, accounts.getBillList().getRows().size());
        accounts.getBillList().selectRows(1);
        accounts.returnSelection();
        // Choosing A2 fills the currency filter from A2's currency entry.
        assertEquals(d.cny.getPkValue(), ((DynamicObjectCollection) v.getModel().getValue("filter_currency")).get(0).get("fbasedataid.id"));
    }

    @Test
    void selectedBillFiltersTheDetailsByAmountCounterpartyAndDate() {
        DynamicObject p1 = d.payBill("P1", "100");
        d.detail("D1", "0", "100");
        d.detail("D2", "0", "100", "oppunit", "Other", "oppbanknumber", "000");
        d.detail("D3", "0", "70");
        d.detail("D4", "0", "100", "bizdate", new Date(MatchData.DAY.getTime() + 86400000L));
        FormView v = d.open("bizbillname", "cas_paybill", "bizbillid", ids(p1));
        // Filtering needs a selected bill to compare against.
        v.click("btn_filter");
        assertEquals("请勾选业务单据。", v.getLastMessage());
        // The precise-match flags add up: the amount flag drops D3 (70 against 100).
        v.getModel().setValue("amtprecisematch", true);
        click(v, PAY, 0);
        v.click("btn_filter");
        assertEquals(asList("D1", "D2", "D4"), rows(v, DETAILS));
        // Matching on the counterparty also drops D2, whose oppunit and oppbanknumber differ from
        // P1's payee.
        v.getModel().setValue("targetacctprecisematch", true);
        v.click("btn_filter");
        assertEquals(asList("D1", "D4"), rows(v, DETAILS));
        // Matching on the date drops D4, dated 86400000 ms (one day) after DAY, which leaves D1.
        v.getModel().setValue("bizdateprecisematch", true);
        v.click("btn_filter");
        assertEquals(asList("D1"), rows(v, DETAILS));
    }

    @Test
    void routineMatchPostsThePairAndTheListsDropIt() {
        d.payBill("P1", "100");
        d.payBill("P2", "50");
        d.payBill("P4", "500");
        FormView v = queriedWith("D1 0 100", "D2 30 0", "D4 0 300");
        // P1 and D1 are both 100, so the match posts at once: P1's unmatched amount becomes 0, its
        // matchflag becomes 1, and both rows leave their lists.
        select(v, PAY, "P1");
        select(v, DETAILS, "D1");
        v.itemClick("routinematch");
        assertEquals(asList("P2", "P4"), rows(v, PAY));
        assertEquals(asList("D2", "D4"), rows(v, DETAILS));
        assertEquals("0", stored("cas_paybill", "P1", "unmatchamountpay"));
        assertEquals("1", stored("cas_paybill", "P1", "matchflag"));
        assertEquals("handmatch", stored("bei_transdetail", "D1", "receredway"));
        // With one match done there is one confirmation log, and it names the way, the detail, the
        // bill and the amount.
        DynamicObject log = QueryServiceHelper.queryOne("cas_flowconfirmlog", "receredway,detailno,billno,amount", null);
        assertEquals("handmatch D1 P1 100", log.getString("receredway") + " " + log.getString("detailno") + " "
                + log.getString("billno") + " " + log.getBigDecimal("amount").stripTrailingZeros().toPlainString());

        // a bill larger than the detail takes the detail's amount in the allotment dialog
        select(v, PAY, "P4");
        select(v, DETAILS, "D4");
        v.itemClick("routinematch");
        FormView allot = v.getShownForms().get(0);
        DynamicObject share = allot.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("P4 300", share.getString("billno") + " " + share.getBigDecimal("matchamount").stripTrailingZeros().toPlainString());
        allot.click("btnok");
        assertTrue(allot.isClosed());
        assertEquals("手工匹配（常规匹配）成功。", v.getLastMessage());
        // After confirming, P4 keeps 500 − 300 = 200 unmatched, and D4 leaves the details list.
        assertEquals("200", stored("cas_paybill", "P4", "unmatchamountpay"));
        assertEquals("handmatch", stored("bei_transdetail", "D4", "receredway"));
        assertEquals(asList("D2"), rows(v, DETAILS));
        // Each of the two matches wrote one match record and one log.
        assertEquals(2, QueryServiceHelper.query("bei_matchrecord", "id", null).size());
        assertEquals(2, QueryServiceHelper.query("cas_flowconfirmlog", "id", null).size());
    }

    @Test
    void reverseAndDifferenceMatchesPostTheirWay() {
        d.recBill("R1", "50");
        d.recBill("R2", "70");
        // D3 is a negative debit of −50, set against R1 of 50 by the reverse match.
        FormView v = queriedWith("D3 0 -50", "D4 100 0", "D5 0 30");
        tab(v, "tab_cas_recbill");
        select(v, REC, "R1");
        select(v, DETAILS, "D3");
        v.itemClick("reversematch");
        assertEquals("1", stored("cas_recbill", "R1", "matchflag"));
        assertEquals("reversematch", stored("bei_transdetail", "D3", "receredway"));
        assertEquals(asList("R2"), rows(v, REC));

        select(v, REC, "R2");
        // For the difference match, D4's credit 100 less D5's debit 30 gives 70, which clears R2
        // of 70 and removes both details.
        select(v, DETAILS, "D4", "D5");
        v.itemClick("differmatch");
        assertEquals("0", stored("cas_recbill", "R2", "unmatchamountrec"));
        assertEquals("differmatch", stored("bei_transdetail", "D5", "receredway"));
        assertEquals(Collections.emptyList(), rows(v, DETAILS));
    }

    @Test
    void matchChecksRefuseBeforeAnythingIsPosted() {
        d.payBill("P1", "100");
        d.payBill("P2", "150");
        d.payBill("P3", "60");
        d.detail("D1", "0", "100");
        d.detail("D2", "100", "0");
        d.detail("D8", "0", "100", "writeoffstatus", "1");
        // Two agent payment bills of 100, each with one paid entry; only A1 is marked as matched
        // by head.
        for (String no : new String[]{"A1", "A2"}) {
            DynamicObject agent = HostFixture.save("cas_agentpaybill", "billno", no, "billstatus", "D", "org", d.org, "payeracctbank", d.acct,
                    "dpcurrency", d.cny, "unmatchamount", new BigDecimal("100"), "matchflag", "0", "paydate", MatchData.DAY, "ismatchbyhead", "A1".equals(no));
            HostFixture.set(agent.getDynamicObjectCollection("entry").addNew(), "payeename", "Supplier A", "entryunmatchamount",
                    new BigDecimal("100"), "entrymatchflag", "0", "paystatus", "paid", "e_issuccess", true);
            HostFixture.update(agent);
        }
        FormView v = queried(d.open());
        v.itemClick("routinematch");
        // Nothing is selected yet, so the match asks for a selection in both lists.
        said(v, "请在交易明细和业务单据两个列表中分别选择");
        // P3's 60 is below D1's 100, so routine matching refuses.
        select(v, PAY, "P3");
        select(v, DETAILS, "D1");
        v.itemClick("routinematch");
        said(v, "匹配失败。常规匹配时，所选业务单据未匹配合计金额绝对值不能小于");
        // D8 is written off (writeoffstatus 1) and is refused by number.
        select(v, DETAILS, "D8");
        v.itemClick("routinematch");
        assertEquals("交易明细（交易明细单据编号：D8）已核销，请重新选择。", v.getLastMessage());
        // The credit detail D2 set against payment bill P1 is refused with its own message.
        select(v, PAY, "P1");
        select(v, DETAILS, "D2");
        v.itemClick("routinematch");
        said(v, "匹配失败。常规匹配时，请保证所选交易明细和业务单据的银行账户相同");
        // A difference match with only the debit detail D1 is refused.
        select(v, DETAILS, "D1");
        v.itemClick("differmatch");
        said(v, "匹配失败。差额匹配时，请保证所选交易明细同时存在收款流水");
        tab(v, "tab_cas_agentpaybill");
        ((BillList) v.getControl(PAY)).clearSelection();
        // Entries of A1 cannot be matched because A1 is matched by head, and the refusal names it.
        select(v, "list_cas_agentpaybill", "A1", "A2");
        v.itemClick("routinematch");
        assertEquals("单据“A1”已经按头匹配，不支持按分录匹配。", v.getLastMessage());
        // None of the refused attempts wrote a match record.
        assertEquals(0, QueryServiceHelper.query("bei_matchrecord", "id", null).size());
        ((BillList) v.getControl("list_cas_agentpaybill")).clearSelection();

        // D1 is still selected from above; P2's 150 exceeds D1's 100, so the part-amount allotment
        // dialog opens for the payment list with transDetailType false.
        select(v, PAY, "P2");
        v.itemClick("routinematch");
        FormView allot = v.getShownForms().get(0);
        assertEquals("cas_partamtallotconfirm", allot.getEntityId());
        assertEquals(PAY, allot.getFormShowParameter().getCustomParam("bizBillKey"));
        assertEquals(Boolean.FALSE, allot.getFormShowParameter().getCustomParam("transDetailType"));
    }

    @Test
    void singleMatchOffsetsDetailsOrBillsOnTheirOwn() {
        d.payBill("P1", "30");
        d.recBill("R1", "30");
        // D1 is a credit of 20, D2 a debit of 20 and D3 a debit of 5.
        FormView v = queriedWith("D1 20 0", "D2 0 20", "D3 0 5");
        // A credit of 20 against a debit of 5 fails the single match, which needs equal totals on
        // the two sides.
        select(v, DETAILS, "D1", "D3");
        v.itemClick("beforesinglematch");
        said(v, "匹配失败。所选数据不满足“收款金额合计=付款金额合计”");
        // D1 and D2 offset each other, so both are posted as singlematch and only D3 stays listed.
        select(v, DETAILS, "D1", "D2");
        v.itemClick("beforesinglematch");
        assertEquals("singlematch", stored("bei_transdetail", "D2", "receredway"));
        assertEquals(asList("D3"), rows(v, DETAILS));

        tab(v, "tab_cas_recbill");
        // A detail selected together with a bill is refused, because a single match takes only
        // details or only bills.
        select(v, DETAILS, "D3");
        select(v, PAY, "P1");
        v.itemClick("beforesinglematch");
        said(v, "匹配失败。所选数据要么全部是流水");
        ((BillList) v.getControl(DETAILS)).clearSelection();
        // P1 is still selected; with R1 the two 30s offset, and a confirmation comes first.
        select(v, REC, "R1");
        v.itemClick("beforesinglematch");
        assertEquals("confirm", v.getMessages().get(v.getMessages().size() - 1)[0]);
        // Answering Yes marks both bills matched and empties the receipt list.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", stored("cas_paybill", "P1", "matchflag"));
        assertEquals("1", stored("cas_recbill", "R1", "matchflag"));
        assertEquals(Collections.emptyList(), rows(v, REC));
    }

    @Test
    void autoMatchShowsItsResultAndRefreshesWhenClosed() {
        d.payBill("P1", "100");
        // D1 and D2 are debits of 100 and 70, and D3 is a credit of 5.
        FormView v = queriedWith("D1 0 100", "D2 0 70", "D3 5 0");
        v.itemClick("automatch");
        assertEquals("请选择要执行的交易明细数据。", v.getLastMessage());
        // A debit selected with a credit is refused, because auto matching needs one direction.
        select(v, DETAILS, "D1", "D3");
        v.itemClick("automatch");
        said(v, "请保证所选交易明细方向唯一");
        // No bill of 70 exists, so D2 alone gives no result.
        select(v, DETAILS, "D2");
        v.itemClick("automatch");
        said(v, "无自动匹配结果。");
        select(v, DETAILS, "D1", "D2");
        v.itemClick("automatch");
        // The result form receives the number of selected details and the run's operation number,
        // which the stored match record for D1 and P1 carries.
        FormView result = v.getShownForms().get(0);
        assertEquals("cas_automatchresult", result.getEntityId());
        assertEquals("2", result.getFormShowParameter().getCustomParam("selectedSize"));
        DynamicObject match = QueryServiceHelper.queryOne("bei_matchrecord", "opnumber,detailbillno,billno", null);
        assertEquals(result.getFormShowParameter().getCustomParam("thisOpnumber"), match.getString("opnumber"));
        assertEquals("D1 P1", match.getString("detailbillno") + " " + match.getString("billno"));
        // Closing the result form refreshes the page, so D1 and P1 drop out of their lists.
        result.close();
        assertEquals(asList("D2", "D3"), rows(v, DETAILS));
        assertEquals(Collections.emptyList(), rows(v, PAY));
    }
}
