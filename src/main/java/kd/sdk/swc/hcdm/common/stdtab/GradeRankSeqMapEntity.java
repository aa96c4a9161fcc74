package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * The grade and rank order of a salary standard as stored in its field graderankseqmap: a JSON object
 * {"grade": {identity: seq}, "rank": {identity: seq}}.
 */
public class GradeRankSeqMapEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw JSON text, held as given. Nothing here parses or checks it, and it may be null.
     */
    private String dbValue;

    public GradeRankSeqMapEntity() {
    }

    public GradeRankSeqMapEntity(String dbValue) {
        this.dbValue = dbValue;
    }

    public String getDbValue() {
        return dbValue;
    }

    public void setDbValue(String dbValue) {
        this.dbValue = dbValue;
    }
}
