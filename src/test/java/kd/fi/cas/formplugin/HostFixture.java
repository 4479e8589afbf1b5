package kd.fi.cas.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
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
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An open, real bank account (number = account number) of the organisation, kept in the currency. */
    public static DynamicObject bankAccount(String accountNumber, DynamicObject org, DynamicObject currency) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        for (String field : new String[]{"company", "org", "createorg", "openorg"}) {
            acct.set(field, org);
        }
        acct.set("number", accountNumber);
        acct.set("name", accountNumber);
        acct.set("bankaccountnumber", accountNumber);
        acct.set("acctstatus", "normal");
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", currency);
        SaveServiceHelper.save(new DynamicObject[]{acct});
        return acct;
    }
}
