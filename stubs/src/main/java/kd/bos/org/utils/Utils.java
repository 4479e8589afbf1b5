/*
 * Stand-in for the host platform: small checks of the organisation utilities.
 */
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
