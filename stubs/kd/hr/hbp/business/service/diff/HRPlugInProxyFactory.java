// Outside module stand-in: makes the proxy of an extension point from its default plugin and registered extensions.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the proxy of an extension point ("kd.sdk...IDecAdjApprExtPlugin#onImportValidate") from the module's
 * default plugin and the extensions installed for the point (the metadata's "extensions", as deployed extensions are
 * registered).
 */
public class HRPlugInProxyFactory {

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
        for (String className : host.Metadata.extensions(extPoint)) {
            try {
                extensions.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + className, e);
            }
        }
        return new HRPluginProxy<>(defaultPlugin, extensions);
    }
}
