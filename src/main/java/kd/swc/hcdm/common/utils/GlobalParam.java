package kd.swc.hcdm.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Values handed from one event of a request to a later one on the same thread, such as data prepared for a whole
 * list page before its cells are packaged one by one.
 */
public final class GlobalParam {

    /**
     * Each thread sees only its own map. A value set on one thread is not visible from another.
     */
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(() -> new HashMap<>(8));

    private GlobalParam() {
    }

    /**
     * Keeps a value under a key for the current thread, replacing an earlier one.
     */
    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    /**
     * The value kept under the key on the current thread, or null.
     */
    public static Object get(String key) {
        // Null means either that the key was never set or that it was set to null.
        return PARAMS.get().get(key);
    }
}
