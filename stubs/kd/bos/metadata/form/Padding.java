// Platform stand-in: the padding of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Padding per side, e.g. "4px". */
public class Padding {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setTop(String top) {
        values.put("t", top);
    }

    public void setRight(String right) {
        values.put("r", right);
    }

    public void setBottom(String bottom) {
        values.put("b", bottom);
    }

    public void setLeft(String left) {
        values.put("l", left);
    }

    /** The sides as client metadata (t, r, b, l). */
    public Map<String, Object> toMap() {
        return values;
    }
}
