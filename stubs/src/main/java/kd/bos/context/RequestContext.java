// Stand-in for the host platform's RequestContext: the current user and organization from the scenario.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 100L;

    public static RequestContext get() {
        return current;
    }

    public static void set(long userId, long orgId) {
        current = new RequestContext();
        current.currUserId = userId;
        current.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }
}
