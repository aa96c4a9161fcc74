// Outside module stand-in: date formatting, parsing and day arithmetic.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting, parsing and day arithmetic; the latest end date of a validity period is 2999-12-31.
 */
public class SWCDateTimeUtils {
    private static final String DAY = "yyyy-MM-dd";

    /** The date as yyyy-MM-dd; null for none. */
    public static String format(Date date) {
        return format(date, DAY);
    }

    /** The date in a pattern; null for none. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date as yyyy-MM-dd; null for none. */
    public static String formatDate(Date date) {
        return format(date, DAY);
    }

    /** The text as a date in a pattern; null for no text or text that is not such a date. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text.trim());
    }

    /** The start of the date's day. */
    public static Date getDayDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The latest end date of a validity period: 2999-12-31. */
    public static Date getMaxBsled() {
        try {
            return parseDate("2999-12-31", DAY);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the date lies between start and end, both included. */
    public static boolean isCover(Date date, Date start, Date end) {
        return date != null && (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    /** The time from start to end as hours, minutes and seconds ("1时2分3秒", leading zero units left out). */
    public static String getConsumeTime(Date start, Date end) {
        long seconds = Math.max(0L, (end.getTime() - start.getTime()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append("时");
        }
        if (hours > 0 || minutes > 0) {
            text.append(minutes).append("分");
        }
        return text.append(seconds % 60L).append("秒").toString();
    }
}
