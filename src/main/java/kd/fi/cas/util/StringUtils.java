package kd.fi.cas.util;

import java.util.Set;

/**
 * Text helpers of the cash-management plug-ins.
 */
public class StringUtils {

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
