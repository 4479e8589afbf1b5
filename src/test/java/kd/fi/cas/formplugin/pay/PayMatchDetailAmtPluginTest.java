/*
 * Tests the dialog that matches a foreign-currency payment bill against a bank transaction detail.
 * start() saves PB-1, which pays 1000 USD (dpamt) from account P-001 with CNY as base, 7000 actual
 * pay and a fee of 10, together with seven details. Only TD-1 passes the list's filter; each other
 * detail differs from it in one field. A test opens the dialog with payId, clicks a detail row and
 * presses "btnok". Confirm then runs the "matchdetailamt" operation through
 * OperationServiceHelper, passing the chosen figures as option variables, and the test reads them
 * back from getExecuted().
 */
package kd.fi.cas.formplugin.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

class PayMatchDetailAmtPluginTest {
    private PayFixture fx;
    private DynamicObject payer;
    private DynamicObject bill;

    @BeforeEach
    void start() {
        fx = new PayFixture();
        payer = fx.account("P-001", fx.bankInfo, fx.usd);
        bill = HostFixture.save("cas_paybill", "billno", "PB-1", "org", fx.org, "payeracctbank", payer, "dpcurrency", fx.usd,
                "basecurrency", fx.cny, "recaccbankname", "Supplier A", "dpamt", new BigDecimal("1000"), "actpayamt", new BigDecimal("7000"),
                "fee", new BigDecimal("10"), "agreedquotation", "0", "feeactbank", payer, "feecurrency", fx.usd);
        // Against TD-1, TD-2 has no opposite name, TD-3 is in CNY, TD-4 has receredtype "1", TD-5
        // has a zero debit, TD-6 uses account P-002 and TD-7 names another supplier.
        detail("TD-1", payer, fx.usd, "0", "1020", "Supplier A");
        detail("TD-2", payer, fx.usd, "0", "900", "");
        detail("TD-3", payer, fx.cny, "0", "1020", "Supplier A");
        detail("TD-4", payer, fx.usd, "1", "1020", "Supplier A");
        detail("TD-5", payer, fx.usd, "0", "0", "Supplier A");
        detail("TD-6", fx.account("P-002", fx.bankInfo, fx.usd), fx.usd, "0", "1020", "Supplier A");
        detail("TD-7", payer, fx.usd, "0", "1020", "Supplier B");
    }

    private void detail(String number, DynamicObject account, DynamicObject currency, String receredtype, String debit, String oppunit) {
        HostFixture.save("bei_transdetail", "billno", number, "company", fx.org, "accountbank", account, "currency", currency,
                "receredtype", receredtype, "debitamount", new BigDecimal(debit), "oppunit", oppunit, "bizdate", new java.util.Date());
    }

    private FormView dialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cas_paymatchdetailamt");
        parameter.setCustomParam("payId", bill.getPkValue());
        return Host.openForm(parameter);
    }

    private static String decimal(IDataModel model, String field) {
        // Stripping trailing zeros lets the comparisons ignore the scale a computed BigDecimal
        // carries.
        return ((BigDecimal) model.getValue(field)).stripTrailingZeros().toPlainString();
    }

    private static List<Object> numbers(BillList list) {
        return Arrays.asList(list.getRows().stream().map(r -> r.getString("billno")).toArray());
    }

    @Test
    void matchingADetailRecomputesTheAmountsAndSubmitsThem() {
        FormView form = dialog();
        IDataModel model = form.getModel();
        assertTrue(((Container) form.getControl("flex_baseinfo")).isCollapse());
        // Before any row is picked, payamt = dpamt 1000 + fee 10 = 1010, and agreedrate = 1000 /
        // 7000 = 0.1428571429 to ten places.
        assertEquals("1010", decimal(model, "payamt"));
        assertEquals("0.1428571429", decimal(model, "agreedrate"));
        assertTrue(form.isEnabled("fee"));
        BillList list = form.getControl("billlistap");
        assertEquals(Arrays.asList("TD-1"), numbers(list));

        // Picking TD-1 sets payamt to its debit of 1020. dpamt becomes 1020 - 10 = 1010, and
        // agreedrate becomes 1010 / 7000 = 0.1442857143.
        list.clickRow(0);
        assertEquals("1020", decimal(model, "payamt"));
        assertEquals("1010", decimal(model, "dpamt"));
        assertEquals("0.1442857143", decimal(model, "agreedrate"));
        // Raising the fee to 20 gives dpamt = 1020 - 20 = 1000 and restores the rate 1000 / 7000.
        model.setValue("fee", new BigDecimal("20"));
        assertEquals("1000", decimal(model, "dpamt"));
        assertEquals("0.1428571429", decimal(model, "agreedrate"));

        form.click("btnok");
        assertTrue(form.isClosed());
        assertEquals(Boolean.TRUE, form.getReturnData());
        // Each executed entry holds the operation key at index 0, the bill ids at index 2 and the
        // OperateOption at index 3.
        Object[] run = OperationServiceHelper.getExecuted().get(0);
        assertEquals("matchdetailamt", run[0]);
        assertEquals(bill.getPkValue(), ((Object[]) run[2])[0]);
        OperateOption option = (OperateOption) run[3];
        assertEquals(String.valueOf(list.getRows().get(0).getPkValue()), option.getVariableValue("detailId"));
        // The amounts arrive as strings, so compareTo is used to ignore their scale.
        assertEquals(0, new BigDecimal("1020").compareTo(new BigDecimal(option.getVariableValue("realpayamt"))));
        assertEquals(0, new BigDecimal("20").compareTo(new BigDecimal(option.getVariableValue("fee"))));
        assertEquals("0.1428571429", option.getVariableValue("agreedrate"));
    }

    @Test
    void confirmNeedsADetailAndTheParameterAdmitsDetailsWithoutAnOppositeName() {
        FormView form = dialog();
        // Without a picked row, confirm only shows a message: the dialog stays open and no
        // operation runs.
        form.click("btnok");
        assertEquals("请选择异币别付款对应的交易明细。", form.getLastMessage());
        assertFalse(form.isClosed());
        assertTrue(OperationServiceHelper.getExecuted().isEmpty());

        // With this app parameter set to "true", a fresh dialog also lists TD-2, the detail with
        // an empty opposite name.
        HostFixture.save("bos_appparameter", "app", "cas", "paramkey", "match_detailamt_emptyacctname", "paramvalue", "true");
        assertEquals(Arrays.asList("TD-1", "TD-2"), numbers(dialog().getControl("billlistap")));
    }
}
