package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.cas.helper.QuotationHelper;

/**
 * Trading taxes of a receipt bill. A receiving type with trading tax switched on ("istradingtax")
 * carries the rates (in percent) of the withheld tax ("holdpaytaxrate", collection method "dkdj")
 * and of the self-declared tax ("selfdeclaredtaxrate", method "zxsb"). Each entry row's taxes are
 * its receivable amount times the rate; the header holds their totals, and every tax has a local
 * currency amount converted at the bill's rate, the last row taking the rounding difference.
 */
public class TradingTaxHelper {

    /** Page-cache key set once taxes were calculated for the bill in the form. */
    public static final String CACHE_TAX_RESULT = "taxresult";

    /** Source bill types whose amounts carry trading taxes. */
    private static final Set<String> TAX_SOURCE_TYPES = new HashSet<>(Arrays.asList("ar_finarbill", "sm_salorder", "conm_salcontract"));

    private static final String ENTRY = "entry";

    /** Whether trading tax is switched on for the bill (by its receiving type). */
    public static boolean tradingTaxSwitch(DynamicObject bill) {
        DynamicObject recType = bill.getDynamicObject("receivingtype");
        return recType != null && recType.containsProperty("istradingtax") && recType.getBoolean("istradingtax");
    }

    /** Whether trading tax is switched on for the bill shown in the view. */
    public static boolean tradingTaxSwitch(IFormView view) {
        return tradingTaxSwitch(view.getModel().getDataEntity());
    }

    /** Whether the bill was generated from a source bill type that carries trading taxes. */
    public static boolean isSourceBillSupportTax(DynamicObject bill) {
        return TAX_SOURCE_TYPES.contains(bill.getString("sourcebilltype"));
    }

    /** An amount of the bill's currency converted to local currency at the bill's rate. */
    public static BigDecimal calLocalAmt(DynamicObject bill, BigDecimal amount) {
        if (amount == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal rate = bill.getBigDecimal("exchangerate");
        if (rate == null || rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
        int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        return QuotationHelper.callToCurrency(amount, rate, bill.getString("quotation"), precision);
    }

    /**
     * Totals the rows' taxes of one collection method ("dkdj" withheld, otherwise self-declared)
     * into the header, converts the total to local currency and gives the last row the difference
     * between that and the other rows' local taxes.
     */
    public static void calHeadTax(DynamicObject bill, String collectionMethod) {
        String[] fields = taxFields(collectionMethod);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : entries) {
            total = total.add(nvl(row.getBigDecimal(fields[0])));
        }
        BigDecimal localTotal = calLocalAmt(bill, total);
        bill.set(fields[2], total);
        bill.set(fields[3], localTotal);
        if (entries.size() > 1) {
            BigDecimal others = BigDecimal.ZERO;
            for (int i = 0; i < entries.size() - 1; i++) {
                others = others.add(nvl(entries.get(i).getBigDecimal(fields[1])));
            }
            entries.get(entries.size() - 1).set(fields[1], localTotal.subtract(others));
        } else if (entries.size() == 1) {
            entries.get(0).set(fields[1], localTotal);
        }
    }

    /**
     * Calculates both taxes of the rows from start on (count rows) from their receivable amounts,
     * totals them into the header and marks the result in the page cache; with updateView the
     * changed cells are refreshed. Nothing happens while trading tax is off.
     */
    public static void calculateTaxAndUpdateView(IFormView view, int start, int count, boolean updateView) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        if (!tradingTaxSwitch(bill)) {
            return;
        }
        DynamicObject recType = bill.getDynamicObject("receivingtype");
        BigDecimal holdRate = rate(recType, "holdpaytaxrate");
        BigDecimal selfRate = rate(recType, "selfdeclaredtaxrate");
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        int end = Math.min(entries.size(), start + count);
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        for (int i = Math.max(0, start); i < end; i++) {
            DynamicObject row = entries.get(i);
            BigDecimal recAmt = nvl(row.getBigDecimal("e_receivableamt"));
            BigDecimal holdTax = recAmt.multiply(holdRate).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            BigDecimal selfTax = recAmt.multiply(selfRate).divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
            row.set("e_holdpaytax", holdTax);
            row.set("e_localholdpaytax", calLocalAmt(bill, holdTax));
            row.set("e_selfdeclaredtax", selfTax);
            row.set("e_localselfdeclaredtax", calLocalAmt(bill, selfTax));
        }
        calHeadTax(bill, "dkdj");
        calHeadTax(bill, "zxsb");
        view.getPageCache().put(CACHE_TAX_RESULT, "true");
        if (updateView) {
            for (int i = Math.max(0, start); i < end; i++) {
                view.updateView("e_holdpaytax", i);
                view.updateView("e_localholdpaytax", i);
                view.updateView("e_selfdeclaredtax", i);
                view.updateView("e_localselfdeclaredtax", i);
            }
            if (!entries.isEmpty()) {
                view.updateView("e_localholdpaytax", entries.size() - 1);
                view.updateView("e_localselfdeclaredtax", entries.size() - 1);
            }
            view.updateView("holdpaytax");
            view.updateView("localholdpaytax");
            view.updateView("selfdeclaredtax");
            view.updateView("localselfdeclaredtax");
        }
    }

    /** After core bills were picked into rows from start on: calculates those rows' taxes. */
    public static void callSelectCoreBillBackFillTradingTax(IFormView view, int start, int count) {
        calculateTaxAndUpdateView(view, start, count, true);
    }

    /** After a row's receivable or actual amount changed: recalculates that row's taxes. */
    public static void calTaxByRecAmount(IFormView view, int row) {
        calculateTaxAndUpdateView(view, row, 1, true);
    }

    /**
     * After a row's core bill changed: its taxes no longer hold and are cleared. The tax fields are
     * set through the model, so the form recalculates the row's amounts and the totals.
     */
    public static void calRecAmountByClearTax(IFormView view, int row) {
        IDataModel model = view.getModel();
        if (!tradingTaxSwitch(model.getDataEntity()) || row < 0 || row >= model.getEntryRowCount(ENTRY)) {
            return;
        }
        if (nvl((BigDecimal) model.getValue("e_holdpaytax", row)).signum() != 0) {
            model.setValue("e_holdpaytax", BigDecimal.ZERO, row);
        }
        if (nvl((BigDecimal) model.getValue("e_selfdeclaredtax", row)).signum() != 0) {
            model.setValue("e_selfdeclaredtax", BigDecimal.ZERO, row);
        }
    }

    /** Row tax, row local tax, header tax and header local tax fields of a collection method. */
    private static String[] taxFields(String collectionMethod) {
        if ("dkdj".equals(collectionMethod)) {
            return new String[]{"e_holdpaytax", "e_localholdpaytax", "holdpaytax", "localholdpaytax"};
        }
        return new String[]{"e_selfdeclaredtax", "e_localselfdeclaredtax", "selfdeclaredtax", "localselfdeclaredtax"};
    }

    private static BigDecimal rate(DynamicObject recType, String field) {
        return recType != null && recType.containsProperty(field) ? nvl(recType.getBigDecimal(field)) : BigDecimal.ZERO;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
