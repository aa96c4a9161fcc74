// Outside module stand-in: locks cells of an entry grid and colours them, on the client.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * Locks or unlocks cells of an entry grid and sets the colour of a cell, on the client.
 */
public class SWCGridUtils {
    public static void lockCell(IClientViewProxy clientService, String entryKey, int[] rows, String[] fields, boolean lock) {
        clientService.invokeControlMethod(entryKey, "setCellLock", rows, fields, lock);
    }

    /** Sets the foreground colour of a cell ("#FF0000"). */
    public static void setGridStyle(IClientViewProxy clientService, String entryKey, int row, String field, String color) {
        Map<String, Object> style = new HashMap<>();
        style.put("row", row);
        style.put("field", field);
        style.put("fc", color);
        clientService.invokeControlMethod(entryKey, "setCellStyle", style);
    }
}
