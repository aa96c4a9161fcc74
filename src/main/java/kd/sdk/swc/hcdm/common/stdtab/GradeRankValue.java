package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * A range of grade/rank cells given by codes. A code numbers the cells grade by grade: with
 * carryBit standard ranks, code = gradeIndex0 * carryBit + rankIndex0 (both 0-based), so with 3
 * ranks the second grade's first rank is 3. begin and end are inclusive.
 */
public class GradeRankValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No order between begin and end is enforced here.
     */
    private int begin;

    private int end;

    public GradeRankValue() {
    }

    public GradeRankValue(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String toString() {
        // The same "begin-end" form that GradeRankRangeDBEntity writes and parses, for example
        // 3-5.
        return begin + "-" + end;
    }
}
