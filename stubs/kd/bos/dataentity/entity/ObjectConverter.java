// Platform stand-in: converts a value to another type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

/** Converts numbers, text and booleans between the types the code asks for. */
public class ObjectConverter {
    public static Object convert(Object value, Class<?> target, boolean nullable) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty() && target != String.class)) {
            return nullable ? null : defaultOf(target);
        }
        if (target.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        if (target == Long.class || target == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValue();
        }
        if (target == Integer.class || target == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValue();
        }
        if (target == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (target == Boolean.class || target == boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (target == String.class) {
            return text;
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + target.getName());
    }

    private static Object defaultOf(Class<?> target) {
        if (target == Long.class || target == long.class) {
            return 0L;
        }
        if (target == Integer.class || target == int.class) {
            return 0;
        }
        if (target == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        if (target == Boolean.class || target == boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
