// Outside module stand-in: calls the plugins of an extension point: the default one and those registered for it.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Calls the plugins of one extension point: the module's default plugin and the extension plugins registered for
 * the point (see {@link HRPlugInProxyFactory#create}).
 *
 * @param <T> the plugin interface of the point
 */
public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final List<T> extensions;

    HRPluginProxy(T defaultPlugin, List<T> extensions) {
        this.defaultPlugin = defaultPlugin;
        this.extensions = extensions;
    }

    /** Calls the default plugin, then every extension, in order; returns their results. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.apply(defaultPlugin));
        }
        for (T extension : extensions) {
            results.add(call.apply(extension));
        }
        return results;
    }

    /** Calls the last registered extension in place of the default plugin, or the default plugin when none is. */
    public <R> R callReplaceIfPresent(Function<T, R> call) {
        if (!extensions.isEmpty()) {
            return call.apply(extensions.get(extensions.size() - 1));
        }
        return defaultPlugin == null ? null : call.apply(defaultPlugin);
    }
}
