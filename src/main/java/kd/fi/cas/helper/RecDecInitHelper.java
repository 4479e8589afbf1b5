package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Where the bank reconciliation of organisations starts (cas_rec_edc: org, recperiod, the period
 * from which the organisation reconciles its accounts) and what that means for bank journals.
 */
public class RecDecInitHelper {

    /** The first day of the organisation's bank-reconciliation start period; null when it has not enabled reconciliation. */
    public static Date getStartDate(long orgId) {
        DynamicObject edc = QueryServiceHelper.queryOne("cas_rec_edc", "recperiod.begindate as begindate",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return edc == null ? null : edc.getDate("begindate");
    }

    /**
     * Marks whether a bank journal takes part in bank reconciliation (isvalid): not when it is
     * booked before the reconciliation start of the account's opening organisation (or, when that
     * one has not enabled reconciliation, of the journal's organisation), since the opening
     * balances carry what happened before; otherwise it does.
     */
    public static void setValid(DynamicObject journal, Long openOrgId, Long orgId, Date bookDate) {
        Date start = openOrgId == null ? null : getStartDate(openOrgId);
        if (start == null && orgId != null) {
            start = getStartDate(orgId);
        }
        journal.set("isvalid", start == null || bookDate == null || !bookDate.before(start));
    }
}
