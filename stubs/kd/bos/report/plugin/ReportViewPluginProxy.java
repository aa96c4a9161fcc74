// Platform stand-in: hands a report form's events to its report plugins.
package kd.bos.report.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

/** Fires the package-data event of report cells on the report plugins. */
public class ReportViewPluginProxy extends FormViewPluginProxy {
    private final List<AbstractReportFormPlugin> reportPlugins = new ArrayList<>();

    public void addReportPlugin(AbstractReportFormPlugin plugin) {
        reportPlugins.add(plugin);
    }

    public void firePackageData(PackageDataEvent event) {
        for (AbstractReportFormPlugin plugin : reportPlugins) {
            plugin.packageData(event);
        }
    }
}
