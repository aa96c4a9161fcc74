// Platform stand-in: the style of a control: margin, padding and border.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** A control's style; getStyle gives it as client metadata (m, p, b). */
public class Style {
    private Margin margin;
    private Padding padding;
    private Border border;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setBorder(Border border) {
        this.border = border;
    }

    public Map<String, Object> getStyle() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (margin != null) {
            style.put("m", margin.toMap());
        }
        if (padding != null) {
            style.put("p", padding.toMap());
        }
        if (border != null) {
            style.put("b", border.toMap());
        }
        return style;
    }
}
