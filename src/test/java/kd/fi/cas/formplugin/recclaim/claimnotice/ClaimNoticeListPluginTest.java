/*
 * Drives the claim notice list against fixed data: six "rec" notices of the fixture organisation
 * with varied claim statuses and confirm amounts, one merged child, and one notice of a second
 * organisation. The tests check four things: the default rows, a pie of counts by status and a
 * clickable to-confirm label, all redrawn on search; the bank account picker, which follows the
 * searched organisation; and the list operations. Those operations cover rejection of bad
 * selections, a confirm prompt that leads to a business info dialog, forwarding to a user, and
 * tracking down to linked claim bills. Each test gets a fresh fixture from start.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static kd.fi.cas.formplugin.HostFixture.billnos;
import static kd.fi.cas.formplugin.HostFixture.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class ClaimNoticeListPluginTest {
    private HostFixture fx;
    /**
     * Second organisation, used to check that searching by org.id swaps the rows, the pie and the
     * account choices.
     */
    private DynamicObject org2;

    @BeforeEach
    void start() {
        fx = new HostFixture();
        HostFixture.update(fx.org, "fisbankroll", true);
        org2 = HostFixture.save("bos_org", "number", "o02", "name", "Branch");
        // Each triple is billno, claimstatus and confirmamount; only N4 has a non-zero confirm
        // amount.
        String[][] notices = {{"N1", "1", "0"}, {"N2", "1", "0"}, {"N3", "3", "0"}, {"N4", "2", "5"}, {"N5", "2", "0"}, {"N6", "5", "0"}};
        for (String[] n : notices) {
            HostFixture.save("cas_claimcenterbill", "billno", n[0], "org", fx.org, "claimstatus", n[1], "confirmamount", new BigDecimal(n[2]),
                    "businesstype", "rec");
        }
        // N7 is saved with mergestatus "1" and N8 under org2; neither is expected in the default
        // list.
        HostFixture.save("cas_claimcenterbill", "billno", "N7", "org", fx.org, "claimstatus", "3", "mergestatus", "1");
        HostFixture.save("cas_claimcenterbill", "billno", "N8", "org", org2, "claimstatus", "3");
    }

    /**
     * Reads the bank account numbers offered by the F7 filter on accountbank, in the order the
     * list gives them.
     */
    private static List<String> accounts(ListView list) {
        return list.getBillList().getFilterF7Items("accountbank.bankaccountnumber").stream()
                .map(a -> a.getString("bankaccountnumber")).collect(Collectors.toList());
    }

    private static String slices(ListView list) {
        // TreeMap sorts the slices by name, so the text compared in the tests does not depend on
        // series order.
        Map<String, Number> slices = new TreeMap<>();
        for (ItemValue item : ((PieChart) list.getControl("piechartap")).getShownSeries().get(0).getData()) {
            slices.put(item.getName(), item.getValue());
        }
        return slices.toString();
    }

    @Test
    void pieCountsTheListedNoticesByStatusAndTheLabelListsThoseToConfirm() {
        ListView list = Host.openList("cas_claimcenterbill");
        assertEquals(Arrays.asList("N1", "N2", "N3", "N4", "N5", "N6"), billnos(list));
        // Counts by claimstatus in the six listed rows: status 1 twice (N1, N2), status 2 twice
        // (N4, N5), status 3 once (N3), status 5 once (N6).
        assertEquals("{已认领=1, 待认领=2, 申诉中=1, 部分认领=2}", slices(list));
        // Three to confirm: N3 (status 3), N6 (status 5) and N4 (status 2 with confirm amount 5);
        // N5, also status 2 but with 0 confirm amount, is left out.
        assertEquals("3", ((Label) list.getControl("confirmlable")).getText());

        list.click("confirmlable");
        assertEquals(Arrays.asList("N3", "N4", "N6"), billnos(list));
        // Refresh is expected to drop the label's filter and bring back all six rows.
        list.invokeOperation("refresh");
        assertEquals(6, billnos(list).size());
        // a search redraws the pie and the label for the rows it shows
        list.getBillList().search("org.id", String.valueOf(org2.getPkValue()));
        assertEquals(Collections.singletonList("N8"), billnos(list));
        assertEquals("1", ((Label) list.getControl("confirmlable")).getText());
        assertEquals("{已认领=1}", slices(list));
    }

    @Test
    void accountPickerOffersTheRealAccountsOfTheChosenOrganisations() {
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        HostFixture.bankAccount("A1", fx.org, cny);
        HostFixture.bankAccount("A2", org2, cny);
        // A3 is a virtual account and A2 belongs to org2, so only A1 is expected before the
        // search.
        HostFixture.bankAccount("A3", fx.org, cny, "isvirtual", true);
        ListView list = Host.openList("cas_claimcenterbill");
        assertEquals(Collections.singletonList("A1"), accounts(list));
        list.getBillList().search("org.id", String.valueOf(org2.getPkValue()));
        assertEquals(Collections.singletonList("N8"), billnos(list));
        assertEquals(Collections.singletonList("A2"), accounts(list));
    }

    @Test
    void operationsCheckTheSelectionAndFollowUp() {
        HostFixture.parameter(fx.org, "claimpartconfirm", "true");
        ListView list = Host.openList("cas_claimcenterbill");
        select(list, "N1", "N2");
        list.invokeOperation("cancelclaim");
        // cancelclaim accepts a single row; selecting two gives this message.
        assertEquals("请重新选择数据，不支持批量操作。", list.getLastMessage());
        select(list, "N3");
        list.invokeOperation("unclaimacc");
        // N3 has status 3, which unclaimacc rejects.
        assertTrue(list.getLastMessage().startsWith("收款认领通知单编号 N3 不是待认领和部分认领状态"));

        select(list, "N4");
        list.invokeOperation("unclaimacc");
        // N4's confirm amount of 5 makes unclaimacc ask for confirmation first; answering Yes
        // opens the business info form with the notice's organisation in recorg.
        assertTrue(list.getLastMessage().startsWith("认领通知单存在可确认金额"));
        list.answerConfirm(MessageBoxResult.Yes);
        FormView bizInfo = list.getShownForms().get(0);
        assertEquals(fx.org.getPkValue(), bizInfo.getFormShowParameter().getCustomParam("recorg"));
        // Returning a recbiztype and closing the dialog lets the operation finish with the success
        // message.
        bizInfo.returnDataToParent(new HashMap<>(Collections.singletonMap("recbiztype", "other")));
        bizInfo.close();
        assertEquals("操作成功", list.getLastMessage());

        select(list, "N1");
        list.itemClick("transpond");
        // The user picker is the second shown form, because the business info dialog took index 0.
        ListView users = (ListView) list.getShownForms().get(1);
        users.getBillList().selectRows(0);
        users.returnSelection();
        DynamicObject n1 = BusinessDataServiceHelper.loadSingle(list.getSelectedRows().get(0).getPrimaryKeyValue(), "cas_claimcenterbill");
        // The first user row chosen is expected to be fx.user, stored in N1's noticeuser
        // multi-value field under fbasedataid.
        assertEquals(fx.user.getPkValue(), n1.getDynamicObjectCollection("noticeuser").get(0).getDynamicObject("fbasedataid").getPkValue());

        list.invokeOperation("mytrackdown");
        assertEquals("没有关联的认领单。", list.getLastMessage());
        // A cas_claimbill whose claimno is N1 is the link that mytrackdown looks for; before it
        // exists the operation reports that there is none.
        Object claim = HostFixture.save("cas_claimbill", "billno", "C1", "claimno", "N1").getPkValue();
        list.invokeOperation("mytrackdown");
        assertEquals(claim, list.getShownForms().get(2).getModel().getDataEntity().getPkValue());
    }
}
