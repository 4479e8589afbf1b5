/*
 * Checks the bank statement download dialog opened from the bank statement list with a default
 * org. start saves two accounts of the fixture org and opens the list; dialog opens the form from
 * the list and returns the newest shown form. One test downloads for an initialised org and reads
 * the summary the closed dialog leaves on the list. The other walks the validation messages: org,
 * begin date, a future end date, date order, and the span limits with and without a chosen
 * account.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.fi.cas.util.DateUtils;

class BankStatementDownloadEditTest {
    private HostFixture fixture;
    private DynamicObject acct;
    private ListView list;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币");
        acct = HostFixture.bankAccount("6222001", fixture.org, cny);
        HostFixture.bankAccount("6222002", fixture.org, cny);
        list = Host.openList("cas_bankstatement");
    }

    private FormView dialog(DynamicObject defaultOrg) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_bankstatementdownload");
        parameter.setCustomParam("defaultorg", defaultOrg.getPkValue());
        list.showForm(parameter);
        // Each showForm call adds to the list's shown forms, so the last one is the dialog just
        // opened.
        return list.getShownForms().get(list.getShownForms().size() - 1);
    }

    private static Date daysAgo(int days) {
        // The L suffix keeps the product in long: 30 days is 2,592,000,000 ms, above
        // Integer.MAX_VALUE. A negative count gives a future time.
        return new Date(DateUtils.getCurrentDate().getTime() - days * 86400000L);
    }

    @Test
    void downloadOfAnInitialisedOrgSummarisesItsAccountsToTheList() {
        // Marking initialisation finished is what lets the default org be filled into the dialog.
        HostFixture.save("cas_cashmgtinit", "org", fixture.org, "isfinishinit", true);
        FormView form = dialog(fixture.org);
        IDataModel model = form.getModel();
        // The org field is a multi-select collection, so the pk is read from its first row's
        // fbasedataid_id.
        assertEquals(fixture.org.getPkValue(), ((DynamicObjectCollection) model.getValue("org")).get(0).get("fbasedataid_id"));
        assertEquals(0, DateUtils.getDiffDays(new Date(), (Date) model.getValue("enddate")));
        model.setValue("begindate", daysAgo(30));
        form.invokeOperation("download");
        assertTrue(form.isClosed());
        // The dialog closes and the list shows a summary counting both accounts of the org.
        assertEquals("共2个银行账户，下载成功0笔记录，失败0笔记录。", list.getLastMessage());
    }

    @Test
    void uninitialisedOrgFutureEndDateOrderAndSpanAreRefused() {
        FormView form = dialog(fixture.org);
        IDataModel model = form.getModel();
        // Without finished initialisation, the default org is not filled in.
        assertTrue(((DynamicObjectCollection) model.getValue("org")).isEmpty());
        form.invokeOperation("download");
        assertEquals("请选择组织。", form.getLastMessage());

        model.setValue("org", new Object[]{fixture.org.getPkValue()});
        form.invokeOperation("download");
        assertEquals("请选择开始日期。", form.getLastMessage());
        model.setValue("enddate", daysAgo(-1));
        // A future end date is refused as soon as it is set and reset to today.
        assertEquals("结束日期不得晚于当前日期。", form.getLastMessage());
        assertEquals(0, DateUtils.getDiffDays(new Date(), (Date) model.getValue("enddate")));
        model.setValue("begindate", daysAgo(-1));
        form.invokeOperation("download");
        assertEquals("开始日期不能晚于结束日期。", form.getLastMessage());
        model.setValue("begindate", daysAgo(100));
        form.invokeOperation("download");
        // With no account chosen, 100 days exceeds the 90-day limit.
        assertEquals("未选择银行账户，下载时间间隔不能超过90天。", form.getLastMessage());
        model.setValue("accountbank", new Object[]{acct.getPkValue()});
        model.setValue("begindate", daysAgo(181));
        form.invokeOperation("download");
        // With an account chosen, the limit is 180 days, so 181 is refused.
        assertEquals("下载银行对账单，时间间隔不能超过180天。", form.getLastMessage());

        model.setValue("org", null);
        assertTrue(((DynamicObjectCollection) model.getValue("accountbank")).isEmpty());
        // Clearing the org also clears the chosen accounts and the begin date, while the dialog
        // stays open.
        assertEquals(null, model.getValue("begindate"));
        assertTrue(!form.isClosed());
    }
}
