// Stand-in for the Kingdee BOS platform: calls a business service of another app by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.scm.quo.service.QuoInquiryServiceImpl;

public class DispatchServiceHelper {
    /** The registered services: cloud/app/service name. */
    private static final Map<String, Object> SERVICES = Map.of("scm/quo/IQuoInquiryService",
            new QuoInquiryServiceImpl());

    /**
     * Only the services listed in SERVICES can be reached in this stub, and a method is matched by
     * name and argument count alone, unlike the platform, which finds the services that each app
     * registers.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object target = SERVICES.get(cloud + "/" + app + "/" + service);
        try {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    return candidate.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("No service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
