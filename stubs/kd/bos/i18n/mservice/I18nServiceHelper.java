// Platform stand-in: formats of the user's locale.
package kd.bos.i18n.mservice;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Dates formatted as yyyy-MM-dd. */
public class I18nServiceHelper {
    public static String dateFormat(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
