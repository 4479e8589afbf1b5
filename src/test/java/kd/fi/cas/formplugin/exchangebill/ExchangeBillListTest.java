/*
 * Takes one exchange bill through three list actions. X1 sells 100 CNY from the match account and
 * buys 14 USD into another account, so matching first warns that accounts or currencies differ.
 * Routine matching of X1 with detail D1 then leaves no sell amount unmatched. The receipt action
 * opens the multi-tab form with D1's id and one receipt id. Cancelling the exchange asks about the
 * voucher: the row count stays at one after No and reaches two only after Yes.
 */
package kd.fi.cas.formplugin.exchangebill;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.formplugin.smartmatch.MatchData;

class ExchangeBillListTest {

    @Test
    void matchesDetailsOfTheBillsShowsTheirReceiptsAndCancelsAfterConfirmation() {
        MatchData d = new MatchData();
        DynamicObject usd = HostFixture.save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2, "sign", "$");
        DynamicObject usdAcct = HostFixture.save("bd_accountbanks", "number", "A9", "bankaccountnumber", "9001", "createorg", d.org);
        // isvoucher true is what makes cancel exchange ask for confirmation later; all three match
        // flags start at "0".
        HostFixture.save("cas_exchangebill", "billno", "X1", "billstatus", "C", "org", d.org, "isvoucher", true, "bizdate", MatchData.DAY,
                "sellingaccount", d.acct, "sellingcurrency", d.cny, "sellunmatchamount", new BigDecimal("100"),
                "buyingaccount", usdAcct, "buyingcurrency", usd, "buyunmatchamount", new BigDecimal("14"),
                "matchflag", "0", "sellmatchflag", "0", "buymatchflag", "0");
        // D1 is given the amount 100, equal to the sell unmatched amount, so one match takes it
        // all: 100 − 100 = 0.
        DynamicObject d1 = d.detail("D1", "0", "100");
        HostFixture.save("bei_elecreceipt", "receiptno", "RC1", "detail", d1);
        ListView list = Host.openList("cas_exchangebill");
        list.getBillList().selectRows(0);
        list.itemClick("matchdetail");
        // The selling and buying accounts and currencies of X1 differ, which triggers this warning
        // before the match page opens.
        assertEquals("所选单据的银行账户或币别不同，将按全部账户和币别查询交易明细，是否继续？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.Yes);
        FormView page = list.getShownForms().get(0);
        assertEquals(asList("X1"), MatchData.rows(page, "list_cas_exchangebill"));
        MatchData.select(page, "list_cas_exchangebill", "X1");
        MatchData.select(page, "list_bei_transdetail_cas", "D1");
        page.itemClick("routinematch");
        // The three stored values are joined with spaces, so one assert checks the sell unmatched
        // amount, the sell match flag and the overall match flag together.
        assertEquals("0 1 2", MatchData.stored("cas_exchangebill", "X1", "sellunmatchamount") + " "
                + MatchData.stored("cas_exchangebill", "X1", "sellmatchflag") + " " + MatchData.stored("cas_exchangebill", "X1", "matchflag"));

        list.getBillList().selectRows(0);
        list.itemClick("receipt");
        // Index 1, because the match page opened earlier is still shown at index 0.
        FormView tabs = list.getShownForms().get(1);
        assertEquals("cas_multitag", tabs.getEntityId());
        assertEquals("[" + d1.getPkValue() + "]", tabs.getFormShowParameter().getCustomParam("detailIds"));
        // sortreceiptids is parsed as a JSON array and must hold exactly one id, the receipt RC1
        // saved for D1.
        assertEquals(1, com.alibaba.fastjson.JSON.parseArray(tabs.getFormShowParameter().getCustomParam("sortreceiptids")).size());

        // X2 has no voucher flag, and the confirmation message names only X1.
        HostFixture.save("cas_exchangebill", "billno", "X2", "billstatus", "C", "org", d.org);
        list.getBillList().selectRows(0);
        list.itemClick("tblcancelexchange");
        assertEquals("(X1)单据已经生成凭证\r，是否继续取消兑换？", list.getLastMessage());
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(1, list.getBillList().getRows().size());
        list.itemClick("tblcancelexchange");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, list.getBillList().getRows().size());
    }
}
