// Outside module stand-in: a label built in code with a builder: key, text, font size, colour, corners, clickable.
package kd.swc.hsbp.common.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

/**
 * A label built in code: its key and text, and the font size, text colour, corner radius and clickability that its
 * client metadata carries ("fs", "fc", "rad", "clk").
 */
public class SWCLabelAp extends LabelAp {
    private Integer fontSize;
    private String foreColor;
    private String radius;
    private Boolean clickable;

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        putIfSet(control, "fs", fontSize);
        putIfSet(control, "fc", foreColor);
        putIfSet(control, "rad", radius);
        putIfSet(control, "clk", clickable);
        return control;
    }

    private static void putIfSet(Map<String, Object> control, String key, Object value) {
        if (value != null) {
            control.put(key, value);
        }
    }

    /** Builds a label of a key. */
    public static class Builder {
        private final SWCLabelAp label = new SWCLabelAp();

        public Builder(String key) {
            label.setKey(key);
        }

        public Builder setName(String name) {
            label.setName(new LocaleString(name));
            return this;
        }

        public Builder setFontSize(int fontSize) {
            label.fontSize = fontSize;
            return this;
        }

        public Builder setForeColor(String foreColor) {
            label.foreColor = foreColor;
            return this;
        }

        public Builder setRadius(String radius) {
            label.radius = radius;
            return this;
        }

        public Builder setClickable(boolean clickable) {
            label.clickable = clickable;
            return this;
        }

        public SWCLabelAp build() {
            return label;
        }
    }
}
