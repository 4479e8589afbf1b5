package kd.fi.cas.util;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Emptiness checks shared by the cash-management plug-ins: null, a blank text, an empty collection,
 * map or array, and a zero number all count as empty.
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
