// Platform stand-in: the design metadata of an entity, read from the runner's metadata files.
package kd.bos.metadata.entity;

import host.Metadata;
import kd.bos.entity.MainEntityType;

/** An entity's number and its runtime type. */
public class EntityMetadata {
    private final String key;

    public EntityMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public MainEntityType getEntityType() {
        return Metadata.type(key);
    }
}
