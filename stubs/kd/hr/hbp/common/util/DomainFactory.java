// Outside module stand-in: hands out the one instance of a domain or application service, found by its name.
package kd.hr.hbp.common.util;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one instance of a domain or application service. A class is made as it is; for an interface or
 * abstract class its implementation is found by name: {@code <package>.impl.<Name>Impl}, then
 * {@code <package>.<Name>Impl}.
 */
public class DomainFactory {
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    public static synchronized <T> T getInstance(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            instance = create(type);
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }

    private static Object create(Class<?> type) {
        try {
            if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                return type.getDeclaredConstructor().newInstance();
            }
            String pkg = type.getPackage().getName();
            String name = type.getSimpleName() + "Impl";
            for (String candidate : new String[] {pkg + ".impl." + name, pkg + "." + name}) {
                try {
                    return Class.forName(candidate).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    // try the next place
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + type.getName(), e);
        }
        throw new IllegalStateException("No implementation of " + type.getName());
    }
}
