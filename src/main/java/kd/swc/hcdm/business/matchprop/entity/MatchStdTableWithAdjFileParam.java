package kd.swc.hcdm.business.matchprop.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A request to match the salary standard of one standard item for the person of a salary adjustment
 * file, at a date. The person's contrast property values (contrast property config id to base data
 * ids) may be given; otherwise they are read from the file.
 */
public class MatchStdTableWithAdjFileParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the candidate parameter, the ids here are boxed, so an unset id is null rather than
     * 0.
     */
    private Long adjFileId;

    private Long stdItemId;

    private Date bsed;

    private Map<Long, List<Long>> personPropValue;

    public Long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(Long adjFileId) {
        this.adjFileId = adjFileId;
    }

    public Long getStdItemId() {
        return stdItemId;
    }

    public void setStdItemId(Long stdItemId) {
        this.stdItemId = stdItemId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Map<Long, List<Long>> getPersonPropValue() {
        return personPropValue;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show up in this request.
     */
    public void setPersonPropValue(Map<Long, List<Long>> personPropValue) {
        this.personPropValue = personPropValue;
    }
}
