package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The amounts a salary standard table gives for one query: the amount of the grade and rank, and the minimum,
 * middle and maximum amount of the grade, under the key of the query.
 */
public class StdAmountAndSalaryCountQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String unionId;

    /**
     * BigDecimal keeps the scale it is given; compare amounts with compareTo, since 100.0 and
     * 100.00 are not equal under equals.
     */
    private BigDecimal amount;

    private BigDecimal gradeMinAmount;

    private BigDecimal gradeMiddleAmount;

    private BigDecimal gradeMaxAmount;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getGradeMinAmount() {
        return gradeMinAmount;
    }

    public void setGradeMinAmount(BigDecimal gradeMinAmount) {
        this.gradeMinAmount = gradeMinAmount;
    }

    public BigDecimal getGradeMiddleAmount() {
        return gradeMiddleAmount;
    }

    public void setGradeMiddleAmount(BigDecimal gradeMiddleAmount) {
        this.gradeMiddleAmount = gradeMiddleAmount;
    }

    public BigDecimal getGradeMaxAmount() {
        return gradeMaxAmount;
    }

    public void setGradeMaxAmount(BigDecimal gradeMaxAmount) {
        this.gradeMaxAmount = gradeMaxAmount;
    }

    @Override
    public String toString() {
        // BigDecimal.toString may print amounts in exponent form, e.g. 1E+3 for 1000 at scale -3.
        return "StdAmountAndSalaryCountQueryResult{unionId=" + unionId + ", amount=" + amount + ", gradeMin="
            + gradeMinAmount + ", gradeMiddle=" + gradeMiddleAmount + ", gradeMax=" + gradeMaxAmount + "}";
    }
}
