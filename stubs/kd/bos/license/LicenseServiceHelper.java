// Platform stand-in: the licence server. It grants no licence, so every licence check is refused.
package kd.bos.license;

public class LicenseServiceHelper {
    /** The number of users a licence grants for a feature group of an application: none. */
    public static int getLicensedCount(String appId, String groupNumber) {
        return 0;
    }
}
