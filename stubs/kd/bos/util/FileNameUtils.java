// Platform stand-in: storage paths of exported files.
package kd.bos.util;

/** The path an exported file is stored under: tenant/account/app/folder/name. */
public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String folder, String fileName) {
        return String.join("/", tenantId, accountId, appId, folder, fileName);
    }
}
