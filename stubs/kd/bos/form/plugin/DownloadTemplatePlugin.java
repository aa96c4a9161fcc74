// Platform stand-in: the base of the plugins of the form that downloads import templates.
package kd.bos.form.plugin;

import java.util.EventObject;

/** The base of the template download form's plugins: it listens to the form's buttons (download, new template). */
public class DownloadTemplatePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "newtemplate");
    }
}
