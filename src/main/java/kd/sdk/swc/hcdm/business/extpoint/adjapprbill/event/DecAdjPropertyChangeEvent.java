package kd.sdk.swc.hcdm.business.extpoint.adjapprbill.event;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks extensions which detail columns of an adjustment approval bill ("dy_" keys) they fill themselves; changes of
 * those columns then start none of the bill's own matching and calculation.
 */
public class DecAdjPropertyChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Set<String> disableColumns = new HashSet<>(16);

    public DecAdjPropertyChangeEvent(Object source) {
        super(source);
    }

    /**
     * The live set, empty at start. Adding to it keeps the columns of other plugins, while
     * setDisableColumns drops them.
     */
    public Set<String> getDisableColumns() {
        return disableColumns;
    }

    public void setDisableColumns(Set<String> disableColumns) {
        this.disableColumns = disableColumns;
    }
}
