// Platform stand-in: the server's clock.
package kd.bos.servicehelper;

import java.util.Date;

/** The current time. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
