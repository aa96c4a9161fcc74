// Platform stand-in: entry rows deleted: the entry and the indexes the rows had.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        this(new EntryProp(entryKey, new EntityType(entryKey)), rowIndexs);
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryProp.getName();
    }
}
