// Outside module stand-in: emptiness check of an object.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object value) {
        return SWCBaseUtils.isEmpty(value);
    }
}
