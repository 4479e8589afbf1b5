package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Starts the host on a new database with a signed-in user of one organisation. */
public class HostFixture {
    public DynamicObject user;
    public DynamicObject org;

    public HostFixture() {
        Host.start();
        user = save("bos_user", "number", "u01", "name", "Cashier");
        org = save("bos_org", "number", "o01", "name", "Head office");
        Host.signIn((Long) user.getPkValue(), (Long) org.getPkValue());
    }

    public static DynamicObject save(String entity, Object... values) {
        return update(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    /** Sets the field/value pairs on a record or row. */
    public static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** Sets the field/value pairs on the record and saves it. */
    public static DynamicObject update(DynamicObject obj, Object... values) {
        SaveServiceHelper.save(new DynamicObject[]{set(obj, values)});
        return obj;
    }

    /** An open, real bank account (number = account number) of the organisation, kept in the currency; more field/value pairs override. */
    public static DynamicObject bankAccount(String accountNumber, DynamicObject org, DynamicObject currency, Object... more) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        for (String field : new String[]{"company", "org", "createorg", "openorg"}) {
            acct.set(field, org);
        }
        acct.set("number", accountNumber);
        acct.set("name", accountNumber);
        acct.set("bankaccountnumber", accountNumber);
        acct.set("acctstatus", "normal");
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        return update(acct, more);
    }

    /** A parameter of the cash management app for the organisation. */
    public static DynamicObject parameter(DynamicObject org, String key, String value) {
        return save("bos_appparameter", "app", "cas", "org", org, "paramkey", key, "paramvalue", value);
    }

    /** yyyy-MM-dd or yyyy-MM-dd HH:mm:ss */
    public static Date d(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    /** The bill numbers of the rows of the list. */
    public static List<String> billnos(ListView list) {
        return list.getBillList().getRows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    /** Selects the first row of each bill. */
    public static void select(ListView list, String... billnos) {
        List<String> shown = billnos(list);
        list.getBillList().selectRows(Arrays.stream(billnos).mapToInt(shown::indexOf).toArray());
    }
}
