// Stand-in for androidx.webkit's adapter over the WebView provider's factory boundary interface.
package adapters;

import android.webkit.WebView;

import app.webview.WebViewProviderFactory;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

import support.CallbackProxy;

public class ProviderFactoryAdapter implements WebViewProviderFactory {
    public final WebViewProviderFactoryBoundaryInterface boundary;

    /**
     * kind is ignored in this stub; androidx.webkit's adapter takes only the boundary interface.
     */
    public ProviderFactoryAdapter(int kind, WebViewProviderFactoryBoundaryInterface boundary) {
        this.boundary = boundary;
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) CallbackProxy.createProxy(
                WebViewProviderBoundaryInterface.class, boundary.createWebView(webView));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) CallbackProxy.createProxy(StaticsBoundaryInterface.class, boundary.getStatics());
    }

    @Override
    public String[] getFeatures() {
        return boundary.getSupportedFeatures();
    }
}
