// Stand-in for emoji2's metadata loader callback and the support-library boundary proxy helper.
package support;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public abstract class CallbackProxy {
    public abstract void onFailed(Throwable error);

    public static Object createProxy(Class<?> type, InvocationHandler handler) {
        return handler == null ? null : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
