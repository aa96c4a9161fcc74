// Outside module stand-in: the base of edit plugins of versioned base data, with the summary panel of a stored record.
package kd.swc.hsbp.formplugin.web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import host.Store;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;

/**
 * The base of edit plugins of versioned base data. A stored record's summary panel ("summaryap") shows its version
 * ("versionlab"), its effective dates ("effdatelab"), who created it and when ("creatorlab") and who changed it last
 * and when ("modifierlab").
 */
public class SWCHisBaseDataSummaryEdit extends AbstractBasePlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject data = getModel().getDataEntity();
        if (Store.toId(data.getPkValue()) == 0L) {
            return;
        }
        setText("versionlab", data.getString("hisversion"));
        setText("effdatelab", format(data.getDate("bsed")) + " ~ " + format(data.getDate("bsled")));
        setText("creatorlab", name(data.getDynamicObject("creator")) + " " + format(data.getDate("createtime")));
        setText("modifierlab", name(data.getDynamicObject("modifier")) + " " + format(data.getDate("modifytime")));
    }

    /** Forms whose summary panel holds no such label show nothing. */
    private void setText(String key, String text) {
        Control control = getControl(key);
        if (control instanceof Label) {
            ((Label) control).setText(text == null ? "" : text.trim());
        }
    }

    private static String name(DynamicObject user) {
        return user == null ? "" : user.getString("name");
    }

    private static String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
