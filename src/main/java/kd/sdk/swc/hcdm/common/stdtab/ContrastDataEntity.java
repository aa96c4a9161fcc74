package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One value of one contrast property in one contrast row of a salary standard, as the contrast data
 * was stored before it was summed up per row: the row and sub index, the contrast property config,
 * the base data id of the value, and the identity of the value and of the value it depends on.
 */
public class ContrastDataEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long stdId;

    /**
     * Other values point at this identity through their contrastParentIdentity.
     */
    private Long contrastIdentity;

    /**
     * Equals the contrastIdentity of the value this one depends on, which is how dependent values
     * are linked.
     */
    private Long contrastParentIdentity;

    private Long contrastPropConfId;

    /**
     * A base data id of the entity named by the config's getObjectTypeIId.
     */
    private Long contrastPropValue;

    /**
     * A primitive, so 0 when unset; an unset index cannot be told apart from the first row.
     */
    private int rowIndex;

    /**
     * Tells apart values within the same row; like rowIndex, it is 0 when unset.
     */
    private int subIndex;

    /**
     * Display text of the value, kept next to its id.
     */
    private String contrastPropLabel;

    public Long getStdId() {
        return stdId;
    }

    public void setStdId(Long stdId) {
        this.stdId = stdId;
    }

    public Long getContrastIdentity() {
        return contrastIdentity;
    }

    public void setContrastIdentity(Long contrastIdentity) {
        this.contrastIdentity = contrastIdentity;
    }

    public Long getContrastParentIdentity() {
        return contrastParentIdentity;
    }

    public void setContrastParentIdentity(Long contrastParentIdentity) {
        this.contrastParentIdentity = contrastParentIdentity;
    }

    public Long getContrastPropConfId() {
        return contrastPropConfId;
    }

    public void setContrastPropConfId(Long contrastPropConfId) {
        this.contrastPropConfId = contrastPropConfId;
    }

    public Long getContrastPropValue() {
        return contrastPropValue;
    }

    public void setContrastPropValue(Long contrastPropValue) {
        this.contrastPropValue = contrastPropValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    public String getContrastPropLabel() {
        return contrastPropLabel;
    }

    public void setContrastPropLabel(String contrastPropLabel) {
        this.contrastPropLabel = contrastPropLabel;
    }
}
