// Outside module stand-in: sets a field of an object by reflection, private and inherited fields included.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Field;

/**
 * Sets a field of an object by reflection, private and inherited fields included.
 */
public class ReflectUtils {
    /** Sets the field of that name on the target; false when its class has no such field. */
    public static boolean setFieldValue(String fieldName, Object target, Object value) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return true;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
