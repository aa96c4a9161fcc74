// Outside module stand-in: a decimal field editor whose number of decimals can change while the form is open.
package kd.swc.hsbp.common.dynamic.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.DecimalEdit;

/**
 * A decimal field editor whose number of decimals (scale) can change while the form is open; the client is told
 * the new scale ("setScale").
 */
public class SWCDecimalEdit extends DecimalEdit {
    private Integer scale;

    /** The scale set last; null until set. */
    public Integer getScale() {
        return scale;
    }

    public void updateScale(int scale) {
        this.scale = scale;
        if (view != null) {
            view.getClientProxy().invokeControlMethod(getKey(), "setScale", scale);
        }
    }

    /** Sets the scale of a field of the view (of an entry, or of the header for a null entry key). */
    public static void updateScale(String entryKey, String fieldKey, int scale, IFormView view) {
        Control control = view.getControl(fieldKey);
        if (control instanceof SWCDecimalEdit) {
            ((SWCDecimalEdit) control).updateScale(scale);
        } else {
            view.getClientProxy().invokeControlMethod(entryKey == null ? fieldKey : entryKey + "." + fieldKey, "setScale", scale);
        }
    }
}
