// Platform stand-in: resource strings; returns the text it is given, in the one language of the run.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }

    /** The current language code. */
    public static String getLanguage() {
        return LocaleString.CURRENT;
    }
}
