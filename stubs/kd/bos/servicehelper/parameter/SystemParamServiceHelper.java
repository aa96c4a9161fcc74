// Platform stand-in: system parameters.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
    public static boolean isShowStackTrace() {
        return false;
    }
}
