// Outside module stand-in: application caches by name, kept in memory.
package kd.swc.hsbp.common.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Application caches by name, kept in memory for the run.
 */
public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> CACHES = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized ISWCAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new SWCAppCache());
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void clear() {
        values.clear();
    }
}
