// Platform stand-in: the client's encoding of event arguments; the runner sends them plain, so they pass unchanged.
package kd.bos.utils;

/** Event arguments come from the runner unencoded. */
public class KDEncodeUtil {
    /**
     * Returns the text unchanged, unlike the platform's version, which decodes it.
     */
    public static String kdDecoding(String text) {
        return text;
    }
}
