/*
 * Stands in as the provider factory when no support-library provider exists. It reports an empty
 * feature list, and both creation methods throw UnsupportedOperationException, so any use beyond
 * the feature query fails at once.
 */
package app.webview;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Used when the device's WebView has no support-library provider: no features, nothing else.
 */
public final class FallbackWebViewProviderFactory implements WebViewProviderFactory {
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("No WebView provider");
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("No WebView provider");
    }

    @Override
    public String[] getFeatures() {
        return new String[0];
    }
}
