package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One grade of a salary standard (a row of the entry salarygrade): its identity, which stays the same
 * across versions and keys the amount cells, its display name and its 1-based position.
 */
public class SalaryGradeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row id. Cells are keyed by gradeIdentity, not by this.
     */
    private Long id;

    private Long standardId;

    /**
     * Stays the same across versions of the standard, so amounts and ranges refer to this rather
     * than to id.
     */
    private Long gradeIdentity;

    private String gradeName;

    /**
     * 1-based; a GradeRankValue code uses gradeIndex - 1. With 3 ranks, grade 2's first rank has
     * code 3.
     */
    private int gradeIndex;

    public SalaryGradeEntity() {
    }

    /**
     * Leaves id null.
     */
    public SalaryGradeEntity(Long standardId, Long gradeIdentity, String gradeName, int gradeIndex) {
        this.standardId = standardId;
        this.gradeIdentity = gradeIdentity;
        this.gradeName = gradeName;
        this.gradeIndex = gradeIndex;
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

    public Long getGradeIdentity() {
        return gradeIdentity;
    }

    public void setGradeIdentity(Long gradeIdentity) {
        this.gradeIdentity = gradeIdentity;
    }

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public int getGradeIndex() {
        return gradeIndex;
    }

    public void setGradeIndex(int gradeIndex) {
        this.gradeIndex = gradeIndex;
    }
}
