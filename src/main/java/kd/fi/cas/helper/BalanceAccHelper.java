package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bank reconciliation of accounts: an organisation enables it from a start period
 * (cas_rec_edc.recperiod); an account is reconciled by the organisation that manages it.
 */
public class BalanceAccHelper {

    /** Whether the account's managing organisation has bank reconciliation enabled on or before the date. */
    public static boolean validateRecInit(long accountBankId, Date endDate) {
        DynamicObject acct = QueryServiceHelper.queryOne("bd_accountbanks", "createorg",
                new QFilter[]{new QFilter("id", "=", accountBankId)});
        if (acct == null) {
            return false;
        }
        Date start = RecDecInitHelper.getStartDate(acct.getLong("createorg"));
        return start != null && (endDate == null || !start.after(endDate));
    }
}
