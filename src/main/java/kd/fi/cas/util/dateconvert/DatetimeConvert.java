/*
 * Reads a date at the start of the text by trying three layouts in turn: year first, year last,
 * then eight compact digits. Whatever follows the date, after an optional "T", has to be a time in
 * full. A date the calendar does not have, a time out of range, or text left over gives null.
 */
package kd.fi.cas.util.dateconvert;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the dates and times written in bank statement files, whatever their layout:
 * "2024-03-05", "2024/3/5", "2024.03.05", "2024年3月5日", "20240305", "05/03/2024" (day or month
 * first), each optionally followed by a time "9:30", "09:30:15", "09:30:15.123", "9时30分15秒" or
 * "093015", the compact "20240305093015", or a time alone.
 */
public class DatetimeConvert {
    private static final Pattern YEAR_FIRST = Pattern.compile("(\\d{4})\\s*[-/.年]\\s*(\\d{1,2})\\s*[-/.月]\\s*(\\d{1,2})\\s*日?");
    private static final Pattern YEAR_LAST = Pattern.compile("(\\d{1,2})\\s*[-/.]\\s*(\\d{1,2})\\s*[-/.]\\s*(\\d{4})");
    /**
     * The lookahead refuses eight digits followed by one to five more before a non-digit or the
     * end, so "202403051" is no date, while "20240305093015" leaves "093015" for the time.
     */
    private static final Pattern COMPACT_DATE = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?!\\d{1,5}(?:\\D|$))");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})\\s*[:时]\\s*(\\d{1,2})(?:\\s*[:分]\\s*(\\d{1,2})(?:\\.\\d{1,9})?\\s*秒?)?");
    private static final Pattern COMPACT_TIME = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})");

    /**
     * The date and time in the text, or null when the text holds none.
     *
     * @param allowOnlyTime whether a time of day without a date is accepted
     */
    public static DateTimeParserResult toDatetime(String text, boolean allowOnlyTime) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.isEmpty()) {
            return null;
        }
        DateTimeParserResult.DatePart datePart = null;
        String rest = s;
        Matcher m = YEAR_FIRST.matcher(s);
        if (m.lookingAt()) {
            datePart = new DateTimeParserResult.DatePart(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)));
        } else if ((m = YEAR_LAST.matcher(s)).lookingAt()) {
            int first = toInt(m.group(1));
            int second = toInt(m.group(2));
            int year = toInt(m.group(3));
            datePart = new DateTimeParserResult.DatePart(first, second, year, false);
            // The date is read day first, so "05/03/2024" is 5 March; "05/13/2024" has no month
            // 13, so it is read again month first as 13 May.
            if (!datePart.check()) {
                datePart = new DateTimeParserResult.DatePart(first, second, year, true);
            }
        } else if ((m = COMPACT_DATE.matcher(s)).lookingAt()) {
            datePart = new DateTimeParserResult.DatePart(toInt(m.group(1)), toInt(m.group(2)), toInt(m.group(3)));
        }
        if (datePart != null) {
            // A layout can match numbers that are no date, such as "2024-02-30"; such text gives
            // null rather than a wrong date.
            if (!datePart.check()) {
                return null;
            }
            // The date's matcher ends where the time may begin; a "T" between them is dropped, as
            // in "2024-03-05T09:30".
            rest = s.substring(m.end()).trim();
            if (rest.startsWith("T") || rest.startsWith("t")) {
                rest = rest.substring(1).trim();
            }
            if (rest.isEmpty()) {
                return new DateTimeParserResult(datePart);
            }
        } else if (!allowOnlyTime) {
            return null;
        }
        m = TIME.matcher(rest);
        if (!m.matches()) {
            m = COMPACT_TIME.matcher(rest);
            // Six bare digits count as a time only after a date, so "093015" alone is not read as
            // 09:30:15.
            if (datePart == null || !m.matches()) {
                return null;
            }
        }
        int hour = toInt(m.group(1));
        int minute = toInt(m.group(2));
        // The seconds group stays unmatched for "9:30", which then reads as 09:30:00.
        int second = m.groupCount() >= 3 && m.group(3) != null ? toInt(m.group(3)) : 0;
        // The patterns take up to two digits per field, so "25:70" matches and is refused here.
        if (hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        return new DateTimeParserResult(datePart, hour, minute, second);
    }

    private static int toInt(String digits) {
        return Integer.parseInt(digits);
    }
}
