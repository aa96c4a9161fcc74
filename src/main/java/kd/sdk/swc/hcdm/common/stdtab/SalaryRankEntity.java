package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One rank of a salary standard (a row of the entry salaryrank). Standard ranks are numbered 1..n by
 * rankIndex; special ranks (gear difference, median) of a broadband table have fixed negative
 * identities. rankIsUserSet is 1 once the user has set the ranks, rankIsSysPreSet is 1 for the rank the
 * system presets while no ranks are used.
 */
public class SalaryRankEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row id. Cells and display switches are keyed by rankIdentity, not by this.
     */
    private Long id;

    private Long standardId;

    /**
     * Fixed and negative for special ranks.
     */
    private Long rankIdentity;

    private String rankName;

    /**
     * 1..n for standard ranks; a GradeRankValue code uses rankIndex - 1. With 4 ranks, rankIndex 2
     * of grade 3 has code 2*4+1 = 9.
     */
    private int rankIndex;

    /**
     * Null when not set; getFromName also gives null for an unknown stored name.
     */
    private SalaryRankLabelEnum rankLabel;

    /**
     * Stored as 1 or 0, not as booleans.
     */
    private int rankIsUserSet;

    private int rankIsSysPreSet;

    public SalaryRankEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    public Long getRankIdentity() {
        return rankIdentity;
    }

    public void setRankIdentity(Long rankIdentity) {
        this.rankIdentity = rankIdentity;
    }

    public String getRankName() {
        return rankName;
    }

    public void setRankName(String rankName) {
        this.rankName = rankName;
    }

    public int getRankIndex() {
        return rankIndex;
    }

    public void setRankIndex(int rankIndex) {
        this.rankIndex = rankIndex;
    }

    public SalaryRankLabelEnum getRankLabel() {
        return rankLabel;
    }

    public void setRankLabel(SalaryRankLabelEnum rankLabel) {
        this.rankLabel = rankLabel;
    }

    public int getRankIsUserSet() {
        return rankIsUserSet;
    }

    public void setRankIsUserSet(int rankIsUserSet) {
        this.rankIsUserSet = rankIsUserSet;
    }

    public int getRankIsSysPreSet() {
        return rankIsSysPreSet;
    }

    public void setRankIsSysPreSet(int rankIsSysPreSet) {
        this.rankIsSysPreSet = rankIsSysPreSet;
    }
}
