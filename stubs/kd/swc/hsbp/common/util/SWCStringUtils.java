// Outside module stand-in: string helpers, handed on to commons-lang3.
package kd.swc.hsbp.common.util;

/**
 * String helpers: those of commons-lang3 StringUtils.
 */
public class SWCStringUtils extends org.apache.commons.lang3.StringUtils {
}
