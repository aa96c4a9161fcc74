// Platform stand-in: sides of a chart (labels, margins).
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right
}
