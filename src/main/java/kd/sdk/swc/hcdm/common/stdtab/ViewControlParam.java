package kd.sdk.swc.hcdm.common.stdtab;

import java.io.Serializable;

/**
 * How the pages opened from a salary standard may be used: canEdit is 1 when their cells can be
 * edited and 0 when they are read-only.
 */
public class ViewControlParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1, so a new parameter leaves the pages editable unless it is set to 0.
     */
    private int canEdit = 1;

    public ViewControlParam() {
    }

    public int getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(int canEdit) {
        this.canEdit = canEdit;
    }
}
