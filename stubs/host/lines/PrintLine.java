// Runner: the line "print": the active bill printed through the print plugins its metadata names.
package host.lines;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;

import host.FormHost;
import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.form.FormView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * "print" prints the active form's record as a print template would: the print plugins of the form's metadata
 * ("print") load the custom data source of the record, then the record's header fields and the rows the plugins
 * gave are printed; then the template's widgets (the metadata's "printwidgets") are output, each after the plugins'
 * beforeOutputWidget, and those shown and hidden are printed. The print engine itself (layout, output file) is not part
 * of the run.
 */
public class PrintLine implements ScriptLine {
    @Override
    public void run(String rest) {
        FormView view = FormHost.active();
        JSONArray names = Metadata.form(view.getFormId()).getJSONArray("print");
        Object pkId = view.getModel().getPKValue();
        CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(view.getEntityId(), pkId));
        List<String> plugins = new ArrayList<>();
        List<AbstractPrintPlugin> instances = new ArrayList<>();
        if (names != null) {
            for (Object name : names) {
                plugins.add(String.valueOf(name));
                try {
                    AbstractPrintPlugin plugin = (AbstractPrintPlugin) Class.forName(String.valueOf(name)).getDeclaredConstructor().newInstance();
                    instances.add(plugin);
                    plugin.loadCustomData(event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create print plugin " + name, e);
                }
            }
        }
        view.print("print " + view.getEntityId() + " " + pkId + " with " + plugins);
        DynamicObject data = view.getModel().getDataEntity();
        StringBuilder header = new StringBuilder();
        for (IDataEntityProperty prop : data.getDataEntityType().getProperties()) {
            Object value = data.get(prop.getName());
            if (!(prop instanceof EntryProp) && value != null) {
                header.append(header.length() == 0 ? "" : ", ").append(prop.getName()).append('=')
                    .append(printable(value));
            }
        }
        view.print("print header: " + header);
        for (DataRowSet row : event.getCustomDataRows()) {
            view.print("print row: " + row);
        }
        // the template's widgets are output: the plugins may hide each one first
        JSONArray widgets = Metadata.form(view.getFormId()).getJSONArray("printwidgets");
        if (widgets != null) {
            List<String> shown = new ArrayList<>();
            List<String> hidden = new ArrayList<>();
            for (Object widget : widgets) {
                BeforeOutputWidgetEvent output = new BeforeOutputWidgetEvent(String.valueOf(widget));
                instances.forEach(plugin -> plugin.beforeOutputWidget(output));
                (output.isHidden() ? hidden : shown).add(output.getWidgetKey());
            }
            view.print("print widgets " + shown + ", hidden " + hidden);
        }
    }

    /** A value as the print shows it: base data by name, multi-select base data as their names, dates as days. */
    private static Object printable(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getValues().containsKey("fbasedataid") ? printable(obj.get("fbasedataid")) : obj.getString("name");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(PrintLine::printable).collect(Collectors.toList());
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
    }
}
