package kd.fi.cas.helper;

import kd.bos.context.RequestContext;

/**
 * Common helpers of the cash-management plug-ins.
 */
public class CasHelper {

    /** The id of the user who is working now. */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }
}
