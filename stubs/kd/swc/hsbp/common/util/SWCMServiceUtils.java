// Outside module stand-in: calls a service of another application by its name, routed to the class that does the work.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls a service of another application by application, service and method name. Each service is routed to the
 * class that does its work: a stand-in of the other application under kd.hr; the method of that name and number of
 * parameters is called with the arguments.
 */
public class SWCMServiceUtils {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("hbss/IHBSSService", "kd.hr.hbss.mservice.HBSSService");
        SERVICES.put("hrcs/IHRCSService", "kd.hr.hrcs.mservice.HRCSService");
        SERVICES.put("hrcs/IHRCSStrategyService", "kd.hr.hrcs.mservice.HRCSStrategyService");
    }

    /** Calls a service of an HR application ("hbss", "hrcs"). */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    /** Calls a service of an application of a cloud ("hrmp"). */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        String className = SERVICES.get(appId + "/" + serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " of application " + appId);
        }
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("No method " + methodName + " of service " + serviceName);
    }
}
