/*
 * Stand-in for the host platform: the signed-in user (set on RequestContext by the driver).
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
