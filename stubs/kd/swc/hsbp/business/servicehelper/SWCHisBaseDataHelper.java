// Outside module stand-in: helpers for versioned base data: whole-record field lists, copying values between rows.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;
import java.util.Set;

import host.Metadata;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * Helpers for versioned base data: the field list of whole records, and copying the values of one object onto
 * another.
 */
public class SWCHisBaseDataHelper {
    /** Every property of the entity, comma separated, for loading whole records. */
    public static String getSelectProperties(String entityName) {
        return getSelectProperties(Metadata.type(entityName));
    }

    /** Every property of the entity type, comma separated, for loading whole records. */
    public static String getSelectProperties(MainEntityType type) {
        return String.join(",", type.getProperties().keySet());
    }

    /**
     * Copies the values the source holds onto the target, but those of the excluded keys; with includeKeys, only
     * those keys.
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> excludeKeys, Set<String> includeKeys) {
        for (Map.Entry<String, Object> value : source.getValues().entrySet()) {
            String key = value.getKey();
            if ((excludeKeys == null || !excludeKeys.contains(key)) && (includeKeys == null || includeKeys.contains(key))) {
                target.set(key, value.getValue());
            }
        }
    }
}
