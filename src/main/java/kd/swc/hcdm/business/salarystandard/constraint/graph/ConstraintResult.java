package kd.swc.hcdm.business.salarystandard.constraint.graph;

import kd.bos.orm.query.QFilter;

/**
 * Outcome of a constraint calculation for one contrast property: the filter that the base data of
 * the property must pass, given the applied ranges and the values already chosen in the row; null
 * when nothing restricts the property.
 */
public class ConstraintResult {

    /**
     * Null stands for no restriction, so a caller has to handle null before applying or combining
     * the filter.
     */
    private final QFilter constraintFilter;

    public ConstraintResult(QFilter constraintFilter) {
        this.constraintFilter = constraintFilter;
    }

    public QFilter getConstraintFilter() {
        return constraintFilter;
    }
}
