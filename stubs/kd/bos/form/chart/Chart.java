// Platform stand-in: a chart control: it builds its chart data (axes, series, legend, tooltip) and on refresh
// hands it to the view.
package kd.bos.form.chart;

import java.util.List;

import kd.bos.form.control.Control;

public class Chart extends Control {
    private ChartData chartData = new ChartData();
    private boolean merge = true;

    public Chart(String key) {
        super(key);
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        chartData.xAxis.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        chartData.yAxis.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries series = new BarSeries(name);
        chartData.series.add(series);
        return series;
    }

    public LineSeries createLineSeries(String name) {
        LineSeries series = new LineSeries(name);
        chartData.series.add(series);
        return series;
    }

    public void setShowLegend(boolean show) {
        chartData.legend.put("show", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        chartData.legend.put("left", x == null ? null : x.name());
        chartData.legend.put("top", y == null ? null : y.name());
    }

    public void setLegendPropValue(String property, Object value) {
        chartData.legend.put(property, value);
    }

    public void setShowTooltip(boolean show) {
        chartData.tooltip.put("show", show);
    }

    public void addTooltip(String property, Object value) {
        chartData.tooltip.put(property, value);
    }

    public void setMargin(Position position, String margin) {
        chartData.grid.put(position.name(), margin);
    }

    /** A path of a value the client evaluates as a function. */
    public void addFuncPath(List<Object> path) {
        chartData.funcPaths.add(path);
    }

    /** Whether the next data is merged into what the client shows. */
    public void setMerge(boolean merge) {
        this.merge = merge;
    }

    /** Sends the chart data to the view. */
    public void refresh() {
        view.getClientProxy().invokeControlMethod(key, merge ? "refresh" : "refresh(replace)", chartData.toCharData());
    }
}
