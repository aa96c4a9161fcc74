// Platform stand-in: the saved set-up of one grid column: hidden or frozen.
package kd.bos.entity.operate;

import java.io.Serializable;

/** A column's key with its hidden and frozen flags. */
public class GridConfigurationRow implements Serializable {
    private String fieldKey;
    private boolean hide;
    private boolean freeze;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }
}
