/*
 * Carries one over-standard answer back to its caller, pairing the caller's key with the limit
 * type the amount falls into.
 */
package kd.swc.hcdm.business.stdapplication.interfaces.dto;

import java.io.Serializable;

import kd.swc.hcdm.business.adjapprbill.enums.OverStandardTypeEnum;

/**
 * The answer to a {@link StdOverStandardQueryParam}: where the amount lies against the standard's range, under the
 * caller's key.
 */
public class StdOverStandardQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key copied from the query. The service gives no result for a query it cannot answer, so
     * callers match results to queries by this key rather than by position.
     */
    private String unionId;

    private OverStandardTypeEnum overStandardTypeEnum;

    public StdOverStandardQueryResult() {
    }

    public StdOverStandardQueryResult(String unionId, OverStandardTypeEnum overStandardTypeEnum) {
        this.unionId = unionId;
        this.overStandardTypeEnum = overStandardTypeEnum;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public OverStandardTypeEnum getOverStandardTypeEnum() {
        return overStandardTypeEnum;
    }

    public void setOverStandardTypeEnum(OverStandardTypeEnum overStandardTypeEnum) {
        this.overStandardTypeEnum = overStandardTypeEnum;
    }
}
