// Platform stand-in: kinds of chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
