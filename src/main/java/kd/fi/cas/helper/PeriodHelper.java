package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Periods (bd_period: periodtype, begindate, enddate) of organisations, by the period type of
 * their cashier initialisation.
 */
public class PeriodHelper {

    /** The organisation's finished cashier initialisation; null when it is missing or not finished. */
    public static DynamicObject getCasInitInfo(long orgId) {
        DynamicObject init = SystemStatusCtrolHelper.getInit(orgId);
        return SystemStatusCtrolHelper.isInitEnable(init) ? init : null;
    }

    /** The period of the organisation's period type that holds the date; null when none does. */
    public static DynamicObject getPeriodByDate(long orgId, Date date) {
        DynamicObject init = SystemStatusCtrolHelper.getInit(orgId);
        DynamicObject periodType = init == null ? null : init.getDynamicObject("periodtype");
        long periodId = periodType == null ? 0L : ManualJournalHelper.getPeriodIdByDate(date, periodType.getLong("id"));
        return periodId == 0L ? null : BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }
}
