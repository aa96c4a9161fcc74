// Platform stand-in: reads metadata.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

/** Entity types by name, from the runner's metadata. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
