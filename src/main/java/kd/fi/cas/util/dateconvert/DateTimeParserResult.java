package kd.fi.cas.util.dateconvert;

import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * A date and/or time of day read from a file cell by {@link DatetimeConvert}. Either part may be
 * missing; a time-only value can borrow the date part of another value.
 */
public class DateTimeParserResult implements Comparable<DateTimeParserResult> {
    private DatePart datePart;
    private final boolean hasTimePart;
    private final int hour;
    private final int minute;
    private final int second;

    DateTimeParserResult(DatePart datePart) {
        this.datePart = datePart;
        this.hasTimePart = false;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
    }

    DateTimeParserResult(DatePart datePart, int hour, int minute, int second) {
        this.datePart = datePart;
        this.hasTimePart = true;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public boolean isHasDatePart() {
        return datePart != null;
    }

    public boolean isHasTimePart() {
        return hasTimePart;
    }

    /** True for a time of day without a date. */
    public boolean isOnlyTime() {
        return hasTimePart && datePart == null;
    }

    public DatePart getDatePart() {
        return datePart;
    }

    public void setDatePart(DatePart datePart) {
        this.datePart = datePart;
    }

    /** Earlier values first; a value without a date comes before one with a date. */
    @Override
    public int compareTo(DateTimeParserResult other) {
        if (datePart == null || other.datePart == null) {
            if (datePart != other.datePart) {
                return datePart == null ? -1 : 1;
            }
        } else {
            int c = datePart.toString().compareTo(other.datePart.toString());
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(secondOfDay(), other.secondOfDay());
    }

    private int secondOfDay() {
        return hour * 3600 + minute * 60 + second;
    }

    /** "yyyy-MM-dd HH:mm:ss", or only the part there is: "yyyy-MM-dd" or "HH:mm:ss". */
    @Override
    public String toString() {
        String time = String.format("%02d:%02d:%02d", hour, minute, second);
        if (datePart == null) {
            return hasTimePart ? time : "";
        }
        return hasTimePart ? datePart + " " + time : datePart.toString();
    }

    /**
     * The date of a value. A date written with the year last ("03/04/2024") may be meant day first
     * or month first: it is read day first when that is a valid date, otherwise month first, and
     * setMonthFirst reads it month first when the other dates of the file show that order.
     */
    public static class DatePart {
        private final int year;
        private final int first;
        private final int second;
        private final boolean yearFirst;
        private boolean monthFirst;

        /** A date written year, month, day. */
        DatePart(int year, int month, int day) {
            this(year, month, day, true, true);
        }

        /** A date written with the year last: first and second are the two numbers before it. */
        DatePart(int first, int second, int year, boolean monthFirst) {
            this(year, first, second, false, monthFirst);
        }

        private DatePart(int year, int first, int second, boolean yearFirst, boolean monthFirst) {
            this.year = year;
            this.first = first;
            this.second = second;
            this.yearFirst = yearFirst;
            this.monthFirst = monthFirst;
        }

        /** False when the date is read with the month before the day (year-first dates never are). */
        public boolean isDayFirst() {
            return yearFirst || !monthFirst;
        }

        /** Reads a date written with the year last as month, day, year. */
        public void setMonthFirst() {
            if (!yearFirst) {
                monthFirst = true;
            }
        }

        /** Whether the date as now read is a real calendar date. */
        public boolean check() {
            return toLocalDate() != null;
        }

        private int month() {
            return yearFirst || monthFirst ? first : second;
        }

        private int day() {
            return yearFirst || monthFirst ? second : first;
        }

        LocalDate toLocalDate() {
            try {
                return LocalDate.of(year, month(), day());
            } catch (DateTimeException e) {
                return null;
            }
        }

        /** "yyyy-MM-dd". */
        @Override
        public String toString() {
            return String.format("%04d-%02d-%02d", year, month(), day());
        }
    }
}
