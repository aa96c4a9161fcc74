// Platform stand-in: the signed-in user's context; one user, one organisation, one currency, set by the runner.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public static RequestContext getOrCreate() {
        return CONTEXT;
    }

    /** Sets the context on a worker thread; there is one context for the whole run. */
    public static void copyAndSet(RequestContext context) {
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

    public String getTenantId() {
        return "tenant";
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    /** The kind of client the user works in: the runner is a web client. */
    public String getClient() {
        return "Web";
    }

    public String getTraceId() {
        return "trace-1";
    }

    public String getGlobalSessionId() {
        return "session-1";
    }
}
