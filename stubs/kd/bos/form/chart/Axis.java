// Platform stand-in: an axis of a chart: its name, kind, categories and other properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        values.put("name", name);
        values.put("type", type == null ? null : type.name());
    }

    public void setPropValue(String property, Object value) {
        values.put(property, value);
    }

    public void setCategorys(String[] categorys) {
        values.put("data", Arrays.asList(categorys));
    }

    /** The axis as chart data. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
