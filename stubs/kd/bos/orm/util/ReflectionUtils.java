// Platform stand-in: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.Field;

/** Makes a field accessible. */
public class ReflectionUtils {
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
