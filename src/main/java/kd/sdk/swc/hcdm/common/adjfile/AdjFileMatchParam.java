package kd.sdk.swc.hcdm.common.adjfile;

import java.io.Serializable;
import java.util.Date;

/**
 * A question for the version of an adjustment file that is in effect over a period: the file (by its business
 * object id), the start and end of the period, whether a start before the file's first effective date is allowed,
 * and the caller's key under which the answer comes back.
 */
public class AdjFileMatchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Copied to AdjfileMatchResult.unionId, so each answer can be paired with its question.
     */
    private String unionId;

    /**
     * A primitive, so 0 when unset, never null.
     */
    private long adjFileBoId;

    /**
     * The Date is stored as given, not copied; changing it later changes this question.
     */
    private Date bsed;

    private Date bsled;

    /**
     * False unless set, so a period starting before the first effective date is not allowed by
     * default.
     */
    private boolean beforeAdjFileMinBsed;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getAdjFileBoId() {
        return adjFileBoId;
    }

    public void setAdjFileBoId(long adjFileBoId) {
        this.adjFileBoId = adjFileBoId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public boolean isBeforeAdjFileMinBsed() {
        return beforeAdjFileMinBsed;
    }

    public void setBeforeAdjFileMinBsed(boolean beforeAdjFileMinBsed) {
        this.beforeAdjFileMinBsed = beforeAdjFileMinBsed;
    }
}
