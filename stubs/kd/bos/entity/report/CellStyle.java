// Platform stand-in: the style of one grid cell: row, field and colours.
package kd.bos.entity.report;

import java.io.Serializable;

/** A cell (row and field) with its fore colour. */
public class CellStyle implements Serializable {
    private int row;
    private String fieldKey;
    private String foreColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return row + "/" + fieldKey + ":" + foreColor;
    }
}
