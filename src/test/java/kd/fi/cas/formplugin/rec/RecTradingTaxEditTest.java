/*
 * Tests the trading-tax fields of the cas_recbill form: the withheld and self-declared taxes on
 * each entry row, their local-currency amounts, and the header totals. start sets cs117 to 1 for
 * the fixture org and saves a receiving type with istradingtax set, a withholding rate of 10 and a
 * self-declared rate of 5. newBill opens a form with the org, a base currency, an exchange rate of
 * 1 and the wanted number of rows. column returns a field's row values followed by the matching
 * header total.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.bill.BillShowParameter;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.mvc.FormView;
import kd.fi.cas.formplugin.HostFixture;

class RecTradingTaxEditTest {
    private HostFixture fixture;
    /**
     * Receiving type whose tax flag and rates drive every assertion.
     */
    private DynamicObject taxed;

    @BeforeEach
    void start() {
        fixture = new HostFixture();
        HostFixture.parameter(fixture.org, "cs117", "1");
        taxed = HostFixture.save("cas_receivingbilltype", "number", "R01", "name", "货款", "istradingtax", true,
                "holdpaytaxrate", new BigDecimal(10), "selfdeclaredtaxrate", new BigDecimal(5));
    }

    private FormView newBill(int rows) {
        FormView bill = Host.openForm("cas_recbill");
        IDataModel model = bill.getModel();
        model.setValue("org", fixture.org.getPkValue());
        // Each call saves a fresh CNY currency record with two decimals.
        DynamicObject cny = HostFixture.save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        model.setValue("basecurrency", cny.getPkValue());
        model.setValue("exchangerate", BigDecimal.ONE);
        model.setValue("quotation", "0");
        // Rows are added only until the count is reached, and existing rows are kept.
        while (model.getEntryRowCount("entry") < rows) {
            model.createNewEntryRow("entry");
        }
        return bill;
    }

    private static List<String> column(IDataModel model, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("entry")) {
            // stripTrailingZeros then toPlainString make 10.00 read as "10" and zero as "0".
            values.add(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        // The header total's field is the row field without its first two characters, so
        // e_localholdpaytax maps to localholdpaytax. The value is cast to BigDecimal.
        values.add(((BigDecimal) model.getValue(field.substring(2))).stripTrailingZeros().toPlainString());
        return values;
    }

    @Test
    void rowTaxesAreConvertedAndTotalledAndARateChangeLeavesTheRoundingToTheLastRow() {
        FormView bill = newBill(3);
        IDataModel model = bill.getModel();
        // The tax field stays hidden until a taxed receiving type is chosen.
        assertFalse(bill.isVisible("holdpaytax"));
        model.setValue("receivingtype", taxed.getPkValue());
        assertTrue(bill.isVisible("holdpaytax"));
        assertTrue(bill.isVisible("e_selfdeclaredtax"));

        for (int i = 0; i < 3; i++) {
            model.setValue("e_holdpaytax", new BigDecimal(10), i);
        }
        model.setValue("e_selfdeclaredtax", new BigDecimal("4.5"), 1);
        // At rate 1, local equals original, and the header sums the rows: 10 + 10 + 10 = 30.
        assertEquals(Arrays.asList("10", "10", "10", "30"), column(model, "e_localholdpaytax"));
        assertEquals(Arrays.asList("10", "10", "10", "30"), column(model, "e_holdpaytax"));
        assertEquals(Arrays.asList("0", "4.5", "0", "4.5"), column(model, "e_localselfdeclaredtax"));

        model.setValue("exchangerate", new BigDecimal("0.33333"));
        // At 0.33333, each row is 10 × 0.33333 = 3.33333, which rounds to 3.33. The total is 30 ×
        // 0.33333 = 9.9999, which rounds to 10. The last row takes 10 − 3.33 − 3.33 = 3.34 so the
        // rows add up to the total.
        assertEquals(Arrays.asList("3.33", "3.33", "3.34", "10"), column(model, "e_localholdpaytax"));
        // 4.5 × 0.33333 = 1.499985, which rounds to 1.50 and prints as "1.5".
        assertEquals(Arrays.asList("0", "1.5", "0", "1.5"), column(model, "e_localselfdeclaredtax"));
    }

    @Test
    void deletingARowRetotalsAndAnUntaxedTypeOrOrgClearsAndHidesTheTaxes() {
        FormView bill = newBill(2);
        IDataModel model = bill.getModel();
        model.setValue("receivingtype", taxed.getPkValue());
        model.setValue("e_holdpaytax", new BigDecimal(10), 0);
        model.setValue("e_holdpaytax", new BigDecimal(7), 1);
        model.deleteEntryRow("entry", 0);
        // Row 0, holding 10, is deleted, so the remaining row's 7 is also the total. The list
        // holds one row value plus the total.
        assertEquals(Arrays.asList("7", "7"), column(model, "e_localholdpaytax"));

        // A receiving type without istradingtax hides the field and sets both the row tax and the
        // total to zero.
        model.setValue("receivingtype", HostFixture.save("cas_receivingbilltype", "number", "R02", "name", "其他").getPkValue());
        assertFalse(bill.isVisible("holdpaytax"));
        assertEquals(Arrays.asList("0", "0"), column(model, "e_holdpaytax"));
        assertEquals(Arrays.asList("0", "0"), column(model, "e_localholdpaytax"));

        // The new org has no cs117 setting, so even the taxed type keeps the field hidden.
        model.setValue("org", HostFixture.save("bos_org", "number", "o02", "name", "Branch").getPkValue());
        model.setValue("receivingtype", taxed.getPkValue());
        assertFalse(bill.isVisible("holdpaytax"));
    }

    @Test
    void aBillPushedFromAReceivableGetsItsTaxesWhenItOpens() {
        // The bill is saved outside the form with only a receivable of 200 and a rate of 2, so no
        // taxes are stored with it.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        bill.set("org", fixture.org);
        bill.set("receivingtype", taxed);
        bill.set("sourcebilltype", "ar_finarbill");
        bill.set("exchangerate", new BigDecimal(2));
        bill.getDynamicObjectCollection("entry").addNew().set("e_receivableamt", new BigDecimal(200));
        SaveServiceHelper.save(new DynamicObject[]{bill});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cas_recbill");
        parameter.setPkId(bill.getPkValue());
        // With botptag_of_datasource set to "true", opening the bill fills in the taxes.
        parameter.setCustomParam("botptag_of_datasource", "true");
        IDataModel model = Host.openForm(parameter).getModel();
        // The withheld tax is 200 × 10% = 20, and its local amount is 20 × 2 = 40. The
        // self-declared tax is 200 × 5% = 10, which gives a local amount of 20.
        assertEquals(Arrays.asList("20", "20"), column(model, "e_holdpaytax"));
        assertEquals(Arrays.asList("40", "40"), column(model, "e_localholdpaytax"));
        assertEquals(Arrays.asList("20", "20"), column(model, "e_localselfdeclaredtax"));
    }
}
