package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * One display setting of a salary standard (a row of the entry displayset): a property name, such as
 * displaySalaryRankSort or item_&lt;item identity&gt;, and its integer code.
 */
public class DisplayParamPropEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A DisplayParamNew property name, or ITEM_PREFIX or RANK_PREFIX followed by an identity.
     */
    private String propertyName;

    /**
     * Same codes as DisplayParamNew: -1 hidden, 0/1 off/on or descending/ascending, 2 shown and
     * fixed.
     */
    private int propertyValue;

    public DisplayParamPropEntity() {
    }

    public DisplayParamPropEntity(String propertyName, int propertyValue) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public int getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(int propertyValue) {
        this.propertyValue = propertyValue;
    }
}
