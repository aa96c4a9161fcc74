// Platform stand-in: one condition of a report's filter panel: the field and its value.
package kd.bos.entity.report;

import java.io.Serializable;

/** A filter field's name and value. */
public class FilterItemInfo implements Serializable {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
