// Stand-in for the Kingdee BOS platform: the request's context, holding the signed-in user.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private Long userId;

    /**
     * One context is shared by every thread in this stub, unlike the platform, which keeps one per
     * request.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public Long getUserId() {
        return userId;
    }

    /** Signs a user in (the host's login). */
    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
