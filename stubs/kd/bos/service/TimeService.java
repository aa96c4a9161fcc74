// Platform stand-in: the server's clock.
package kd.bos.service;

import java.util.Date;

/** The current time. */
public class TimeService {
    public Date now() {
        return new Date();
    }
}
