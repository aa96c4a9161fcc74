// Platform stand-in: the entity types of the metadata files.
package kd.bos.entity;

import host.Metadata;
import kd.bos.entity.operate.Operations;

/** Entity types by name, from the runner's metadata. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }

    /**
     * Does nothing here; the platform drops the cached type so it is read again.
     */
    public static void removeDataEntityTypeLocalCache(String entityName) {
    }

    public static Operations getDataEntityOperations(String entityName) {
        return new Operations(entityName);
    }
}
