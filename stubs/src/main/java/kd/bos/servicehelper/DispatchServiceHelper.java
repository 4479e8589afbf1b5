/*
 * Stand-in for the host platform: calls a service of another module. The service
 * (cloud, app, serviceName) is served by the replacement class
 * kd.bos.servicehelper.dispatch.<cloud>.<app>.<ServiceName> (first letter upper case); the public
 * method of that name taking the given arguments runs on a new instance of it.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = "kd.bos.servicehelper.dispatch." + cloudId + "." + appId + "."
                + Character.toUpperCase(serviceName.charAt(0)) + serviceName.substring(1);
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new KDBizException("The service " + cloudId + "." + appId + "." + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("No service " + cloudId + "." + appId + "." + serviceName + ": " + e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == boolean.class ? Boolean.class : type == long.class ? Long.class : type == int.class ? Integer.class : Object.class;
    }
}
