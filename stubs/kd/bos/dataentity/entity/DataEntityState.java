// Platform stand-in: the paging state of a data object's entries (first row index and page size per entry).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Per entry: the index of the first row loaded and the size of a page. */
public class DataEntityState implements Serializable {
    private final Map<String, Integer> startRowIndexes = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        startRowIndexes.put(entryKey, startRowIndex);
    }

    public void setEntryPageSize(String entryKey, int pageSize) {
        pageSizes.put(entryKey, pageSize);
    }
}
