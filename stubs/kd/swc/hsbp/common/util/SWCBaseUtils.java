// Outside module stand-in: emptiness checks for any value and joining of texts.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Emptiness checks for any value and joining of texts.
 */
public class SWCBaseUtils {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        }
        return false;
    }

    /** The items joined with a separator; null items as empty text; null for no collection. */
    public static String join(Collection<?> items, String separator) {
        return items == null ? null : StringUtils.join(items, separator);
    }
}
