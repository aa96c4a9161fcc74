// Platform stand-in: the values of a report's filter panel.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Filter items by field name. */
public class FilterInfo implements Serializable {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    public Object getValue(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? null : item.getValue();
    }

    /** The value as text; base data as its id. */
    public String getString(String propName) {
        Object value = getValue(propName);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }
}
