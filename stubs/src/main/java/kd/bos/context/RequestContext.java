/*
 * Stand-in for the host platform: who is working (user), in which organisation and tenant. The
 * driver of the host sets them; the tenant is "default" unless set.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId = "default";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
