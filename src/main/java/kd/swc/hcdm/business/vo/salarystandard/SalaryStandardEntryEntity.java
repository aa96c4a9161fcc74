package kd.swc.hcdm.business.vo.salarystandard;

import java.io.Serializable;

/**
 * One row of the name designer: the identity of the grade or rank it stands for (0 for a new row),
 * its 1-based position and its display name.
 */
public class SalaryStandardEntryEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Being a primitive, an id never set reads 0, which marks a new row.
     */
    private long id;

    /**
     * The index is null until it is set.
     */
    private Integer index;

    private String displayName;

    public SalaryStandardEntryEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
