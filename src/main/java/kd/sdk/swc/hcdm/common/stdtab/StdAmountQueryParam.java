/*
 * Carries one amount lookup and also serves as a value key: equals and hashCode compare all five
 * fields, so two queries are equal only when table, item, grade, rank and caller key all match.
 */
package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.util.Objects;

/**
 * One query of a salary standard table's amounts: the table, the salary item, the grade and the rank (0 when none),
 * and the caller's key under which the result comes back.
 */
public class StdAmountQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed, so they may be null; Objects.equals treats two nulls as equal.
     */
    private Long stdTabId;

    private Long itemId;

    private Long gradeId;

    private Long rankId;

    /**
     * Because the key takes part in equality, identical lookups with different keys are distinct
     * map entries.
     */
    private String unionId;

    public Long getStdTabId() {
        return stdTabId;
    }

    public void setStdTabId(Long stdTabId) {
        this.stdTabId = stdTabId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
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

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Null fails this test and gives false. Subclass instances pass it.
        if (!(other instanceof StdAmountQueryParam)) {
            return false;
        }
        StdAmountQueryParam param = (StdAmountQueryParam) other;
        return Objects.equals(stdTabId, param.stdTabId) && Objects.equals(itemId, param.itemId)
            && Objects.equals(gradeId, param.gradeId) && Objects.equals(rankId, param.rankId)
            && Objects.equals(unionId, param.unionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal queries hash alike; changing a
        // field after use as a HashMap key makes that entry unreachable.
        return Objects.hash(stdTabId, itemId, gradeId, rankId, unionId);
    }

    @Override
    public String toString() {
        // Every field is printed, with a null shown as "null".
        return "StdAmountQueryParam{stdTabId=" + stdTabId + ", itemId=" + itemId + ", gradeId=" + gradeId
            + ", rankId=" + rankId + ", unionId=" + unionId + "}";
    }
}
