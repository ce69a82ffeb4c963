/*
 * Picks the process-wide WebViewProviderFactory once, during class initialisation. A missing
 * provider class selects FallbackWebViewProviderFactory. Otherwise the loaded InvocationHandler is
 * wrapped in a dynamic proxy of the boundary interface and adapted. Any other reflection failure
 * is rethrown as RuntimeException, which makes class initialisation itself fail.
 */
package app.webview;

import adapters.ProviderFactoryAdapter;

import compat.Tasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import support.CallbackProxy;

public abstract class WebViewProviderLoader {
    public static final WebViewProviderFactory factory;

    static {
        WebViewProviderFactory provider = null;
        InvocationHandler handler = null;
        try {
            handler = Tasks.loadProviderFactoryHandler();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException unused) {
            // No provider class on this device: use the fallback factory.
            provider = new FallbackWebViewProviderFactory();
        }
        // provider is still null only when the handler loaded, so the proxy is built only around a
        // real handler.
        if (provider == null) {
            provider = new ProviderFactoryAdapter(11, (WebViewProviderFactoryBoundaryInterface) CallbackProxy.createProxy(WebViewProviderFactoryBoundaryInterface.class, handler));
        }
        factory = provider;
    }
}
