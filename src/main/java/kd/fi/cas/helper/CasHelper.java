package kd.fi.cas.helper;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.fi.cas.util.EmptyUtil;

/**
 * Common helpers of the cash-management plug-ins.
 */
public class CasHelper {

    /** Longest text kept in an ordinary text field; longer texts go to its large-text companion. */
    private static final int TEXT_FIELD_LENGTH = 255;

    /** The id of the user who is working now. */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * Null, blank text, an empty collection, map or array and a zero number are empty; any other
     * value (a record, a date, a boolean) is not.
     */
    public static boolean isEmpty(Object value) {
        return EmptyUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** Two records are equal when both are missing or both carry the same primary key. */
    public static boolean isEquals(DynamicObject one, DynamicObject other) {
        if (one == null || other == null) {
            return one == other;
        }
        return Objects.equals(String.valueOf(one.getPkValue()), String.valueOf(other.getPkValue()));
    }

    /** The text of a (possibly multi-language) field in the current language; null for no record. */
    public static String getLocalValue(DynamicObject obj, String property) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(property);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    /** Cuts a text to the length an ordinary text field holds. */
    public static String subFlag(String text) {
        if (text == null || text.length() <= TEXT_FIELD_LENGTH) {
            return text;
        }
        return text.substring(0, TEXT_FIELD_LENGTH);
    }
}
