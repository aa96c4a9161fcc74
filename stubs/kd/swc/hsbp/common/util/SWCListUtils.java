// Outside module stand-in: emptiness check and joining of collections.
package kd.swc.hsbp.common.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Emptiness check and joining of collections.
 */
public class SWCListUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** The items joined with a separator; null for no collection. */
    public static String join(Collection<?> items, String separator) {
        return items == null ? null : StringUtils.join(items, separator);
    }
}
