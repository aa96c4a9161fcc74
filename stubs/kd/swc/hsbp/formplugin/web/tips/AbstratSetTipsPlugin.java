// Outside module stand-in: the base of forms that show tips: each tip's text goes to the label of its key.
package kd.swc.hsbp.formplugin.web.tips;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.tips.TipsInfo;

/**
 * The base of forms that show tips: before the data is bound, the text of each tip of the form goes to the label
 * with the tip's key.
 */
public abstract class AbstratSetTipsPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<TipsInfo> tips = getAllTipsInfo();
        if (tips == null) {
            return;
        }
        for (TipsInfo tip : tips) {
            Control control = this.getControl(tip.getKey());
            if (control instanceof Label) {
                ((Label) control).setText(tip.getContent());
            }
        }
    }

    /** The tips of the form. */
    protected abstract List<TipsInfo> getAllTipsInfo();
}
