// Platform stand-in: array helpers, handed on to commons-lang3.
package kd.bos.dataentity.utils;

/** The commons-lang3 array helpers under the platform's name. */
public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
}
