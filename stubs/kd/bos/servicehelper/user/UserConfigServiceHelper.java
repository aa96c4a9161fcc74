// Platform stand-in: per-user settings of forms, kept in memory for the run.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

/** Settings by user and key. */
public class UserConfigServiceHelper {
    private static final Map<String, String> SETTINGS = new HashMap<>();

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }
}
