/*
 * Exercises the receipt-bill (cas_recbill) form through the host: defaults on a new bill, the
 * fields that refill or clear after header edits, fee and amount spreading, pickers, dialogs,
 * operations, locks on loaded or copied bills, and import. start() saves one org, CNY and USD with
 * a USD→CNY rate of 7 from 2020-01-01, and a finished init that uses CNY and that rate table. It
 * also saves two settlement types, a default receiving bank account holding CNY and USD, and a
 * default sales receiving type. Most tests open a fresh bill with newSalesBill(), set values
 * through the model, and assert on model values, control states, shown forms and the operations
 * that ran. Org parameter cs117 switches which entry amount is typed in, and several tests set it
 * before opening the bill.
 */
package kd.fi.cas.formplugin;

import static kd.fi.cas.formplugin.HostFixture.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.host.Host;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ReceivingBillEditTest {
    private HostFixture fixture;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject transfer;
    private DynamicObject cash;
    private DynamicObject acct;
    private DynamicObject salesType;
    private DynamicObject flowItem;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        DynamicObject org = fixture.org;
        // The org gets an org-view structure row and both fund and accounting flags, so it
        // qualifies as the bill's default org and settle org.
        org.getDynamicObjectCollection("structure").addNew().set("view", HostFixture.save("bos_orgviewschema", "number", "08"));
        HostFixture.update(org, "fisbankroll", true, "fisaccounting", true);
        cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        usd = HostFixture.save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        DynamicObject table = HostFixture.save("bd_exratetable", "number", "ER01", "name", "基准汇率表");
        HostFixture.save("bd_exrate", "exratetable", table, "currency", usd, "tocurrency", cny, "excval", new BigDecimal("7"),
                "effectdate", day(2020, 1, 1));
        DynamicObject period = HostFixture.save("bd_period", "number", "202001", "begindate", day(2020, 1, 1));
        HostFixture.save("cas_cashmgtinit", "org", org, "isfinishinit", true, "standardcurrency", cny, "exratetable", table,
                "startperiod", period, "currentperiod", period);
        // transfer is the default settlement type, so a new bill picks it. cash has type "0",
        // which the header test uses to switch from a bank account to a cash account.
        transfer = HostFixture.save("bd_settlementtype", "number", "JS04", "name", "电汇", "settlementtype", "4", "isdefault", true);
        cash = HostFixture.save("bd_settlementtype", "number", "JS01", "name", "现金", "settlementtype", "0");
        // The account is saved with CNY, then also given USD and made the default receiving
        // account with a bank. This decides which currencies its pickers offer and which bank a
        // new bill shows.
        acct = HostFixture.bankAccount("6222000011112222", org, cny);
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        HostFixture.update(acct, "isdefaultrec", true, "defaultcurrency", cny,
                "bank", HostFixture.save("bd_finorginfo", "number", "B01", "name", "工商银行"));
        flowItem = HostFixture.save("cas_fundflowitem", "number", "F01", "name", "销售回款");
        // biztype "100" marks the sales kind. It is the default, and its fund flow item is what
        // new rows inherit.
        salesType = HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "销售收款", "biztype", "100",
                "ispartreceivable", true, "default", true, "fundflowitem", flowItem);
    }

    /**
     * clear() zeroes the time fields, so the result compares equal to date-only values. Month is
     * 1-based here and shifted to Calendar's 0-based month.
     */
    private static Date day(int year, int month, int date) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, date);
        return cal.getTime();
    }

    /**
     * Uses the module's own notion of today, so it matches the defaults the bill writes into
     * bookdate and exratedate.
     */
    private static Date today() {
        return kd.fi.cas.util.DateUtils.getCurrentDate();
    }

    /**
     * The SalesRec custom parameter opens the form as a sales receipt, which the sales receiving
     * type and its filters depend on.
     */
    private static FormView newSalesBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_recbill");
        parameter.setCustomParam("recmentType", "SalesRec");
        return Host.openForm(parameter);
    }

    /**
     * Returns null for an empty reference, so an absent default fails the equality assert rather
     * than throwing.
     */
    private static Object pk(Object record) {
        return record == null ? null : ((DynamicObject) record).getPkValue();
    }

    @Test
    void newBillGetsItsDefaults() {
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        assertTrue(bill.getMessages().isEmpty(), () -> String.valueOf(bill.getLastMessage()));
        assertEquals(fixture.org.getPkValue(), pk(model.getValue("org")));
        assertEquals(cny.getPkValue(), pk(model.getValue("currency")));
        assertEquals(transfer.getPkValue(), pk(model.getValue("settletype")));
        assertEquals(acct.getPkValue(), pk(model.getValue("accountbank")));
        assertEquals("工商银行", ((DynamicObject) model.getValue("payeebank")).getString("name"));
        assertEquals(fixture.org.getPkValue(), pk(model.getValue("e_settleorg", 0)));
        assertEquals(today(), model.getValue("bookdate"));
        assertEquals(today(), model.getValue("exratedate"));
        assertEquals("ER01", ((DynamicObject) model.getValue("exratetable")).getString("number"));
        assertEquals(salesType.getPkValue(), pk(model.getValue("receivingtype")));
        assertEquals(salesType.getPkValue(), pk(model.getValue("e_receivingtype", 0)));
        assertEquals(flowItem.getPkValue(), pk(model.getValue("e_fundflowitem", 0)));
        // While the currency equals the standard currency CNY, the rate is fixed at 1 and cannot
        // be edited.
        assertFalse(bill.isEnabled("exchangerate"));
        assertAmount("1", model.getValue("exchangerate"));
        assertTrue(bill.isVisible("bar_save"));

        // a foreign currency takes the table's rate, which may be typed over, and the local amounts follow it
        model.setValue("e_actamt", new BigDecimal("100"), 0);
        // Switching to USD looks up the table rate of 7, unlocks the rate field, and recomputes
        // local amounts: 100 × 7 = 700 on the row and on the header.
        model.setValue("currency", usd.getPkValue());
        assertAmount("7", model.getValue("exchangerate"));
        assertTrue(bill.isEnabled("exchangerate"));
        assertAmount("700", model.getValue("e_localamt", 0));
        assertAmount("700", model.getValue("localamt"));
    }

    @Test
    void headerEditsClearOrRefillTheDependentFields() {
        // The cash account gets its CNY currency row before the explicit save, so it is stored
        // holding CNY, and it is the default receiving cash account.
        DynamicObject cashAcct = HostFixture.save("cas_accountcash", "number", "XJ01", "name", "现金户", "org", fixture.org,
                "openorg", fixture.org, "isdefaultrec", true, "defaultcurrency", cny);
        cashAcct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        SaveServiceHelper.save(new DynamicObject[]{cashAcct});
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        // A cash settlement type drops the bank account, picks the default cash account, sets
        // matchflag to "3", and shows the cash account's number in the label.
        model.setValue("settletype", cash.getPkValue());
        assertNull(model.getValue("accountbank"));
        assertEquals(cashAcct.getPkValue(), pk(model.getValue("accountcash")));
        assertEquals("3", model.getValue("matchflag"));
        assertEquals("XJ01", ((Label) bill.getControl("payeebanknumv")).getText());

        // Changing the payer type afterwards resets the payer id to 0 and clears the payer name
        // and the settlement number.
        model.setValue("payer", 42L);
        model.setValue("payername", "Buyer");
        model.setValue("settletnumber", "S-1");
        model.setValue("payertype", "bd_supplier");
        assertEquals(0L, model.getValue("payer"));
        assertNull(model.getValue("settletnumber"));
        assertNull(model.getValue("payername"));

        model.setValue("e_corebillno", "AR-1", 0);
        // A currency change clears the core bill number already typed on row 0.
        model.setValue("currency", usd.getPkValue());
        assertNull(model.getValue("e_corebillno", 0));
        // The business date is copied into the exchange-rate date.
        model.setValue("bizdate", day(2024, 5, 6));
        assertEquals(day(2024, 5, 6), model.getValue("exratedate"));

        DynamicObject otherItem = HostFixture.save("cas_fundflowitem", "number", "F02", "name", "其他");
        // Picking another receiving type copies it and its fund flow item onto the existing row.
        DynamicObject other = HostFixture.save("cas_receivingbilltype", "number", "R02", "name", "预收", "biztype", "101",
                "ispartreceivable", true, "fundflowitem", otherItem);
        model.setValue("receivingtype", other.getPkValue());
        assertEquals(other.getPkValue(), pk(model.getValue("e_receivingtype", 0)));
        assertEquals(otherItem.getPkValue(), pk(model.getValue("e_fundflowitem", 0)));
    }

    /**
     * Checks expected[i] against row i, so only the first expected.length rows are compared.
     */
    private static void assertAmounts(IDataModel model, String key, String... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertAmount(expected[i], model.getValue(key, i));
        }
    }

    @Test
    void entryAmountsFollowTheOrgParameterInBothDirections() {
        // Without cs117, the actual amount is typed in and the receivable amount is derived, so
        // its cell on the newly added row 2 is locked.
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        model.setValue("currency", usd.getPkValue());
        model.setValue("exchangerate", new BigDecimal("7"));
        model.createNewEntryRow("entry");
        model.createNewEntryRow("entry");
        assertFalse(bill.isEnabled("e_receivableamt", 2));
        for (int i = 0; i < 3; i++) {
            model.setValue("e_actamt", new BigDecimal("100"), i);
        }
        // A header fee of 10 is spread over the three equal rows: 3.33 each makes 9.99, and the
        // leftover cent goes to row 0. Receivable is actual plus fee, for example 100 + 3.34 =
        // 103.34. Local is 100 × 7 = 700 per row, 2100 in total, while actrecamt stays 300.
        model.setValue("fee", new BigDecimal("10"));
        assertAmounts(model, "e_fee", "3.34", "3.33", "3.33");
        assertAmounts(model, "e_receivableamt", "103.34", "103.33", "103.33");
        assertAmounts(model, "e_localamt", "700.00", "700.00", "700.00");
        assertAmount("2100", model.getValue("localamt"));
        assertAmount("300", model.getValue("actrecamt"));

        // cs117 = "1" reverses the direction: the receivable amount is typed in, the actual amount
        // is derived and locked, and this holds on rows added later too.
        HostFixture.parameter(fixture.org, "cs117", "1");
        FormView rec = newSalesBill();
        model = rec.getModel();
        model.setValue("currency", usd.getPkValue());
        model.setValue("exchangerate", new BigDecimal("7"));
        model.createNewEntryRow("entry");
        assertFalse(rec.isEnabled("e_actamt", 1));
        assertTrue(rec.isEnabled("e_receivableamt", 1));
        model.setValue("e_receivableamt", new BigDecimal("100"), 0);
        model.setValue("e_discountamt", new BigDecimal("10"), 0);
        model.setValue("e_receivableamt", new BigDecimal("200"), 1);
        // The fee of 3 is split by receivable minus discount (90 and 200, total 290): 3 × 90 / 290
        // = 0.93 and 3 × 200 / 290 = 2.07. Actual is receivable minus discount minus fee: 100 - 10
        // - 0.93 = 89.07 and 200 - 2.07 = 197.93. Local is 89.07 × 7 = 623.49 and 197.93 × 7 =
        // 1385.51, which sum to 2009. Unsettled keeps the receivable amounts.
        model.setValue("fee", new BigDecimal("3"));
        assertAmounts(model, "e_fee", "0.93", "2.07");
        assertAmounts(model, "e_actamt", "89.07", "197.93");
        assertAmounts(model, "e_localamt", "623.49", "1385.51");
        assertAmounts(model, "e_unsettledamt", "100.00", "200.00");
        assertAmount("287", model.getValue("actrecamt"));
        assertAmount("2009", model.getValue("localamt"));
    }

    /**
     * Saves an AR bill with one entry per amount, all unsettled. The save happens after the
     * entries are added so they persist with it.
     */
    private static DynamicObject arBill(String no, DynamicObject org, String status, String... amounts) {
        DynamicObject bill = HostFixture.save("ar_finarbill", "billno", no, "org", org, "billstatus", status, "settlestatus", "unsettle");
        for (String amount : amounts) {
            bill.getDynamicObjectCollection("entry").addNew().set("e_recamount", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    void coreBillPickerFillsRowsFromThePickedEntries() {
        // Only AR-1 should be offered: AR-2 has status "A" and AR-3 belongs to org o02.
        DynamicObject ar = arBill("AR-1", fixture.org, "C", "60", "40");
        arBill("AR-2", fixture.org, "A", "10");
        arBill("AR-3", HostFixture.save("bos_org", "number", "o02"), "C", "10");
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        // Clicking the core bill number checks first for a core bill type and then for a settle
        // org, each with its own message.
        bill.click("e_corebillno");
        assertEquals("请先指定核心单据类型。", bill.getLastMessage());
        model.setValue("e_corebilltype", "ar_finarbill", 0);
        model.setValue("e_settleorg", null, 0);
        bill.click("e_corebillno");
        assertEquals("请先填写结算组织。", bill.getLastMessage());

        model.setValue("e_settleorg", fixture.org.getPkValue(), 0);
        bill.click("e_corebillno");
        // The picker lists AR-1's two entries as separate rows.
        ListView picker = (ListView) bill.getShownForms().get(0);
        assertEquals(2, picker.getBillList().getRows().size());
        picker.getBillList().selectRows(0, 1);
        picker.returnSelection();
        // Two picked entries produce two rows, each carrying the bill number and id, its entry id,
        // and the entry's 1-based sequence as a string.
        assertEquals(2, model.getEntryRowCount("entry"));
        DynamicObjectCollection arRows = ar.getDynamicObjectCollection("entry");
        for (int i = 0; i < 2; i++) {
            assertEquals("AR-1", model.getValue("e_corebillno", i));
            assertEquals(ar.getPkValue(), model.getValue("e_corebillid", i));
            assertEquals(arRows.get(i).getPkValue(), model.getValue("e_corebillentryid", i));
            assertEquals(String.valueOf(i + 1), model.getValue("e_corebillentryseq", i));
        }
    }

    @Test
    void payerAndPresentationPickersWriteWhatTheyReturn() {
        DynamicObject customer = HostFixture.save("bd_customer", "number", "C01", "name", "华东客户");
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        DynamicObject credit = HostFixture.save("bd_settlementtype", "number", "JS07", "name", "信用证", "settlementtype", "7");
        // The lc app parameter recmethod "0" for the org, together with settlement type "7", makes
        // the settlement-number click open a picker of presentation bills.
        HostFixture.save("bos_appparameter", "app", "lc", "org", fixture.org, "paramkey", "recmethod", "paramvalue", "0");
        HostFixture.save("lc_present", "billno", "LC-1", "org", fixture.org, "currency", usd, "arrivalstatus", "present_confirm", "arrivalway", "normal",
                "arrivalamount", new BigDecimal("500"), "flockamount", BigDecimal.ZERO);
        // LC-2 has no org and arrival way "protest", and it is left out of the picker.
        HostFixture.save("lc_present", "billno", "LC-2", "arrivalstatus", "present_confirm", "arrivalway", "protest",
                "arrivalamount", new BigDecimal("500"));
        model.setValue("settletype", credit.getPkValue());
        bill.click("settletnumber");
        ListView picker = (ListView) bill.getShownForms().get(0);
        assertEquals(1, picker.getBillList().getRows().size());
        picker.getBillList().selectRows(0);
        picker.returnSelection();
        assertEquals("LC-1", model.getValue("settletnumber"));
        // The picked presentation fills the settlement number and writes its arrival amount of 500
        // as row 0's receivable.
        assertAmounts(model, "e_receivableamt", "500.00");

        // The payer dialog's returned map is written to the bill. The name comes from the customer
        // record ("华东客户"), not from the returned "old name".
        bill.click("addpayerlb1");
        FormView dialog = bill.getShownForms().get(1);
        Map<String, Object> payer = new HashMap<>();
        payer.put("payer", customer.getPkValue());
        payer.put("payername", "old name");
        payer.put("payeracctbanknum", "62220000123");
        payer.put("payerbankname", "建设银行");
        dialog.returnDataToParent(payer);
        dialog.close();
        assertEquals(customer.getPkValue(), model.getValue("payer"));
        assertEquals("华东客户", model.getValue("payername"));
        // The label shows the account number in groups of four digits: "62220000123" becomes "6222
        // 0000 123".
        assertEquals("6222 0000 123", ((Label) bill.getControl("payerbanknumv")).getText());
        assertTrue(bill.isVisible("flex_payeeinfo"));
        assertFalse(bill.isVisible("flex_addpayee"));
    }

    /**
     * Lists the operation keys the view ran, in order.
     */
    private static List<String> operationsRun(FormView bill) {
        List<String> keys = new ArrayList<>();
        for (FormOperate op : bill.getOperationsRun()) {
            keys.add(op.getOperateKey());
        }
        return keys;
    }

    @Test
    void receiveOpensTheDraftDialogAndReceivesWithThePickedDrafts() {
        DynamicObject bankDraft = HostFixture.save("bd_settlementtype", "number", "JS06", "name", "银承", "settlementtype", "6");
        // cs123 together with settlement type "6" makes receiving open the draft selection dialog
        // first.
        HostFixture.parameter(fixture.org, "cs123", "true");
        DynamicObject draft = HostFixture.save("cdm_receivablebill", "draftbillno", "D-1", "currency", cny, "billstatus", "C",
                "rptype", "receivebill", "availableamount", new BigDecimal("800"));
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        model.setValue("settletype", bankDraft.getPkValue());
        bill.invokeOperation("save");
        bill.invokeOperation("receivingrec");
        FormView dialog = bill.getShownForms().get(bill.getShownForms().size() - 1);
        assertEquals("cas_receiver_selectdraft", dialog.getEntityId());
        // receivingrec has not run yet; it waits for the dialog's answer.
        assertFalse(operationsRun(bill).contains("receivingrec"));

        HashMap<String, Object> picked = new HashMap<>();
        // The dialog hands back draft ids under draftBillIdList.
        picked.put("draftBillIdList", new ArrayList<>(Collections.singletonList(draft.getPkValue())));
        dialog.returnDataToParent(picked);
        dialog.close();
        // Each picked draft becomes a cas_draftinfo row, with its available amount of 800 as the
        // transfer amount.
        DynamicObject row = model.getEntryRowEntity("cas_draftinfo", 0);
        assertEquals(draft.getPkValue(), row.getDynamicObject("draftbillinfo").getPkValue());
        assertAmount("800", row.getBigDecimal("transamount"));
        // Once the dialog closes, receivingrec runs with the draft ids passed as the option
        // variable draftids. It is second-to-last among the operations run, so another operation
        // follows it.
        FormOperate receive = bill.getOperationsRun().get(bill.getOperationsRun().size() - 2);
        assertEquals("receivingrec", receive.getOperateKey());
        assertEquals("[" + draft.getPkValue() + "]", receive.getOption().getVariableValue("draftids"));
        assertEquals("确认收款成功。", bill.getLastMessage());
    }

    @Test
    void cancelReceiptAndDeleteAskFirst() {
        // cs114 = "3" for the org; the bill is saved in status "D" with a voucher, the state in
        // which cancel-receipt asks first.
        HostFixture.parameter(fixture.org, "cs114", "3");
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        model.setValue("billno", "SK-1");
        model.setValue("billstatus", "D");
        model.setValue("isvoucher", true);
        model.setValue("e_actamt", new BigDecimal("100"), 0);
        bill.invokeOperation("save");
        FormView paid = Host.openBill("cas_recbill", model.getDataEntity().getPkValue());
        // The menu click only asks for confirmation, and cancelrec runs only after Yes.
        paid.itemClick("bar_cancelrec");
        assertEquals("“SK-1”单据已经生成凭证，是否继续取消收款？", paid.getLastMessage());
        assertFalse(operationsRun(paid).contains("cancelrec"));
        paid.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("cancelrec"), operationsRun(paid));

        FormView copy = newSalesBill();
        copy.getModel().setValue("billno", "SK-2");
        // A virtual bill whose source is another receipt bill makes delete ask for confirmation.
        // No keeps the record, and Yes deletes it.
        copy.getModel().setValue("sourcebilltype", "cas_recbill");
        copy.getModel().setValue("isvirtual", true);
        copy.invokeOperation("save");
        Object pk = copy.getModel().getDataEntity().getPkValue();
        copy.itemClick("delete");
        assertEquals("SK-2虚拟收款单由组织间清分业务触发自动下推的单据，请确认是否删除？", copy.getLastMessage());
        copy.answerConfirm(MessageBoxResult.No);
        assertTrue(QueryServiceHelper.exists("cas_recbill", pk));
        copy.itemClick("delete");
        copy.answerConfirm(MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("cas_recbill", pk));
    }

    @Test
    void operationsSetTheStateAndNewRowsGetTheirDefaults() {
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        // A new entry row copies the header receiving type and the default settle org.
        model.createNewEntryRow("entry");
        assertEquals(salesType.getPkValue(), pk(model.getValue("e_receivingtype", 1)));
        assertEquals(fixture.org.getPkValue(), pk(model.getValue("e_settleorg", 1)));
        // Before submit, a saved bill offers changepayer and submit. After submit the status is
        // "B", those are hidden, and unsubmit and audit are shown.
        bill.invokeOperation("save");
        assertTrue(bill.isVisible("changepayer"));
        assertTrue(bill.isVisible("bar_submit"));
        bill.invokeOperation("submit");
        assertEquals("B", model.getValue("billstatus"));
        assertFalse(bill.isVisible("changepayer"));
        assertFalse(bill.isVisible("bar_submit"));
        assertTrue(bill.isVisible("bar_unsubmit"));
        assertTrue(bill.isVisible("bar_audit"));
    }

    @Test
    void convertedBillTakesThePayerBankAndLocksItsCurrency() {
        DynamicObject customer = HostFixture.save("bd_customer", "number", "C01", "name", "华东客户");
        DynamicObject bank = customer.getDynamicObjectCollection("entry_bank").addNew();
        bank.set("bankaccount", "62280001");
        bank.set("bank", HostFixture.save("bd_bebank", "number", "BE1", "name", "招商银行"));
        bank.set("isdefault_bank", true);
        SaveServiceHelper.save(new DynamicObject[]{customer});
        DynamicObject lc = HostFixture.save("lc_present", "billno", "LC-9", "org", fixture.org, "currency", cny, "applicant", customer,
                "arrivalamount", new BigDecimal("300"));
        // Opens a bill converted from LC-9 by the lc_present_cas_recbill rule. The payer's account
        // and bank come from the customer's default bank row.
        FormView bill = Host.openConverted("lc_present_cas_recbill", lc.getPkValue());
        IDataModel model = bill.getModel();
        assertEquals("62280001", model.getValue("payeracctbanknum"));
        assertEquals("招商银行", model.getValue("payerbankname"));
        // LC-9 is in CNY, the standard currency, so the rate is 1. The currency is then locked and
        // copyentryrow is hidden.
        assertAmount("1", model.getValue("exchangerate"));
        assertFalse(bill.isEnabled("currency"));
        assertFalse(bill.isVisible("copyentryrow"));
    }

    @Test
    void loadedAndCopiedBillsSetTheirLocks() {
        DynamicObject credit = HostFixture.save("bd_settlementtype", "number", "JS07", "name", "信用证", "settlementtype", "7");
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        model.setValue("settletype", credit.getPkValue());
        model.setValue("settletnumber", "LC-5");
        model.setValue("e_corebillno", "AR-1", 0);
        model.setValue("e_actamt", new BigDecimal("100"), 0);
        model.setValue("isrefund", true);
        bill.invokeOperation("save");
        // Unsettled 40 of 100 marks the bill as partly settled, matchflag "1" marks it as matched,
        // and the source type is set to cas_paybill before the second save.
        model.setValue("e_unsettledamt", new BigDecimal("40"), 0);
        model.setValue("matchflag", "1");
        model.setValue("sourcebilltype", "cas_paybill");
        bill.invokeOperation("save");

        // Reopening a matched bill shows the lock message and disables the payer, settlement
        // fields and core bill number.
        FormView loaded = Host.openBill("cas_recbill", model.getDataEntity().getPkValue());
        assertEquals("当前单据已匹配交易明细，界面字段锁定不可修改，如需维护单据信息请先取消匹配。", loaded.getLastMessage());
        assertFalse(loaded.isVisible("changepayer"));
        assertFalse(loaded.isVisible("copyentryrow"));
        assertFalse(loaded.isEnabled("e_corebillno", 0));
        assertFalse(loaded.isEnabled("payer"));
        assertFalse(loaded.isEnabled("settletype"));
        assertFalse(loaded.isEnabled("settletnumber"));

        // The copy's unsettled amount is reset to the actual amount of 100 and its refund flag is
        // cleared, while org and currency stay locked.
        loaded.invokeOperation("copy");
        FormView copy = loaded.getShownForms().get(0);
        IDataModel copied = copy.getModel();
        assertAmounts(copied, "e_unsettledamt", "100.00");
        assertFalse((Boolean) copied.getValue("isrefund"));
        assertFalse(copy.isEnabled("org"));
        assertFalse(copy.isEnabled("currency"));
    }

    /** The host's own import of receipt bills, without a plug-in of the module. */
    public static class PlainImport extends BatchImportPlugin {
    }

    @Test
    void importedBillsGetTheirAmountsFilled() {
        HostFixture.parameter(fixture.org, "cs117", "1");
        // Single quotes keep the literal readable and are swapped for double quotes before
        // parsing.
        String row = "{'org': {'number': 'o01'}, 'currency': {'number': 'USD'}, 'exchangerate': '7', 'fee': '3', "
                + "'accountbank': {'bankaccountnumber': '6222000011112222'}, "
                + "'entry': [{'e_receivableamt': '100'}, {'e_receivableamt': '200'}]}";
        // With cs117 = "1", the fee of 3 splits 1 and 2 over receivables of 100 and 200. Actual
        // amounts are 99 and 198, local amounts are 198 × 7 = 1386 on row 1, and the total is (99
        // + 198) × 7 = 2079.
        Host.importBills("cas_recbill", PlainImport.class.getName(), null,
                Collections.singletonList(JSON.parseObject(row.replace('\'', '"'))));
        DynamicObject bill = BusinessDataServiceHelper.load("cas_recbill", "id", new QFilter[0])[0];
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        // The base currency comes from the init, the payee bank from the account, and each row's
        // settle org from the bill's org.
        assertEquals("CNY", bill.getDynamicObject("basecurrency").getString("number"));
        assertEquals("工商银行", bill.getDynamicObject("payeebank").getString("name"));
        assertEquals(fixture.org.getPkValue(), rows.get(1).getDynamicObject("e_settleorg").getPkValue());
        assertAmount("1", rows.get(0).getBigDecimal("e_fee"));
        assertAmount("198", rows.get(1).getBigDecimal("e_actamt"));
        assertAmount("1386", rows.get(1).getBigDecimal("e_localamt"));
        assertAmount("2079", bill.getBigDecimal("localamt"));
    }

    /**
     * Opens the picker of a header field, where -1 means no entry row, and counts the rows it
     * offers.
     */
    private static int pickerRows(FormView bill, String field) {
        ListView picker = (ListView) bill.openF7(field, -1);
        return picker.getBillList().getRows().size();
    }

    @Test
    void pickersOfferOnlyWhatTheBillAllows() {
        HostFixture.save("bd_currency", "number", "EUR", "name", "欧元");
        // The closed account and the account of org o02 are saved only to be filtered out.
        HostFixture.bankAccount("6222000099990000", fixture.org, cny, "acctstatus", "closed");
        HostFixture.bankAccount("6222000088880000", HostFixture.save("bos_org", "number", "o02"), cny);
        HostFixture.save("cas_receivingbilltype", "number", "R03", "name", "其他收款", "biztype", "999");
        FormView bill = newSalesBill();
        assertEquals(1, pickerRows(bill, "accountbank"));
        // The currency picker offers the account's CNY and USD but not EUR, and the receiving-type
        // picker leaves out the biztype "999" type.
        assertEquals(2, pickerRows(bill, "currency"));
        assertEquals(1, pickerRows(bill, "receivingtype"));
        HostFixture.save("bd_settlementtype", "number", "JS08", "name", "虚拟结算", "settlementtype", "8");
        // Of the three settlement types, two are offered to an ordinary bill and only one once the
        // bill is flagged virtual.
        assertEquals(2, pickerRows(bill, "settletype"));
        bill.getModel().setValue("isvirtual", true);
        assertEquals(1, pickerRows(bill, "settletype"));
    }

    @Test
    void aReceivingTypeOfTheOtherKindRebuildsTheRowsKeepingTheirData() {
        // With cs117 = "1", row amounts are typed as receivables; switching to the biztype "999"
        // type rebuilds the rows.
        HostFixture.parameter(fixture.org, "cs117", "1");
        DynamicObject other = HostFixture.save("cas_receivingbilltype", "number", "R03", "name", "其他收款", "biztype", "999");
        FormView bill = newSalesBill();
        IDataModel model = bill.getModel();
        model.createNewEntryRow("entry");
        model.setValue("e_receivableamt", new BigDecimal("100"), 0);
        model.setValue("e_remark", "first", 0);
        model.setValue("e_receivableamt", new BigDecimal("50"), 1);
        // Adds a link row on entry 1 to show that the rebuild carries link data across.
        model.getEntryRowEntity("entry", 1).getDynamicObjectCollection("entry_lk").addNew().set("entry_lk_sbillid", 7L);
        // After the rebuild the row count, remarks and link rows are kept, each row takes the new
        // type, and actual amounts equal the receivables (100 + 50 = 150) because there is no fee
        // or discount.
        model.setValue("receivingtype", other.getPkValue());
        assertEquals(2, model.getEntryRowCount("entry"));
        assertEquals("first", model.getValue("e_remark", 0));
        assertAmounts(model, "e_actamt", "100.00", "50.00");
        assertEquals(other.getPkValue(), pk(model.getValue("e_receivingtype", 1)));
        assertEquals(7L, model.getEntryRowEntity("entry", 1).getDynamicObjectCollection("entry_lk").get(0).get("entry_lk_sbillid"));
        assertAmount("150", model.getValue("actrecamt"));
    }
}
