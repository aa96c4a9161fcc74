/*
 * Serializable value object passed to and from the name designer, holding a dimension type, a
 * minimum row count, a naming proposal and the row list, with plain accessors. The row list is
 * never null: the field starts as an empty list and the setter swaps null for a fresh one.
 */
package kd.swc.hcdm.business.vo.salarystandard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.swc.hcdm.business.enums.StdDimensionsType;

/**
 * What the name designer (hcdm_standerdnamedes) is opened with and returns: the dimension edited,
 * the fewest rows allowed, the naming proposal for new rows and the rows.
 */
public class SalaryStandardEntryEntityVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private StdDimensionsType type;

    private int minCount;

    /**
     * Null until set, because the no-arg constructor gives no default proposal.
     */
    private SalaryStandardPreDataParam preDataPolicy;

    private List<SalaryStandardEntryEntity> salaryStandardEntryEntities = new ArrayList<>(10);

    public SalaryStandardEntryEntityVO() {
    }

    public StdDimensionsType getType() {
        return type;
    }

    public void setType(StdDimensionsType type) {
        this.type = type;
    }

    public int getMinCount() {
        return minCount;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

    public SalaryStandardPreDataParam getPreDataPolicy() {
        return preDataPolicy;
    }

    public void setPreDataPolicy(SalaryStandardPreDataParam preDataPolicy) {
        this.preDataPolicy = preDataPolicy;
    }

    public List<SalaryStandardEntryEntity> getSalaryStandardEntryEntities() {
        return salaryStandardEntryEntities;
    }

    /**
     * Passing null stores a new empty list, so callers can iterate the rows without a null check;
     * a non-null list is kept as given, not copied.
     */
    public void setSalaryStandardEntryEntities(List<SalaryStandardEntryEntity> salaryStandardEntryEntities) {
        this.salaryStandardEntryEntities = salaryStandardEntryEntities == null ? new ArrayList<>(10)
            : salaryStandardEntryEntities;
    }
}
