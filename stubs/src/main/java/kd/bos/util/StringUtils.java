/*
 * Stand-in for the host platform: text checks of the platform utilities.
 */
package kd.bos.util;

public class StringUtils {
    /** Whether the text is one or more digits only (false for null or empty text). */
    public static boolean isNumeric(String s) {
        return kd.bos.dataentity.utils.StringUtils.isNumeric(s);
    }
}
