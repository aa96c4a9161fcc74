// Platform stand-in: collection helpers of the workflow engine.
package kd.bos.workflow.engine.impl.util;

import java.util.Collection;

/** Null-safe emptiness check. */
public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
