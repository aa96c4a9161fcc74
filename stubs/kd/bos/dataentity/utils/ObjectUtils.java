// Platform stand-in: object helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

/** The commons-lang3 object helpers (isEmpty, isNotEmpty ...) under the platform's name. */
public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
