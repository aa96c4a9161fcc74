// Outside module stand-in: an application cache.
package kd.swc.hsbp.common.cache;

/**
 * An application cache: values by key, shared by every page of the application.
 */
public interface ISWCAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);

    /** Removes every value. */
    void clear();
}
