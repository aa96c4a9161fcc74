// Platform stand-in: the signed-in user's context; one user, one organisation, one currency, set by the runner.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 10L;
    }

    public String getUserId() {
        return "10";
    }

    public String getUserName() {
        return "admin";
    }

    public long getOrgId() {
        return 1L;
    }

    public long getCurrencyId() {
        return 1L;
    }

    public String getAccountId() {
        return "1";
    }
}
