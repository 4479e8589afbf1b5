package kd.fi.cas.xnyos;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * Group cooperation across tenants: one main tenant, ERP tenants whose business documents are
 * kept in their own system, and organisations whose documents live in another tenant than the one
 * the user is signed in to. The tenants are set in the cash-management parameters: application
 * parameters "xnyos_maintenant" (the main tenant) and "xnyos_erptenants" (comma separated), and
 * the organisation parameter "xnyos_tenant" (the tenant of the organisation's documents).
 */
public class BillTransXnyosCommon {

    /** The tenant the current user is signed in to. */
    public static String getLoginTenant() {
        return RequestContext.get().getTenantId();
    }

    /** Whether the tenant is the main tenant of the group. */
    public static boolean isMainTenant(String tenantId) {
        String main = SystemParameterHelper.getAppCustomParameter("xnyos_maintenant");
        return tenantId != null && main != null && tenantId.equals(main.trim());
    }

    /** Whether the tenant is an ERP tenant of the group. */
    public static boolean isErpTenant(String tenantId) {
        String erp = SystemParameterHelper.getAppCustomParameter("xnyos_erptenants");
        if (tenantId == null || erp == null) {
            return false;
        }
        return Arrays.stream(erp.split(",")).map(String::trim).anyMatch(tenantId::equals);
    }

    /** Whether the organisation's documents live in another tenant than the signed-in one. */
    public static boolean isMultiTenant(Long orgId) {
        Object tenant = SystemParameterHelper.getCASParamByOrgIds(orgId, "xnyos_tenant");
        if (tenant == null || tenant.toString().trim().isEmpty()) {
            return false;
        }
        return !tenant.toString().trim().equals(getLoginTenant());
    }
}
