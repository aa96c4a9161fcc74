// Outside module stand-in: an application cache.
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
