// Platform stand-in: receives the rows of a sheet that ExcelReader reads.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

/** Called once per sheet row, with the row's cell texts by column index. */
public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** One row of a sheet: its number from 0 and its non-empty cell texts by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data == null ? new TreeMap<>() : data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.values().stream().allMatch(v -> v == null || v.trim().isEmpty());
        }
    }
}
