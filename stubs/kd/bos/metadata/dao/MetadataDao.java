// Platform stand-in: reads the design metadata of an entity; ids are the entities' numbers.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

/** Entity metadata by number. */
public class MetadataDao {
    /** The id of a metadata item: its number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static EntityMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
