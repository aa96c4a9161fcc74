/*
 * A snapshot that is written only through its setters and read only through equals and hashCode,
 * with no getters. The ids and the calculation type are compared with Objects.equals. The three
 * BigDecimal fields are compared by numeric value, so a difference in scale alone does not make
 * two snapshots unequal. hashCode strips trailing zeros from those three fields so that it stays
 * consistent with that equality.
 */
package kd.swc.hcdm.business.adjapprbill.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

/**
 * What the nine-grid analysis of a bill depends on for one employee and salary item: the amounts, ratio, currency and
 * calculation type of the detail row. Two snapshots are equal when the analysis would come out the same.
 */
public class NineGridCompareEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long employeeId;

    private Long standardItemId;

    private Long currencyId;

    private String calcType;

    private BigDecimal amount;

    private BigDecimal actualAmount;

    private BigDecimal actualRange;

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCalcType(String calcType) {
        this.calcType = calcType;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setActualAmount(BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public void setActualRange(BigDecimal actualRange) {
        this.actualRange = actualRange;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NineGridCompareEntity)) {
            return false;
        }
        NineGridCompareEntity that = (NineGridCompareEntity) other;
        // All seven fields take part: a change in any id, in the calculation type or in any
        // amount's value makes the snapshots unequal, while 1.0 against 1.00 does not.
        return Objects.equals(employeeId, that.employeeId) && Objects.equals(standardItemId, that.standardItemId)
            && Objects.equals(currencyId, that.currencyId) && Objects.equals(calcType, that.calcType)
            && sameNumber(amount, that.amount) && sameNumber(actualAmount, that.actualAmount)
            && sameNumber(actualRange, that.actualRange);
    }

    @Override
    public int hashCode() {
        // strip maps 1.0 and 1.00 both to 1. Without it, objects that equals treats as equal would
        // hash differently, because BigDecimal.hashCode depends on scale.
        return Objects.hash(employeeId, standardItemId, currencyId, calcType, strip(amount), strip(actualAmount),
            strip(actualRange));
    }

    private static boolean sameNumber(BigDecimal first, BigDecimal second) {
        // Two nulls match, and null against a value does not. Otherwise compareTo ignores scale,
        // so 2.50 and 2.5 give 0 and count as equal.
        return first == null ? second == null : second != null && first.compareTo(second) == 0;
    }

    private static BigDecimal strip(BigDecimal value) {
        return value == null ? null : value.stripTrailingZeros();
    }
}
