package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A request for the display name of a grade/rank range (grade id to rank ids) of a salary standard
 * table, for example "一等1档~二等3档". Without ranks in use only the grade names are shown.
 */
public class StdRangeNameFormatParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    private Long stdTableId;

    /**
     * Same shape as SalaryStdMatchResultNew.rangeData.
     */
    private Map<Long, List<Long>> rangeData;

    /**
     * Boolean, not boolean, so it stays null when unset; unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean useRank;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdTableId() {
        return stdTableId;
    }

    public void setStdTableId(Long stdTableId) {
        this.stdTableId = stdTableId;
    }

    public Map<Long, List<Long>> getRangeData() {
        return rangeData;
    }

    public void setRangeData(Map<Long, List<Long>> rangeData) {
        this.rangeData = rangeData;
    }

    public Boolean getUseRank() {
        return useRank;
    }

    public void setUseRank(Boolean useRank) {
        this.useRank = useRank;
    }
}
