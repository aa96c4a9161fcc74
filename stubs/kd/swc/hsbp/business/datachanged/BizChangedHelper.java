// Outside module stand-in: the set of fields marked as changed on a data object (shown with a border).
package kd.swc.hsbp.business.datachanged;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps, per data object, the fields marked as changed by the business (the form shows them with a border); fields
 * are added to or deleted from the set.
 */
public class BizChangedHelper {
    private static final Map<DynamicObject, Set<String>> CHANGED = Collections.synchronizedMap(new WeakHashMap<>());

    /** What to do with the fields. */
    public enum OperateEnum {
        ADD,
        DELETE
    }

    public static void operateBizChangedSet(DynamicObject dataEntity, Collection<String> fields, OperateEnum operate) {
        if (dataEntity == null || fields == null) {
            return;
        }
        Set<String> changed = CHANGED.computeIfAbsent(dataEntity, k -> new HashSet<>());
        if (operate == OperateEnum.ADD) {
            changed.addAll(fields);
        } else {
            changed.removeAll(fields);
        }
    }
}
