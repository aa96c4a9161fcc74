// Outside module stand-in: formats the value of a date field as the field shows it.
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the value of a date field of an entity as the field shows it: date fields show the day (yyyy-MM-dd).
 */
public class HRInteDateTimeUtil {
    public static String formatDate(String entityName, String fieldName, Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
