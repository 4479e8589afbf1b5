/*
 * Drives the refund form for one bank transaction detail of 100 credited from account 622-1,
 * passed in through the detailId custom parameter. The form lists candidate pay bills and agent
 * pay rows, which can be narrowed by search or widened by the fee flag. Picking one row and
 * pressing OK opens a confirm form; once that form returns TRUE, the form runs detailrenote with
 * the chosen bill and the detail, then closes with "success".
 */
package kd.fi.cas.formplugin.refund;

import static kd.fi.cas.formplugin.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class RefundTransDetailFormPluginTest {
    private HostFixture f;
    private DynamicObject cny;
    private DynamicObject account;
    private DynamicObject detail;
    private DynamicObject p1;

    private static Date day(int dayOfMonth) {
        // Midnight in the system default zone, so stored and compared dates agree on whatever zone
        // the tests run in.
        return Date.from(LocalDate.of(2024, 3, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private DynamicObject payBill(String no, String amount, String payeeAccount) {
        // Each pay bill is saved in status D, pays from the fixture account on day 5 (before the
        // detail's day 10), and differs only in number, amount and payee account.
        return save("cas_paybill", "billno", no, "billstatus", "D", "org", f.org, "payeracctbank", account, "currency", cny,
                "actpayamt", new BigDecimal(amount), "bizdate", day(5), "payeebanknum", payeeAccount);
    }

    @BeforeEach
    void start() {
        f = new HostFixture();
        cny = save("bd_currency", "number", "CNY", "name", "CNY");
        account = HostFixture.bankAccount("6001", f.org, cny);
        detail = save("bei_transdetail", "billno", "D-1", "company", f.org, "accountbank", account, "currency", cny,
                "creditamount", new BigDecimal("100"), "bizdate", day(10), "oppbanknumber", "622-1");
        // P-1 matches the detail on amount and account; P-2 differs in account (622-2) and P-3 in
        // amount (98).
        p1 = payBill("P-1", "100", "622-1");
        payBill("P-2", "100", "622-2");
        payBill("P-3", "98", "622-1");
        DynamicObject agent = save("cas_agentpaybill", "billno", "AG-1", "billstatus", "D", "org", f.org,
                "payeracctbank", account, "currency", cny, "bizdate", day(6));
        // One successful agent row paying 100 to 622-1 gives a second match, AG-1.
        DynamicObject row = agent.getDynamicObjectCollection("entry").addNew();
        row.set("payeeacctbank", "622-1");
        row.set("e_amount", new BigDecimal("100"));
        row.set("e_issuccess", true);
        SaveServiceHelper.save(new DynamicObject[]{agent});
    }

    private FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_refundtransdetail");
        parameter.setCustomParam("detailId", detail.getPkValue());
        return Host.openForm(parameter);
    }

    private static List<String> rows(FormView form) {
        List<String> numbers = new ArrayList<>();
        form.getModel().getEntryEntity("entryentity").forEach(r -> numbers.add(r.getString("billno")));
        return numbers;
    }

    /**
     * Builds a single search field spec whose fieldName lists every key, so one text is searched
     * across all of them.
     */
    private static void search(FormView form, String text, String... keys) {
        Map<String, Object> field = new HashMap<>();
        field.put("fieldName", Arrays.asList(keys));
        form.<Search>getControl("searchap").search(text, Collections.singletonList(field));
    }

    @Test
    void pickedBillIsRegisteredAsTheRefund() {
        FormView form = open();
        // Only the bills matching both 100 and 622-1 are listed by default: P-1 and the agent
        // bill.
        assertEquals(Arrays.asList("P-1", "AG-1"), rows(form));
        form.<EntryGrid>getControl("entryentity").selectRows(0);
        form.click("btnok");
        FormView confirm = form.getShownForms().get(0);
        assertEquals("cas_renote_confirm", confirm.getFormShowParameter().getFormId());
        confirm.returnDataToParent(Boolean.TRUE);
        confirm.close();

        // The first recorded operation carries the choice as string variables: bill key, bill
        // type, detail key and the fee flag.
        OperateOption option = form.getOperationsRun().get(0).getOption();
        assertEquals("detailrenote", form.getOperationsRun().get(0).getOperateKey());
        assertEquals(String.valueOf(p1.getPkValue()), option.getVariableValue("billId"));
        assertEquals("cas_paybill", option.getVariableValue("billType"));
        assertEquals(String.valueOf(detail.getPkValue()), option.getVariableValue("detailId"));
        assertEquals("false", option.getVariableValue("ishavefee"));
        assertEquals("success", form.getReturnData());
        assertTrue(form.isClosed());
    }

    @Test
    void searchAndFeeFlagNarrowOrWidenTheBills() {
        FormView form = open();
        search(form, "P-2", "billno");
        assertEquals(Arrays.asList("P-2"), rows(form));
        search(form, "622-1", "recacctno");
        form.getModel().setValue("ishavefee", true);
        // With ishavefee set, the 98 bill P-3 is listed as well, while the 622-1 search keeps P-2
        // out.
        assertEquals(Arrays.asList("P-1", "P-3", "AG-1"), rows(form));
        search(form, "P-3", "billno", "recacctno");
        assertEquals(Arrays.asList("P-3"), rows(form));
        search(form, "nothing", "billno");
        // A search that matches nothing leaves the entry empty.
        assertTrue(rows(form).isEmpty());

        form.click("btnok");
        assertEquals("请选择要操作的数据行", form.getLastMessage());
        // With no row selected, OK shows a message and opens no confirm form.
        assertTrue(form.getShownForms().isEmpty());
    }
}
