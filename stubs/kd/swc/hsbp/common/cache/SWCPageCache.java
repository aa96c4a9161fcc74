// Outside module stand-in: a page cache that keeps any value, as text in the page's own cache.
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import host.FormHost;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;

/**
 * A page cache that keeps any value in the cache of a page (given by its view or page id): strings as they are,
 * other values as JSON text, read back into the type asked for.
 */
public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    /** The cache of an open page; a page that is not open gets an empty cache of its own. */
    public SWCPageCache(String pageId) {
        IFormView view = FormHost.findView(pageId);
        this.pageCache = view == null ? new PageCache() : view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    public <T> T get(String key, Class<T> type) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        return type == String.class ? type.cast(text) : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    /** Values are written as they are put; nothing is left to save. */
    public void saveChanges() {
    }
}
