/*
 * Checks that the agent payment tab shows zero entry amounts for an encrypted bill. AG0 and AG1
 * each get one paid entry with 60 unmatched and 20 matched, and only AG1 is flagged isencryption.
 * After the query and the tab switch, AG0 shows 60 and 20 while AG1 shows 0 and 0.
 */
package kd.fi.cas.formplugin.smartmatch.provider;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.formplugin.smartmatch.MatchData;

class ManualMatchAgentProviderTest {

    @Test
    void encryptedAgentPaymentRowsShowZeroMatchedAndUnmatchedAmounts() {
        MatchData d = new MatchData();
        for (String no : asList("AG0", "AG1")) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_agentpaybill");
            // The entry is filled on the new object before update sets the header fields.
            HostFixture.set(bill.getDynamicObjectCollection("entry").addNew(), "payeename", "Emp", "entryunmatchamount", new BigDecimal("60"),
                    "entrymatchamount", new BigDecimal("20"), "entrymatchflag", "2", "paystatus", "paid", "e_issuccess", true);
            HostFixture.update(bill, "billno", no, "billstatus", "D", "org", d.org,
                    "payeracctbank", d.acct, "dpcurrency", d.cny, "isencryption", "AG1".equals(no), "unmatchamount", new BigDecimal("80"),
                    "matchflag", "0", "paydate", MatchData.DAY);
        }
        FormView page = d.open();
        page.click("btn_query");
        ((Tab) page.getControl("tabap")).select("tab_cas_agentpaybill");
        List<String> shown = ((BillList) page.getControl("list_cas_agentpaybill")).getRows().stream()
                .map(r -> r.getString("billno") + " " + r.getBigDecimal("entry.entryunmatchamount").stripTrailingZeros().toPlainString()
                        + " " + r.getBigDecimal("entry.entrymatchamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(asList("AG0 60 20", "AG1 0 0"), shown);
    }
}
