/*
 * Tests the bank journal download dialog that is opened from the bank journal list. Setup gives
 * the fixture org two bank accounts in one currency, creates a period that begins 60 days ago, and
 * opens the list. The dialog helper passes the chosen org ids as a custom parameter and returns
 * the dialog, so each test can set a begin date and invoke "download". On success the dialog
 * closes and returns account counts to the list; otherwise it stays open and shows validation
 * messages.
 */
package kd.fi.cas.formplugin.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.formplugin.HostFixture;
import kd.fi.cas.util.DateUtils;

class BankJournalDownloadEditPluginTest {
    private HostFixture fixture;
    private DynamicObject period;
    private ListView list;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币");
        HostFixture.bankAccount("6222001", fixture.org, cny);
        HostFixture.bankAccount("6222002", fixture.org, cny);
        // The period starts 60 days ago. A begin date of 10 days ago falls after that start, and a
        // begin date of 70 days ago falls before it, which triggers the start-period message in
        // the second test.
        period = HostFixture.save("bd_period", "number", "P1", "begindate", daysAgo(60));
        list = Host.openList("cas_bankjournal");
    }

    private FormView dialog(DynamicObject... orgs) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_bankjournaldownload");
        Long[] ids = new Long[orgs.length];
        for (int i = 0; i < orgs.length; i++) {
            // Each org's primary key is cast to Long and sent as the "customorg" list, from which
            // the dialog fills its multi-valued org field.
            ids[i] = (Long) orgs[i].getPkValue();
        }
        parameter.setCustomParam("customorg", Arrays.asList(ids));
        list.showForm(parameter);
        // Takes the last entry of the list's shown forms, which the tests treat as the dialog just
        // opened.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static Date daysAgo(int days) {
        // The long literal keeps the multiplication in long arithmetic. For example, 60 days is
        // 5,184,000,000 ms, which would overflow an int.
        return new Date(DateUtils.getCurrentDate().getTime() - days * 86400000L);
    }

    @Test
    void downloadReturnsTheAccountCountOfTheGivenOrgsToTheParent() {
        // A finished initialisation record with a start period lets this org pass every
        // initialisation check.
        HostFixture.save("cas_cashmgtinit", "org", fixture.org, "isfinishinit", true, "startperiod", period);
        FormView form = dialog(fixture.org);
        assertEquals(1, ((DynamicObjectCollection) form.getModel().getValue("org")).size());
        // Only the begin date is set. The test relies on the dialog's default end date keeping the
        // span valid, because the download is expected to succeed.
        form.getModel().setValue("begindate", daysAgo(10));
        form.invokeOperation("download");
        assertTrue(form.isClosed());
        assertNull(form.getLoading());
        Map<?, ?> counts = (Map<?, ?>) form.getReturnData();
        // Both accounts saved in setup belong to the org, so 2 is returned. No download result is
        // counted, so success and fail stay at 0.
        assertEquals(2, counts.get("acctBankCount"));
        assertEquals(0, counts.get("successCount"));
        assertEquals(0, counts.get("failCount"));
    }

    @Test
    void spanAndEveryOrgsInitialisationAreChecked() {
        // One org has no initialisation record at all, and the next has a record without a start
        // period.
        DynamicObject noInit = HostFixture.save("bos_org", "number", "o02", "name", "Branch", "simplename", "BR");
        DynamicObject noPeriod = HostFixture.save("bos_org", "number", "o03", "name", "Shop", "simplename", "SH");
        HostFixture.save("cas_cashmgtinit", "org", noPeriod, "isfinishinit", true);
        // The messages name each org by its simplename, so the head office is given one here.
        HostFixture.update(fixture.org, "simplename", "HO");
        HostFixture.save("cas_cashmgtinit", "org", fixture.org, "isfinishinit", true, "startperiod", period);
        FormView form = dialog(fixture.org, noInit, noPeriod);
        // A span from 40 days ago to today exceeds 31 days, and only the span message is reported,
        // before any org is checked.
        form.getModel().setValue("begindate", daysAgo(40));
        form.invokeOperation("download");
        assertEquals("查询日期间隔最多支持一个月（不超过31天）。", form.getLastMessage());
        // From 70 days ago to 45 days ago is 25 days, which passes the span check. The begin date
        // then precedes the period start of 60 days ago.
        form.getModel().setValue("begindate", daysAgo(70));
        form.getModel().setValue("enddate", daysAgo(45));
        form.invokeOperation("download");
        // The org messages are joined by CRLF, one per failing org, in the order the orgs were
        // passed to the dialog.
        String[] lines = form.getLastMessage().split("\r\n");
        assertEquals(Arrays.asList("开始日期不能早于HO出纳初始化启用期间。", "BR未做出纳初始化。", "SH出纳初始化启用期间为空。"), Arrays.asList(lines));
        assertNull(form.getLoading());
        assertTrue(!form.isClosed());
    }
}
