/*
 * Stand-in for the host platform: who is working (user) and in which organisation. The driver of
 * the host sets both.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;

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

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
