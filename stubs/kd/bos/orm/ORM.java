// Platform stand-in: the object-relational mapper, over the in-memory store.
package kd.bos.orm;

import host.Store;
import kd.bos.orm.query.QFilter;

/** Ids from the store's counter and counts of stored records. */
public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** New record ids, taken from the store's counter. */
    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /** The number of records (or, when the fields name an entry, entry rows) that meet the filters. */
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null).size();
    }
}
