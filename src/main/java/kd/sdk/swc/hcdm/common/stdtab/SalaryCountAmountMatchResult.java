package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.sdk.swc.hcdm.common.Pair;

/**
 * Where an amount falls in a salary standard table, for one match request (by its key): the grade and rank matched,
 * the positions the amount reaches, and the interval amounts of each grade.
 * <p>
 * With ranks in use, {@code positionInfo} maps a grade id to ranges of rank ids (lower rank, upper rank). Without,
 * {@code positionInfoOfNotUseRank} lists ranges of grade ids (lower grade, upper grade). {@code gradeIntervalInfo}
 * maps a grade id to its "gradeMin", "gradeMiddle" and "gradeMax" amounts.
 */
public class SalaryCountAmountMatchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Same key as the request it answers.
     */
    private String unionId;

    /**
     * Tells which position field applies: positionInfo when true, positionInfoOfNotUseRank when
     * false.
     */
    private boolean itemUseRank;

    /**
     * The grade and rank the amount matched.
     */
    private Long gradeId;

    private Long rankId;

    /**
     * Grade id to ranges of rank ids, each pair lower rank then upper rank. For example, grade 10
     * mapped to [(101, 103)] is one range from rank 101 up to rank 103.
     */
    private Map<Long, List<Pair<Long, Long>>> positionInfo;

    /**
     * Ranges of grade ids, each pair lower grade then upper grade.
     */
    private List<Pair<Long, Long>> positionInfoOfNotUseRank;

    /**
     * Grade id to its amounts under the keys "gradeMin", "gradeMiddle" and "gradeMax".
     */
    private Map<Long, Map<String, BigDecimal>> gradeIntervalInfo;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public boolean isItemUseRank() {
        return itemUseRank;
    }

    public void setItemUseRank(boolean itemUseRank) {
        this.itemUseRank = itemUseRank;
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

    public Map<Long, List<Pair<Long, Long>>> getPositionInfo() {
        return positionInfo;
    }

    public void setPositionInfo(Map<Long, List<Pair<Long, Long>>> positionInfo) {
        this.positionInfo = positionInfo;
    }

    public List<Pair<Long, Long>> getPositionInfoOfNotUseRank() {
        return positionInfoOfNotUseRank;
    }

    public void setPositionInfoOfNotUseRank(List<Pair<Long, Long>> positionInfoOfNotUseRank) {
        this.positionInfoOfNotUseRank = positionInfoOfNotUseRank;
    }

    public Map<Long, Map<String, BigDecimal>> getGradeIntervalInfo() {
        return gradeIntervalInfo;
    }

    public void setGradeIntervalInfo(Map<Long, Map<String, BigDecimal>> gradeIntervalInfo) {
        this.gradeIntervalInfo = gradeIntervalInfo;
    }
}
