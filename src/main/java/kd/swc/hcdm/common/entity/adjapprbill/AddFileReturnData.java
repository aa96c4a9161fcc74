package kd.swc.hcdm.common.entity.adjapprbill;

import java.io.Serializable;

/**
 * One salary item that an adjustment file brings to a bill: the file, its salary structure, the item, and how the
 * salary scheme matches the item (excess control, whether by grade and rank, and the match strategy).
 */
public class AddFileReturnData implements Serializable {

    /**
     * An explicit id lets instances serialized before a compatible field change still be read
     * back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * All ids are boxed and stay null until set. Nothing here checks that the file, structure and
     * item belong together.
     */
    private Long adjFileId;

    private Long salayStructureId;

    private Long standardItemId;

    private String excessControl;

    /**
     * Like the other two match settings, this is a string and not a boolean, and it is null until
     * set.
     */
    private String isMatchGradeRank;

    private String matchStrategy;

    public Long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(Long adjFileId) {
        this.adjFileId = adjFileId;
    }

    public Long getSalayStructureId() {
        return salayStructureId;
    }

    public void setSalayStructureId(Long salayStructureId) {
        this.salayStructureId = salayStructureId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public String getExcessControl() {
        return excessControl;
    }

    public void setExcessControl(String excessControl) {
        this.excessControl = excessControl;
    }

    public String getisMatchGradeRank() {
        return isMatchGradeRank;
    }

    public void setisMatchGradeRank(String isMatchGradeRank) {
        this.isMatchGradeRank = isMatchGradeRank;
    }

    public String getMatchStrategy() {
        return matchStrategy;
    }

    public void setMatchStrategy(String matchStrategy) {
        this.matchStrategy = matchStrategy;
    }
}
