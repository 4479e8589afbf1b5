package kd.fi.cas.util;

import java.math.BigDecimal;

/**
 * Reads values taken from imported files.
 */
public class Convert {

    /**
     * The amount written in a file cell: thousands separators, spaces, currency signs and a
     * trailing 元 are ignored, and an amount in parentheses or with a trailing minus is negative.
     * A blank cell is zero; text that is not an amount gives null.
     */
    public static BigDecimal toBigDecimal(String text) {
        if (text == null || text.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        String s = text.trim().replace(",", "").replace("，", "").replace(" ", "").replace("\u00A0", "");
        boolean negative = false;
        if (s.startsWith("(") && s.endsWith(")") || s.startsWith("（") && s.endsWith("）")) {
            negative = true;
            s = s.substring(1, s.length() - 1);
        }
        if (s.endsWith("元")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith("-") && s.length() > 1) {
            negative = !negative;
            s = s.substring(0, s.length() - 1);
        }
        if (s.startsWith("-") && s.length() > 1 && "¥￥$€£".indexOf(s.charAt(1)) >= 0) {
            negative = !negative;
            s = s.substring(1);
        }
        while (!s.isEmpty() && "¥￥$€£".indexOf(s.charAt(0)) >= 0) {
            s = s.substring(1);
        }
        if (!s.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?")) {
            return null;
        }
        BigDecimal value = new BigDecimal(s.startsWith("+") ? s.substring(1) : s);
        return negative ? value.negate() : value;
    }
}
