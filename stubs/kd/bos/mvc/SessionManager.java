// Platform stand-in: the session of the signed-in user: the views it has open, by page id.
package kd.bos.mvc;

import host.FormHost;
import kd.bos.form.IFormView;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, without running its plugins; null if no such page is open. */
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.findView(pageId);
    }
}
