/*
 * Builds the records the matching tests need on the organisation inherited from HostFixture. The
 * constructor marks that organisation with fisbankroll and saves a CNY currency (two-place
 * precision, sign ¥) and account A1. payBill, recBill and detail then save records on that
 * organisation, account and currency at DAY. open passes the same three values as a caller would.
 * rows, select and stored read the page and the database by bill number.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.HostFixture;

/** A bank organisation with a CNY account, its bills and transaction details, and the manual matching page over them. */
public class MatchData extends HostFixture {
    /**
     * The shared business date; tests shift it by whole days in milliseconds.
     */
    public static final Date DAY = new GregorianCalendar(2024, 2, 1).getTime();
    public final DynamicObject cny;
    public final DynamicObject acct;

    public MatchData() {
        update(org, "fisbankroll", true);
        cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2, "sign", "¥");
        acct = save("bd_accountbanks", "number", "A1", "name", "基本户", "bankaccountnumber", "6222001", "createorg", org);
    }

    /**
     * Any extra field and value pairs are handed to update after the save; the default payee and
     * bank number match detail's counterparty.
     */
    public DynamicObject payBill(String no, String pay, Object... more) {
        return update(save("cas_paybill", "billno", no, "billstatus", "D", "org", org, "payeracctbank", acct, "dpcurrency", cny,
                "unmatchamountpay", new BigDecimal(pay), "matchflag", "0", "paydate", DAY, "payeename", "Supplier A",
                "recaccbankname", "Supplier A", "payeebanknum", "9555"), more);
    }

    public DynamicObject recBill(String no, String rec) {
        return save("cas_recbill", "billno", no, "billstatus", "D", "org", org, "accountbank", acct, "currency", cny,
                "unmatchamountrec", new BigDecimal(rec), "matchflag", "0", "payeedate", DAY, "payername", "Customer B");
    }

    /**
     * Credit and debit are parsed as BigDecimal; oppunit and oppbanknumber default to payBill's
     * payee so counterparty filters keep the pair unless they are overridden.
     */
    public DynamicObject detail(String no, String credit, String debit, Object... more) {
        return update(save("bei_transdetail", "billno", no, "company", org, "accountbank", acct, "currency", cny, "bizdate", DAY,
                "creditamount", new BigDecimal(credit), "debitamount", new BigDecimal(debit), "oppunit", "Supplier A",
                "oppbanknumber", "9555"), more);
    }

    /** Opens the matching page as a caller does: the organisation, account and currency, then the given parameters. */
    public FormView open(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cas_manualmatch");
        p.setCustomParam("filter_org", org.getPkValue());
        p.setCustomParam("filter_accountbank", ids(acct));
        p.setCustomParam("filter_currency", ids(cny));
        // Parameters are read as key and value pairs, and a key repeating a default replaces it;
        // an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.openForm(p);
    }

    public static JSONArray ids(DynamicObject... objs) {
        // Primary keys in the given order, as a JSON array.
        return new JSONArray(Arrays.stream(objs).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    public static List<String> rows(FormView v, String list) {
        // Bill numbers in the order they are first shown, with repeats dropped.
        return ((BillList) v.getControl(list)).getRows().stream().map(r -> r.getString("billno")).distinct().collect(Collectors.toList());
    }

    public static void select(FormView v, String list, String... nos) {
        // Rows are picked by their position in the distinct number list.
        List<String> shown = rows(v, list);
        ((BillList) v.getControl(list)).selectRows(Arrays.stream(nos).mapToInt(shown::indexOf).toArray());
    }

    /** A field of a record as the database holds it (an amount without trailing zeros). */
    public static String stored(String entity, String billno, String field) {
        Object v = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("billno", "=", billno)}).get(field);
        // Amounts lose trailing zeros, so 200.00 reads "200"; other values go through
        // String.valueOf, so null reads "null".
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
