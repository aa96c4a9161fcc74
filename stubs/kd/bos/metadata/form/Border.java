// Platform stand-in: the borders of a control's style (CSS-like values per side).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Border per side, e.g. "1px solid #e5e5e5". */
public class Border {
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
