package kd.swc.hcdm.business.matchprop.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Parameter of matching a salary standard table for one salary item of a candidate: the candidate and the
 * application it is set on, the salary standard scheme version and salary structure, the standard item and the date
 * the item takes effect.
 */
public class MatchStdTableForCandidateParam implements Serializable {

    /**
     * Fixed serial version; change it only when the serialized form is meant to stop being
     * compatible.
     */
    private static final long serialVersionUID = -2570384190461587127L;

    private long candidateId;

    private DynamicObject candidateBillObj;

    /**
     * The ids are primitive longs, so an id that was never set reads as 0, not null.
     */
    private long stdScmId;

    private long salaryStructureId;

    private long stdItemId;

    /**
     * The date the item takes effect; like the bill object, it stays null until set.
     */
    private Date bsed;

    public long getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(long candidateId) {
        this.candidateId = candidateId;
    }

    public DynamicObject getCandidateBillObj() {
        return candidateBillObj;
    }

    public void setCandidateBillObj(DynamicObject candidateBillObj) {
        this.candidateBillObj = candidateBillObj;
    }

    public long getStdScmId() {
        return stdScmId;
    }

    public void setStdScmId(long stdScmId) {
        this.stdScmId = stdScmId;
    }

    public long getSalaryStructureId() {
        return salaryStructureId;
    }

    public void setSalaryStructureId(long salaryStructureId) {
        this.salaryStructureId = salaryStructureId;
    }

    public long getStdItemId() {
        return stdItemId;
    }

    public void setStdItemId(long stdItemId) {
        this.stdItemId = stdItemId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }
}
