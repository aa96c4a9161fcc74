// Outside module stand-in: makes the proxy of an extension point from its default plugin and registered extensions.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the proxy of an extension point ("kd.sdk...IDecAdjApprExtPlugin#onImportValidate") from the module's
 * default plugin and the extensions registered for the point, in memory.
 */
public class HRPlugInProxyFactory {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();

    /**
     * The proxy of a point.
     *
     * @param defaultPlugin the module's own plugin
     * @param type the plugin interface
     * @param extPoint the name of the point
     * @param filter a narrowing of the extensions; null for all
     */
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        List<T> extensions = new ArrayList<>();
        synchronized (EXTENSIONS) {
            for (Object extension : EXTENSIONS.getOrDefault(extPoint, new ArrayList<>())) {
                extensions.add(type.cast(extension));
            }
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }

    /** Registers an extension plugin for a point (as a deployed extension would be). */
    public static void register(String extPoint, Object extension) {
        synchronized (EXTENSIONS) {
            EXTENSIONS.computeIfAbsent(extPoint, k -> new ArrayList<>()).add(extension);
        }
    }
}
