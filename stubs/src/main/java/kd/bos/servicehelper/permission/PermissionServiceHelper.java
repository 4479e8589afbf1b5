/*
 * Stand-in for the host platform: function permissions. The signed-in user holds every permission
 * on every organisation in the database (bos_org); any other user holds none.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return permOrgs(userId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum, String permItemId) {
        return permOrgs(userId);
    }

    private static HasPermOrgResult permOrgs(long userId) {
        List<Long> orgIds = new ArrayList<>();
        boolean signedIn = userId != 0L && userId == RequestContext.get().getCurrUserId();
        if (signedIn) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
                orgIds.add(org.getLong("id"));
            }
        }
        return new HasPermOrgResult(signedIn, orgIds);
    }
}
