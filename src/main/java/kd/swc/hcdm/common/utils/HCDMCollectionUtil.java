package kd.swc.hcdm.common.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Small collection helpers of the compensation module.
 */
public final class HCDMCollectionUtil {

    private HCDMCollectionUtil() {
    }

    /**
     * Adds a value to the set kept under a key, creating the set the first time the key is seen.
     */
    public static <K, V> void putSetIntoMap(Map<K, Set<V>> map, K key, V value) {
        // Each key's values are kept in a HashSet, so a value added twice for one key is kept
        // once.
        map.computeIfAbsent(key, k -> new HashSet<>(8)).add(value);
    }
}
