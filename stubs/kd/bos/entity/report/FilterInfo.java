// Platform stand-in: the values of a report's filter panel.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Filter items by field name; the filter grid's conditions by the entity it filters. */
public class FilterInfo implements Serializable {
    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();
    private final Map<String, List<QFilter>> gridFilters = new LinkedHashMap<>();

    /** Sets a filter field's value (the platform fills the filter from the filter panel). */
    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        return items.get(propName);
    }

    /** The filter grid's conditions, by the entity number the grid filters. */
    public Map<String, List<QFilter>> getGridFilters() {
        return gridFilters;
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

    /** The conditions as the report shows them: field: value; base data by number. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (FilterItemInfo item : items.values()) {
            text.append(text.length() == 0 ? "" : "; ").append(item.getPropName()).append(": ").append(show(item.getValue()));
        }
        return text.toString();
    }

    private static String show(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object ref = obj.getValues().containsKey("fbasedataid") ? obj.get("fbasedataid") : null;
            return ref instanceof DynamicObject ? show(ref) : String.valueOf(obj.getString("number") == null ? obj.getPkValue() : obj.getString("number"));
        }
        if (value instanceof java.util.Collection) {
            java.util.List<String> shown = new java.util.ArrayList<>();
            for (Object item : (java.util.Collection<?>) value) {
                shown.add(show(item));
            }
            return String.join(",", shown);
        }
        if (value instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd").format((java.util.Date) value);
        }
        return String.valueOf(value);
    }
}
