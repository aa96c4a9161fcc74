// Platform stand-in: finds the service that implements an interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Services by interface: the numbering rules. */
public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return (T) CodeRuleServiceHelper.service();
        }
        // Unlike the platform, other interfaces throw here.
        throw new IllegalArgumentException("no service " + serviceClass.getName());
    }
}
