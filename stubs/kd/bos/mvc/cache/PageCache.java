// Platform stand-in: the page cache of a page by its id: the open view's own cache, else one kept here.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import host.FormHost;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, kd.bos.form.PageCache> OTHER_PAGES = new HashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    /** A fresh start of the host: no page has cached anything. */
    public static void clearAll() {
        OTHER_PAGES.clear();
    }

    /** What was put in a page's cache before the page opened; taken once, by the page when it opens. */
    public static Map<String, String> takeBeforeOpen(String pageId) {
        kd.bos.form.PageCache kept = OTHER_PAGES.remove(pageId);
        return kept == null ? new HashMap<>() : kept.getAll();
    }

    private IPageCache target() {
        IFormView view = pageId == null ? null : FormHost.findView(pageId);
        return view != null ? view.getPageCache() : OTHER_PAGES.computeIfAbsent(pageId, k -> new kd.bos.form.PageCache());
    }

    @Override
    public String get(String key) {
        return target().get(key);
    }

    @Override
    public void put(String key, String value) {
        target().put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        target().put(values);
    }

    @Override
    public void remove(String key) {
        target().remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return target().getAll();
    }
}
