package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The salary standard matched for one person and one standard item: the scheme, the standard table
 * and coefficient table found, the scheme's matching settings, the person's contrast property values
 * used, and the grade/rank range of the matched contrast row (grade id to rank ids) with the single
 * grade and rank when the range is one cell. When no usable table is found, the reason is given.
 */
public class SalaryStdMatchResultNew implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    private Long stdItemId;

    private Long stdScmVid;

    private Long stdTableVid;

    private Long coefficientVid;

    private String isMatchGradeRank;

    private String matchStrategy;

    private String excessControl;

    private Long gradeId;

    private Long rankId;

    /**
     * Grade id to rank ids, the same shape StdRangeNameFormatParam takes, so it can be passed on
     * to get the range's display name.
     */
    private Map<Long, List<Long>> rangeData;

    /**
     * Values are typed Object here, while the request classes carry List<Long>; callers must cast
     * before use.
     */
    private Map<Long, Object> personPropValue;

    /**
     * StdTabNotFoundType.getNameByCode(getCode()) turns this into the reason in words.
     */
    private StdTabNotFoundType stdTableNotFoundType;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public Long getStdItemId() {
        return stdItemId;
    }

    public void setStdItemId(Long stdItemId) {
        this.stdItemId = stdItemId;
    }

    public Long getStdScmVid() {
        return stdScmVid;
    }

    public void setStdScmVid(Long stdScmVid) {
        this.stdScmVid = stdScmVid;
    }

    public Long getStdTableVid() {
        return stdTableVid;
    }

    public void setStdTableVid(Long stdTableVid) {
        this.stdTableVid = stdTableVid;
    }

    public Long getCoefficientVid() {
        return coefficientVid;
    }

    public void setCoefficientVid(Long coefficientVid) {
        this.coefficientVid = coefficientVid;
    }

    public String getIsMatchGradeRank() {
        return isMatchGradeRank;
    }

    public void setIsMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }

    public String getExcessControl() {
        return excessControl;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    public Long getGradeId() {
        return gradeId;
    }

    public void setGradeId(Long gradeId) {
        this.gradeId = gradeId;
    }

    public Long getRankId() {
        return rankId;
    }

    public void setRankId(Long rankId) {
        this.rankId = rankId;
    }

    public Map<Long, List<Long>> getRangeData() {
        return rangeData;
    }

    public void setRangeData(Map<Long, List<Long>> rangeData) {
        this.rangeData = rangeData;
    }

    public Map<Long, Object> getPersonPropValue() {
        return personPropValue;
    }

    public void setPersonPropValue(Map<Long, Object> personPropValue) {
        this.personPropValue = personPropValue;
    }

    public StdTabNotFoundType getStdTableNotFoundType() {
        return stdTableNotFoundType;
    }

    public void setStdTableNotFoundType(StdTabNotFoundType stdTableNotFoundType) {
        this.stdTableNotFoundType = stdTableNotFoundType;
    }
}
