package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The grade/rank range of a contrast row as it is stored: the number of grades and of standard ranks
 * of the table when the range was set (the rank count is the carry bit of the codes, see
 * {@link GradeRankValue}) and the ranges of codes as text, "begin-end" parts joined by commas, for
 * example "0-2,6-6". The ranges are also kept as objects while the row is worked on.
 */
public class GradeRankRangeDBEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RANGE_SEPARATOR = ",";

    private static final String BOUND_SEPARATOR = "-";

    /**
     * Counts at the time the range was set. Codes only make sense against this rankNum: with
     * rankNum 4, code 6 is the second grade's third rank.
     */
    private int gradeNum;

    private int rankNum;

    private String rangeCodeString;

    /**
     * Transient: Java serialization writes only the text. The list is rebuilt from the text on
     * first read.
     */
    private transient List<GradeRankValue> rangeCodeArr;

    public int getGradeNum() {
        return gradeNum;
    }

    public void setGradeNum(int gradeNum) {
        this.gradeNum = gradeNum;
    }

    public int getRankNum() {
        return rankNum;
    }

    public void setRankNum(int rankNum) {
        this.rankNum = rankNum;
    }

    public String getRangeCodeString() {
        return rangeCodeString;
    }

    public void setRangeCodeString(String rangeCodeString) {
        this.rangeCodeString = rangeCodeString;
        // Cleared so the next getRuntimeRangeCodeArr parses the new text instead of returning the
        // old list.
        this.rangeCodeArr = null;
    }

    /**
     * Sets the ranges and writes them into the stored text.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setRangeCodeArr(List<GradeRankValue> rangeCodeArr) {
        this.rangeCodeArr = rangeCodeArr;
        // Keeps the text in step with the list. Later edits to the same list reach the text only
        // through another saveChange.
        saveChange();
    }

    /**
     * Writes the ranges into the stored text; no ranges give an empty text.
     */
    public void saveChange() {
        StringBuilder text = new StringBuilder();
        if (rangeCodeArr != null) {
            for (GradeRankValue value : rangeCodeArr) {
                // Null entries are left out, so the text never holds an empty part.
                if (value == null) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(RANGE_SEPARATOR);
                }
                // Example: ranges 0-2 and 6-6 give "0-2,6-6".
                text.append(value.getBegin()).append(BOUND_SEPARATOR).append(value.getEnd());
            }
        }
        this.rangeCodeString = text.toString();
    }

    /**
     * The ranges, read from the stored text when they were not set on this object; parts that are
     * not "begin-end" numbers are skipped.
     */
    @JSONField(serialize = false, deserialize = false)
    public List<GradeRankValue> getRuntimeRangeCodeArr() {
        if (rangeCodeArr == null) {
            // An empty or null text yields an empty list, never null.
            List<GradeRankValue> values = new ArrayList<>(4);
            if (rangeCodeString != null) {
                for (String part : rangeCodeString.split(RANGE_SEPARATOR)) {
                    // A part with no dash, such as "5", is read as the one-code range 5-5.
                    String[] bounds = part.trim().split(BOUND_SEPARATOR);
                    try {
                        if (bounds.length == 2) {
                            values.add(new GradeRankValue(Integer.parseInt(bounds[0].trim()),
                                Integer.parseInt(bounds[1].trim())));
                        } else if (bounds.length == 1 && !bounds[0].trim().isEmpty()) {
                            int code = Integer.parseInt(bounds[0].trim());
                            values.add(new GradeRankValue(code, code));
                        }
                    } catch (NumberFormatException e) {
                        // not a range of codes: skipped
                    }
                }
            }
            // Cached: the text is not parsed again until setRangeCodeString clears the list.
            rangeCodeArr = values;
        }
        return rangeCodeArr;
    }
}
