// Platform stand-in: the design metadata of a label.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

/** A label. */
public class LabelAp extends ControlAp<Label> {
    @Override
    protected String getType() {
        return "label";
    }

    @Override
    protected Label newControl() {
        return new Label();
    }
}
