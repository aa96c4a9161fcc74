// Platform stand-in: the label of a chart series: shown or not, position, colour, distance and formatter.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Label {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setShow(Boolean show) {
        values.put("show", show);
    }

    public void setPosition(Position position) {
        values.put("position", position == null ? null : position.name());
    }

    public void setColor(String color) {
        values.put("color", color);
    }

    public void setDistance(String distance) {
        values.put("distance", distance);
    }

    public void setFormatter(String formatter) {
        values.put("formatter", formatter);
    }

    /** The label as chart data. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }
}
