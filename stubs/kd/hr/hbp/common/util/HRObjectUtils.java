// Outside module stand-in: emptiness check of any value.
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Emptiness check of any value (null, empty text, collection, map or array), handed on to commons-lang3.
 */
public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
