package kd.fi.cas.util;

import java.util.Set;

/**
 * Text helpers of the cash-management plug-ins; all of them accept null.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** True for null, an empty text or one of whitespace only. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text without leading and trailing whitespace; null stays null. */
    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Removes the invisible characters a file cell may start with: whitespace, full-width and
     * non-breaking spaces, byte-order marks, zero-width and other control characters.
     */
    public static String leftTrimEscape(String value) {
        if (value == null) {
            return null;
        }
        int start = 0;
        while (start < value.length()) {
            char c = value.charAt(start);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && !Character.isISOControl(c)
                    && c != '\uFEFF' && c != '\u200B') {
                break;
            }
            start++;
        }
        return value.substring(start);
    }

    /**
     * Splits the text into groups of the given length joined by the separator, as account numbers
     * are shown: ("6222021234", 4, " ") gives "6222 0212 34". Null gives an empty text.
     */
    public static String splitString(String value, int groupLength, String separator) {
        if (value == null) {
            return "";
        }
        if (groupLength <= 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length() + value.length() / groupLength);
        for (int i = 0; i < value.length(); i += groupLength) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(value, i, Math.min(i + groupLength, value.length()));
        }
        return sb.toString();
    }

    /** The name of a file without its directories and extension: "/a/b/6222.xlsx" gives "6222". */
    public static String getShortName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Writes the values as an SQL value list, "(1,2,3)", for an "in" condition; callers pass ids.
     */
    public static String setToString(Set<?> values) {
        StringBuilder sb = new StringBuilder("(");
        for (Object value : values) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.append(')').toString();
    }
}
