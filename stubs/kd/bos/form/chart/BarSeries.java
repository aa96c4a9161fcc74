// Platform stand-in: a bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name, "bar");
    }

    public void setBarWidth(String barWidth) {
        setPropValue("barWidth", barWidth);
    }
}
