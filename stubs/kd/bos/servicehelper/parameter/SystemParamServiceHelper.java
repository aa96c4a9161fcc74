// Platform stand-in: system parameters.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> PUBLIC_PARAMETERS = new HashMap<>();

    /** The public parameters of the system, held in memory for the run. */
    public static Map<String, Object> loadPublicParametersFromCache() {
        return PUBLIC_PARAMETERS;
    }

    public static boolean isShowStackTrace() {
        return false;
    }
}
