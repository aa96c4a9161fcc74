// Platform stand-in: a cache shared by the servers; here a map in memory.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Text values by key. */
public class DistributeSessionlessCache {
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
