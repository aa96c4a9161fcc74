// Outside module stand-in: the base of a side panel of related information: a click on a label opens its page.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of a side panel of related information: each label stands for a related page; a click on a label
 * opens that page in a new tab. The labels stand in the panels of the container "flexpanelrelateinfo".
 */
public class SWCRelatePageRightDynamicPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control panel = this.getView().getControl("flexpanelrelateinfo");
        if (!(panel instanceof Container)) {
            return;
        }
        for (Control item : ((Container) panel).getItems()) {
            if (item instanceof Container) {
                for (Control label : ((Container) item).getItems()) {
                    label.addClickListener(this);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            showRelatedPage(((Control) evt.getSource()).getKey());
        }
    }

    /** Opens the related page of a label: the form of the same key, for the object this panel belongs to. */
    protected void showRelatedPage(String currentRelatePageName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(currentRelatePageName);
        parameter.setCustomParam("currentObjectPKId", this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
}
