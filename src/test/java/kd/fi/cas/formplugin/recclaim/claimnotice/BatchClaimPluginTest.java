/*
 * Opens the batch receipt claim form on claim notices and checks its grid, its save button (btnok)
 * and its submit button against the claim bills saved. notices and open are shared with the other
 * claim test classes: notices saves two notices N1 and N2 of the fixture's org and returns their
 * ids, and open hands those ids to the form as claimannounceid. claims reads one field of every
 * saved claim bill sorted by claimno, and the tests compare those lists with what they typed.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.helper.CasBotpHelper;

class BatchClaimPluginTest {
    private HostFixture fx;
    private List<Object> noticeIds;

    /** Two notices (of receipts or payments) of an accounting organisation. */
    static List<Object> notices(HostFixture fx, String bizType) {
        // The notices' org is marked as an accounting org before the notices are saved.
        HostFixture.update(fx.org, "fisaccounting", true);
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "CNY");
        List<Object> ids = new ArrayList<>();
        for (String no : new String[]{"N1", "N2"}) {
            // Each notice has claim status 1, amounts of 10 and opposite unit ACME, which later
            // becomes the default payer text of its row.
            ids.add(HostFixture.save("cas_claimcenterbill", "billno", no, "org", fx.org, "currency", cny, "businesstype", bizType,
                    "claimstatus", "1", "reamount", BigDecimal.TEN, "payamount", BigDecimal.TEN, "unclaimamount", BigDecimal.TEN,
                    "oppunit", "ACME").getPkValue());
        }
        return ids;
    }

    @BeforeEach
    void start() {
        fx = new HostFixture();
        noticeIds = notices(fx, "rec");
    }

    /**
     * The form reads the notice ids from the claimannounceid custom parameter, in list order.
     */
    static FormView open(String formId, List<Object> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("claimannounceid", ids);
        return Host.openForm(parameter);
    }

    /** field of the saved claim bills, in notice order */
    private static List<String> claims(String field) {
        // An empty filter array reads every claim bill in the store, not only those of one form.
        return QueryServiceHelper.query("cas_claimbill", field, new QFilter[0], "claimno").stream().map(r -> r.getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void rowsFromTheNoticesAreEditedSavedAndSubmitted() {
        DynamicObject recType = HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "Sales receipt");
        FormView form = open("cas_batchclaim", noticeIds);
        DynamicObjectCollection rows = form.getModel().getEntryEntity("cas_claim");
        assertEquals("N1", rows.get(0).getString("claimno"));
        assertEquals("Head office", rows.get(1).getString("settleorgstr"));
        // Submit stays hidden until a save succeeds.
        assertFalse(form.isVisible("btnsubmit"));
        EntryGrid grid = form.getControl("cas_claim");
        // The link on row 1 opens notice N2, so that notice is shown form 0 and the info dialog
        // opened next is shown form 1.
        grid.hyperLinkClick("claimno", 1);
        assertEquals(noticeIds.get(1), form.getShownForms().get(0).getModel().getDataEntity().getPkValue());

        grid.selectRows(0);
        form.click("recpaytypestr");
        FormView info = form.getShownForms().get(1);
        info.getModel().setValue("recpaytype", recType.getPkValue());
        info.getModel().setValue("payer", "Mr X");
        info.click("btnok");
        assertEquals("Sales receipt", rows.get(0).getString("recpaytypestr"));

        // Saving writes one claim bill per row in status A; row 1 keeps its default payer ACME,
        // and both bills get the fixture user as creator.
        form.click("btnok");
        assertEquals("认领成功", form.getLastMessage());
        assertTrue(form.isVisible("btnsubmit"));
        assertEquals(Arrays.asList("A", "A"), claims("billstatus"));
        assertEquals(String.valueOf(recType.getPkValue()), claims("recpaytype").get(0));
        assertEquals(Arrays.asList("Mr X", "ACME"), claims("recviewpayer"));
        assertEquals(String.valueOf(fx.user.getPkValue()), claims("creator").get(1));

        // Submit moves both bills to status B and empties the grid.
        form.click("btnsubmit");
        assertEquals("提交成功", form.getLastMessage());
        assertEquals(0, rows.size());
        assertEquals(Arrays.asList("B", "B"), claims("billstatus"));
    }

    @Test
    void aSavedBillIsReusedAndAFailedSaveWritesNothing() {
        // A first save on notice N1 alone leaves one bill with payer Mr X.
        FormView first = open("cas_batchclaim", noticeIds.subList(0, 1));
        first.getModel().setValue("payer", "Mr X", 0);
        first.click("btnok");

        FormView form = open("cas_batchclaim", noticeIds);
        // Reopening on both notices loads that bill into row 0 instead of starting afresh.
        assertEquals("Mr X", form.getModel().getValue("payer", 0));
        form.getModel().setValue("payer", "Mr Y", 0);
        // A 4001-character description on row 1 makes the save fail.
        char[] tooLong = new char[4001];
        Arrays.fill(tooLong, 'x');
        form.getModel().setValue("description", new String(tooLong), 1);
        form.click("btnok");
        assertEquals("error", form.getMessages().get(form.getMessages().size() - 1)[0]);
        // The failed save left row 0's bill as Mr X and added nothing for row 1.
        assertEquals(Arrays.asList("Mr X"), claims("recviewpayer"));

        form.getModel().setValue("description", "ok", 1);
        form.click("btnok");
        // The retry updates N1's bill to Mr Y rather than adding a second one, and adds ACME's
        // bill for N2.
        assertEquals(Arrays.asList("Mr Y", "ACME"), claims("recviewpayer"));
    }

    @Test
    void theNewestSavedBillIsShownAndUpdatedWithItsPaymentBaseType() {
        HostFixture.save("bd_customer", "number", "C01", "name", "ACME", "createorg", fx.org);
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeIds.get(0), "cas_claimannounce");
        // Three claim bills pushed from the same notice, created at 09, 11 and 10 o'clock in that
        // order, so the newest is not the last one made.
        for (String hour : new String[]{"09", "11", "10"}) {
            HostFixture.update(CasBotpHelper.pushs(new DynamicObject[]{notice}, "cas_claimbill")[0], "billstatus", "A", "creator", fx.user,
                    "createtime", HostFixture.d("2024-03-01 " + hour + ":00:00"), "paymentbasetype", "bd_customer", "description", "Bill " + hour);
        }
        FormView form = open("cas_batchclaim", noticeIds.subList(0, 1));
        // The form shows the 11 o'clock bill, the newest by creation time, together with its
        // paymentbasetype.
        assertEquals("Bill 11", form.getModel().getValue("description", 0));
        assertEquals("bd_customer", form.getModel().getValue("paymentbasetype", 0));
        form.getModel().setValue("description", "Checked", 0);
        form.click("btnok");
        // Only the shown bill changes; the list is sorted so the check does not depend on the
        // order the three bills come back in.
        assertEquals(Arrays.asList("Bill 09", "Bill 10", "Checked"), claims("description").stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("bd_customer", "bd_customer", "bd_customer"), claims("paymentbasetype"));
    }
}
