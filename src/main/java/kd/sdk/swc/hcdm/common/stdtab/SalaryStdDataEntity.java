package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One amount cell of a salary standard (a row of the entry salarystddata_a): the item, grade and rank
 * it belongs to, and its value slots by sequence: 0 the salary count, 1 the amount (minimum), 2 the
 * median and 3 the maximum.
 */
public class SalaryStdDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Sequence of the salary count slot. */
    public static final int SEQ_SALARY_COUNT = 0;

    /** Sequence of the amount (minimum) slot. */
    public static final int SEQ_MIN = 1;

    /** Sequence of the median slot. */
    public static final int SEQ_MIDDLE = 2;

    /** Sequence of the maximum slot. */
    public static final int SEQ_MAX = 3;

    private Long standardId;

    private Long itemIdentity;

    private Long gradeIdentity;

    private Long rankIdentity;

    private BigDecimal salaryCount;

    private BigDecimal min;

    private BigDecimal middle;

    private BigDecimal max;

    public SalaryStdDataEntity() {
    }

    /**
     * The amount arguments come in slot order: count, min, middle, max, i.e. sequences 0 to 3.
     */
    public SalaryStdDataEntity(Long standardId, Long itemIdentity, Long gradeIdentity, Long rankIdentity,
        BigDecimal salaryCount, BigDecimal min, BigDecimal middle, BigDecimal max) {
        this.standardId = standardId;
        this.itemIdentity = itemIdentity;
        this.gradeIdentity = gradeIdentity;
        this.rankIdentity = rankIdentity;
        this.salaryCount = salaryCount;
        this.min = min;
        this.middle = middle;
        this.max = max;
    }

    /**
     * Sets the slot of a sequence (see the SEQ constants); other sequences are ignored.
     */
    public void setValueBySeq(BigDecimal value, int seq) {
        // A null value clears the slot. Example: setValueBySeq(v, 2) sets middle, while
        // setValueBySeq(v, 4) changes nothing and raises no error.
        switch (seq) {
            case SEQ_SALARY_COUNT:
                this.salaryCount = value;
                break;
            case SEQ_MIN:
                this.min = value;
                break;
            case SEQ_MIDDLE:
                this.middle = value;
                break;
            case SEQ_MAX:
                this.max = value;
                break;
            default:
                break;
        }
    }

    /**
     * The slot of a sequence (see the SEQ constants); null for other sequences.
     */
    public BigDecimal getValueBySeq(int seq) {
        // Null both for an unknown sequence and for an empty slot; the result alone does not tell
        // them apart.
        switch (seq) {
            case SEQ_SALARY_COUNT:
                return salaryCount;
            case SEQ_MIN:
                return min;
            case SEQ_MIDDLE:
                return middle;
            case SEQ_MAX:
                return max;
            default:
                return null;
        }
    }

    /**
     * Whether the cell is the one of an item, grade and rank.
     */
    public boolean isSameCell(Long item, Long grade, Long rank) {
        // Null matches only null. A cell with no rank matches isSameCell(item, grade, null) but
        // not isSameCell(item, grade, 0L).
        return equalsId(itemIdentity, item) && equalsId(gradeIdentity, grade) && equalsId(rankIdentity, rank);
    }

    private static boolean equalsId(Long a, Long b) {
        // Uses equals, not ==: Long identities outside the boxed cache (-128 to 127) are distinct
        // objects even when their values are equal.
        return a == null ? b == null : a.equals(b);
    }

    public Long getStandardId() {
        return standardId;
    }

    public void setStandardId(Long standardId) {
        this.standardId = standardId;
    }

    public Long getItemIdentity() {
        return itemIdentity;
    }

    public void setItemIdentity(Long itemIdentity) {
        this.itemIdentity = itemIdentity;
    }

    public Long getGradeIdentity() {
        return gradeIdentity;
    }

    public void setGradeIdentity(Long gradeIdentity) {
        this.gradeIdentity = gradeIdentity;
    }

    public Long getRankIdentity() {
        return rankIdentity;
    }

    public void setRankIdentity(Long rankIdentity) {
        this.rankIdentity = rankIdentity;
    }

    public BigDecimal getSalaryCount() {
        return salaryCount;
    }

    public void setSalaryCount(BigDecimal salaryCount) {
        this.salaryCount = salaryCount;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMiddle() {
        return middle;
    }

    public void setMiddle(BigDecimal middle) {
        this.middle = middle;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }
}
