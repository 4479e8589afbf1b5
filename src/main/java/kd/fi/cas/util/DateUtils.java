package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Date helpers of the cash-management plug-ins.
 */
public class DateUtils {

    /** Today at the start of the day. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The date at the start of its day; null stays null. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /**
     * The date at the start of its day (00:00:00.000) when isStart, otherwise at its end
     * (23:59:59.999); null stays null.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        c.set(Calendar.MINUTE, isStart ? 0 : 59);
        c.set(Calendar.SECOND, isStart ? 0 : 59);
        c.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return c.getTime();
    }

    /** The date moved by the given number of days (negative goes back). */
    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date moved back by the given number of days. */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /** The date moved by the given number of seconds (negative goes back). */
    public static Date getNextSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The earlier of the two dates; when one is null, the other. */
    public static Date getBeforeDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.after(b) ? b : a;
    }

    /**
     * Calendar days from begin to end, times of day ignored: 1 March to 31 March gives 30; negative
     * when end is earlier.
     */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(begin), toLocalDate(end));
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The date written in the given pattern, for example "yyyy-MM-dd"; null gives null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The text read in the given pattern; null or blank text gives null, text that does not fit
     * the pattern is refused.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期“%1$s”不符合格式%2$s。",
                    "DateUtils_0", "fi-cas-common", new Object[0]), text, pattern));
        }
    }
}
