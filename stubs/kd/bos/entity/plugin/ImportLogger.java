// Platform stand-in: the log of an import: messages per row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private final List<Integer> delRows = new ArrayList<>();
    private int totalRow;

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLogger log(Integer rowIndex, String message) {
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(new ImportLog(message));
        return this;
    }

    public ImportLogger log(int rowIndex, Throwable e) {
        return log(rowIndex, String.valueOf(e));
    }

    /** Adds rows to the count of rows read. */
    public void signTotalRow(int count) {
        totalRow += count;
    }

    /** The rows taken out of the import. */
    public List<Integer> getDelRows() {
        return delRows;
    }

    /** Marks the last logged row as failed. */
    public ImportLogger fail() {
        // This stub marks nothing and only returns the logger, unlike the platform, where fail()
        // counts the row last logged as failed.
        return this;
    }

    public static class ImportLog {
        public String msg;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
