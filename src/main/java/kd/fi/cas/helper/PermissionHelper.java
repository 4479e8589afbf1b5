package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function permission checks: whether a user holds a permission item of an entity in an
 * application on an organisation.
 */
public class PermissionHelper {
    private static final String CAS_APP = "cas";

    /** Whether the current user holds the permission item of the entity in the cash app on the organisation. */
    public static boolean checkCurrentUserPermission(Long orgId, String entityId, String permItemId) {
        return checkCurrentUserPermission(AppMetadataCache.getAppInfo(CAS_APP).getId(), orgId, entityId, permItemId);
    }

    /** Whether the current user holds the permission item of the entity in the app on the organisation. */
    public static boolean checkCurrentUserPermission(String appId, long orgId, String entityId, String permItemId) {
        return checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, entityId, permItemId);
    }

    /** Whether the user holds the permission item of the entity in the app on the organisation. */
    public static boolean checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        return orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId);
    }

    /** Whether the user holds the permission item of the entity in the app on any organisation. */
    public static boolean checkPermission(Long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        return orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty();
    }

    /** The organisations on which the user holds the permission item, or the mark that it is all of them. */
    public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityId, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, permItemId);
        return new HasPermDimObjResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
    }
}
