// Platform stand-in: the platform's id generator, over the store's entry-row counter.
package kd.bos.id;

import host.Store;

/** New long ids, unique within the run. */
public class ID {
    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextEntryId();
        }
        return ids;
    }
}
