// Platform stand-in: the data of a chart: axes, series, legend, tooltip, margins and the paths of values
// the client evaluates as functions; toCharData gives it as the map sent to the client.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ChartData {
    final List<Axis> xAxis = new ArrayList<>();
    final List<Axis> yAxis = new ArrayList<>();
    final List<Series> series = new ArrayList<>();
    final Map<String, Object> legend = new LinkedHashMap<>();
    final Map<String, Object> tooltip = new LinkedHashMap<>();
    final Map<String, Object> grid = new LinkedHashMap<>();
    final List<List<Object>> funcPaths = new ArrayList<>();

    protected Map<String, Object> toCharData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("xAxis", xAxis.stream().map(Axis::toMap).collect(Collectors.toList()));
        data.put("yAxis", yAxis.stream().map(Axis::toMap).collect(Collectors.toList()));
        data.put("series", series.stream().map(Series::toMap).collect(Collectors.toList()));
        data.put("legend", new LinkedHashMap<>(legend));
        data.put("tooltip", new LinkedHashMap<>(tooltip));
        data.put("grid", new LinkedHashMap<>(grid));
        data.put("funcPath", new ArrayList<>(funcPaths));
        return data;
    }
}
