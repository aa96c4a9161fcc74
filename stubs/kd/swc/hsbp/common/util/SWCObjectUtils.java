// Outside module stand-in: emptiness check of an object.
package kd.swc.hsbp.common.util;

/**
 * Emptiness check of any value (null, empty text, collection, map or array).
 */
public class SWCObjectUtils {
    public static boolean isEmpty(Object value) {
        return SWCBaseUtils.isEmpty(value);
    }
}
