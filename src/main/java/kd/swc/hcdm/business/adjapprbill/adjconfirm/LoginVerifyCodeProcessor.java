package kd.swc.hcdm.business.adjapprbill.adjconfirm;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Counts the SMS codes sent to a confirmation person per day, so the login page can refuse requests above the daily
 * limit. The count is kept in the application cache "hcdm_adjconfirm_smsnum" under the person id and the day, and
 * lapses after the time given when it is written.
 */
public class LoginVerifyCodeProcessor {

    private static final String CACHE_NAME = "hcdm_adjconfirm_smsnum";

    private LoginVerifyCodeProcessor() {
    }

    /**
     * The number of SMS codes sent to the person on the day; 0 when none was recorded or the record has lapsed.
     *
     * @param adjConfirmPersonId confirmation person id
     * @param day the day (its time part is ignored)
     */
    public static int getSendSmsNum(String adjConfirmPersonId, Date day) {
        ISWCAppCache cache = SWCAppCache.get(CACHE_NAME);
        String key = buildKey(adjConfirmPersonId, day);
        String value = cache.get(key, String.class);
        if (value == null) {
            return 0;
        }
        // The value is "<count>|<expiry in milliseconds>".
        String[] parts = value.split("\\|");
        // A value with no expiry part, or one past its expiry, is removed and counts as 0. The
        // count therefore restarts after the timeout even if the cache still holds the entry.
        if (parts.length < 2 || System.currentTimeMillis() > Long.parseLong(parts[1])) {
            cache.remove(key);
            return 0;
        }
        return Integer.parseInt(parts[0]);
    }

    /**
     * Records the number of SMS codes sent to the person on the day.
     *
     * @param adjConfirmPersonId confirmation person id
     * @param day the day (its time part is ignored)
     * @param sendSmsNum the count to keep
     * @param timeoutSeconds how long the count is kept, in seconds
     */
    public static void putSendSmsNum(String adjConfirmPersonId, Date day, int sendSmsNum, int timeoutSeconds) {
        // 1000L makes the product a long, so a large timeout does not overflow int; 3,000,000
        // seconds would give 3,000,000,000 milliseconds, which is beyond int range.
        long expireAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
        SWCAppCache.get(CACHE_NAME).put(buildKey(adjConfirmPersonId, day), sendSmsNum + "|" + expireAt);
    }

    private static String buildKey(String adjConfirmPersonId, Date day) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // day is formatted in the JVM's default time zone, so each day gets its own key and the
        // count restarts daily.
        return adjConfirmPersonId + "_" + new SimpleDateFormat("yyyyMMdd").format(day);
    }
}
