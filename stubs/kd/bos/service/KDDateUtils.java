// Platform stand-in: date settings of the user.
package kd.bos.service;

import java.util.TimeZone;

/** The user's time zone: the machine's. */
public class KDDateUtils {
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
