// Platform stand-in: function permissions. The signed-in user holds every permission item except those a test revokes, and is no administrator unless a test makes it one.
package kd.bos.servicehelper.permission;

import java.util.HashSet;
import java.util.Set;

public class PermissionServiceHelper {
    private static final Set<String> REVOKED = new HashSet<>();

    private static boolean superUser;

    public static boolean isSuperUser(long userId) {
        return superUser;
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        // Ignores userId and appId; the platform checks the user's roles.
        return !REVOKED.contains(entityNum + "/" + permItemId) && !REVOKED.contains("*/" + permItemId);
    }

    /** Takes a permission item away from the user, on one entity or on all ("*"). */
    public static void revoke(String entityNum, String permItemId) {
        REVOKED.add(entityNum + "/" + permItemId);
    }

    /** Makes the signed-in user an administrator, until restoreAll. */
    public static void grantSuperUser() {
        superUser = true;
    }

    public static void restoreAll() {
        REVOKED.clear();
        superUser = false;
    }
}
