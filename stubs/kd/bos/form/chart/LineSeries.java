// Platform stand-in: a line series of a chart.
package kd.bos.form.chart;

public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name, "line");
    }
}
