// Outside module stand-in: the base of HR data edit plugins.
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.field.FieldEdit;

/**
 * The base of HR data edit plugins: the platform's base-data plugin, with a helper that makes a field required.
 */
public class HRDataBaseEdit extends AbstractBasePlugIn {
    /** Makes the field of an editor required; no editor, nothing. */
    protected void setMustInput(FieldEdit edit) {
        if (edit != null) {
            edit.setMustInput(true);
        }
    }
}
