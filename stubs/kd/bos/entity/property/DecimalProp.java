// Platform stand-in: a decimal field with its precision and scale.
package kd.bos.entity.property;

import java.math.RoundingMode;

/** A decimal field: total digits (precision) and digits after the point (scale). */
public class DecimalProp extends FieldProp {
    private int precision = 23;
    private int scale = 10;
    private boolean enableNull;
    private boolean zeroShow;

    public DecimalProp() {
        setKind("decimal");
    }

    public DecimalProp(String name) {
        super(name, "decimal");
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** How values are rounded to the scale. */
    public RoundingMode getRoundingMode() {
        return RoundingMode.HALF_UP;
    }

    /** The range a value must lie in, "[min,max]"; empty bounds mean none. */
    public String getDataScope() {
        return "[,]";
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
