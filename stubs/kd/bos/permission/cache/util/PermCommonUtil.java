// Platform stand-in: permission settings of the system.
package kd.bos.permission.cache.util;

/** Buttons the user may not use stay visible (the setting to hide them is off). */
public class PermCommonUtil {
    public static boolean isEnableNoPermBtnHide() {
        return false;
    }
}
