// Platform stand-in: entry rows added: the entry and the new rows with their indexes.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    /** Rows known only by index: their data objects are not handed over. */
    public AfterAddRowEventArgs(String entryKey, int[] rowIndexes) {
        this(new EntryProp(entryKey, new EntityType(entryKey)), rowsOf(rowIndexes));
    }

    static RowDataEntity[] rowsOf(int[] rowIndexes) {
        RowDataEntity[] rows = new RowDataEntity[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            rows[i] = new RowDataEntity(rowIndexes[i], null);
        }
        return rows;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getEntryKey() {
        return entryProp.getName();
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
