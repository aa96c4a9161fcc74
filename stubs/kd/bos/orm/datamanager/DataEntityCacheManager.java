// Platform stand-in: the cache of loaded records of an entity; the in-memory store keeps none.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Removing cached records does nothing: every load reads the store. */
public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByPrimaryKey(Object[] pks) {
    }
}
