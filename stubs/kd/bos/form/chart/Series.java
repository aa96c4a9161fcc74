// Platform stand-in: a series of a chart: its name, type, colour, label and other properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Series(String name, String type) {
        values.put("name", name);
        values.put("type", type);
    }

    public void setPropValue(String property, Object value) {
        values.put(property, value);
    }

    public void setItemColor(String color) {
        Map<String, Object> itemStyle = new LinkedHashMap<>();
        itemStyle.put("color", color);
        values.put("itemStyle", itemStyle);
    }

    public void setLabel(Label label) {
        values.put("label", label == null ? null : label.toMap());
    }

    /** The series as chart data. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
