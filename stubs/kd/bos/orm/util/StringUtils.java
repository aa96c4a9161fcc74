// Platform stand-in: string helpers, handed on to commons-lang3.
package kd.bos.orm.util;

/** The commons-lang3 string helpers under the platform's name. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
