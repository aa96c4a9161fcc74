// Outside module stand-in: the date confirm page (hsbp_dateconfirm): the user picks a date and OK returns it to the page that asked.
package kd.swc.hsbp.formplugin.web;

import java.util.Date;
import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The page shows its custom parameters' content and takes a date ("date"); OK ("btnok") returns the date as a Date
 * and closes, refusing an empty date when the caller made it required ("mustInput").
 */
public class SWCDateConfirmPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Date date = (Date) this.getModel().getValue("date");
        if (date == null && Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam("mustInput"))) {
            this.getView().showTipNotification(this.getView().getFormShowParameter().getCustomParam("dateCaption") + "：请填写日期。");
            return;
        }
        this.getView().returnDataToParent(date);
        this.getView().close();
    }
}
