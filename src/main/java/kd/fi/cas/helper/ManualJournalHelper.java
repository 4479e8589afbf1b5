package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Checks and look-ups for journal lines entered or imported by hand.
 */
public class ManualJournalHelper {

    /** The message of what is wrong with the business and book dates; empty when both are fine. */
    public static String checkDate(Date bizDate, Date bookDate) {
        if (bizDate == null) {
            return ResManager.loadKDString("“业务日期”不能为空。", "ManualJournalHelper_0", "fi-cas-helper", new Object[0]);
        }
        if (bookDate == null) {
            return ResManager.loadKDString("“记账日期”不能为空。", "ManualJournalHelper_1", "fi-cas-helper", new Object[0]);
        }
        if (day(bookDate) < day(bizDate)) {
            return ResManager.loadKDString("“记账日期”不能早于“业务日期”。", "ManualJournalHelper_2", "fi-cas-helper", new Object[0]);
        }
        return "";
    }

    /** -1 when neither side has an amount, -2 when both have, otherwise 1 for a debit and 2 for a credit. */
    public static int checkAmount(BigDecimal debit, BigDecimal credit) {
        boolean hasDebit = debit != null && debit.signum() != 0;
        boolean hasCredit = credit != null && credit.signum() != 0;
        if (!hasDebit && !hasCredit) {
            return -1;
        }
        if (hasDebit && hasCredit) {
            return -2;
        }
        return hasDebit ? 1 : 2;
    }

    /** The id of the period (bd_period) of the period type that holds the date; 0 when none does. */
    public static long getPeriodIdByDate(Date date, Long periodTypeId) {
        if (date == null || periodTypeId == null) {
            return 0L;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{
                new QFilter("periodtype", "=", periodTypeId), new QFilter("begindate", "<=", date),
                new QFilter("enddate", ">=", DateUtils.truncateDate(date))});
        return period == null ? 0L : period.getLong("id");
    }

    private static long day(Date date) {
        return DateUtils.truncateDate(date).getTime();
    }
}
