// Outside module stand-in: locks or unlocks cells of an entry grid on the client.
package kd.swc.hsbp.common.util;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {
    public static void lockCell(IClientViewProxy clientService, String entryKey, int[] rows, String[] fields, boolean lock) {
        clientService.invokeControlMethod(entryKey, "setCellLock", rows, fields, lock);
    }
}
