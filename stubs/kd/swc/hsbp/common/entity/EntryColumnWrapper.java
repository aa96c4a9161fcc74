// Outside module stand-in: the columns of an entry grid, in order, as an import or export sees them.
package kd.swc.hsbp.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of an entry grid, in order, as an import template or an export sees them.
 */
public class EntryColumnWrapper {
    private final String entryKey;
    private List<EntryColumnContainer> containers;

    public EntryColumnWrapper(String entryKey, List<EntryColumnContainer> containers) {
        this.entryKey = entryKey;
        this.containers = containers == null ? new ArrayList<>() : containers;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }

    public void setContainers(List<EntryColumnContainer> containers) {
        this.containers = containers;
    }
}
