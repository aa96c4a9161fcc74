package kd.swc.hcdm.common.entity.salarystandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.swc.hcdm.common.stdtab.GradeRankValue;

/**
 * What the grade/rank range form (hcdm_stdgraderankform) gets and gives back: the contrast row it is
 * for, the carry bit (the number of standard ranks, used to split a code into grade and rank) and the
 * ranges chosen.
 */
public class GradeRankValueOutbound implements Serializable {

    /**
     * The object is serialized when it goes to and from the range form. Keep this value while the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private int rowIndex;

    private int carryBit;

    /**
     * Starts empty, so getValueList is never null, even before any setter is called.
     */
    private List<GradeRankValue> valueList = new ArrayList<>(10);

    public GradeRankValueOutbound() {
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getCarryBit() {
        return carryBit;
    }

    public void setCarryBit(int carryBit) {
        this.carryBit = carryBit;
    }

    public List<GradeRankValue> getValueList() {
        return valueList;
    }

    public void setValueList(List<GradeRankValue> valueList) {
        // A null list becomes an empty one, so callers can iterate the result without a null
        // check.
        this.valueList = valueList == null ? new ArrayList<>(10) : valueList;
    }
}
