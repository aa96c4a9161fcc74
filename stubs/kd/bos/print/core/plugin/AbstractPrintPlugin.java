// Platform stand-in: the base of print plugins; the print engine is not part of the run.
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/** Events of a print (custom data loading, widget output) and the parameters the print was started with. */
public class AbstractPrintPlugin {
    private final Map<String, Object> extParam = new HashMap<>();

    /** The parameters handed to the print by the code that started it. */
    public Map<String, Object> getExtParam() {
        return extParam;
    }

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }
}
