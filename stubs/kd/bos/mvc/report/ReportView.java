// Platform stand-in: the view of a report form; its plugin service also fires report events on its report plugins.
package kd.bos.mvc.report;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.ReportViewPluginProxy;

public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, JSONObject meta, FormView parent, MainEntityType type) {
        super(parameter, meta, parent, type);
    }

    /** A report list control ("reportlist" in the metadata's controls) gets the data plugin the metadata names ("reportPlugin"). */
    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        JSONObject declared = getMeta().getJSONObject("controls");
        if (declared != null && "reportlist".equals(declared.getString(key))) {
            kd.bos.report.ReportList list = new kd.bos.report.ReportList();
            list.setKey(key);
            list.setReportPluginClassName(getMeta().getString("reportPlugin"));
            return list;
        }
        return super.createControl(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == FormViewPluginProxy.class) {
            ReportViewPluginProxy proxy = new ReportViewPluginProxy();
            for (AbstractFormPlugin plugin : plugins) {
                proxy.getPlugIns().add(plugin);
                if (plugin instanceof AbstractReportFormPlugin) {
                    proxy.addReportPlugin((AbstractReportFormPlugin) plugin);
                }
            }
            return (T) proxy;
        }
        return super.getService(serviceClass);
    }
}
