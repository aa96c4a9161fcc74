// Outside module stand-in: helpers for versioned base data.
package kd.swc.hsbp.business.servicehelper;

import host.Metadata;

public class SWCHisBaseDataHelper {
    /** Every property of the entity, comma separated, for loading whole records. */
    public static String getSelectProperties(String entityName) {
        return String.join(",", Metadata.type(entityName).getProperties().keySet());
    }
}
