// Platform stand-in: resource strings; returns the text it is given (its places filled), in the one language of the run.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    /** The text; with arguments, they fill its {0}, {1} ... places. */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }

    /** The current language code. */
    public static String getLanguage() {
        return LocaleString.CURRENT;
    }
}
