package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rules of payments that cross from the bank accounts into the settlement centre.
 */
public class PayBillCrossHelper {
    /** Financial organisation type (field finorgtype of the account) of a settlement centre. */
    private static final String SETTLEMENT_CENTRE = "1";

    /** Whether the bank account is an inner account held at the settlement centre. */
    public static boolean isIfmBankAcc(DynamicObject accountBank) {
        if (accountBank == null) {
            return false;
        }
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountbanks", "finorgtype",
                new QFilter("id", "=", accountBank.getPkValue()).toArray());
        return account != null && SETTLEMENT_CENTRE.equals(account.getString("finorgtype"));
    }
}
