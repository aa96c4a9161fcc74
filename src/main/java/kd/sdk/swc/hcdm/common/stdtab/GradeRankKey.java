/*
 * Pairs a grade entity with a rank entity; both references are fixed in the constructor and only
 * read afterwards through the two getters.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One cell of a salary standard: a grade together with a rank.
 */
public class GradeRankKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final SalaryGradeEntity gradeEntity;

    private final SalaryRankEntity rankEntity;

    /**
     * Neither argument is checked, so a key can hold a null grade or a null rank.
     */
    public GradeRankKey(SalaryGradeEntity gradeEntity, SalaryRankEntity rankEntity) {
        this.gradeEntity = gradeEntity;
        this.rankEntity = rankEntity;
    }

    public SalaryGradeEntity getGradeEntity() {
        return gradeEntity;
    }

    public SalaryRankEntity getRankEntity() {
        return rankEntity;
    }
}
