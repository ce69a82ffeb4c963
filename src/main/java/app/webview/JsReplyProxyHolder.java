package app.webview;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * Holds the provider's reply proxy for a JavaScript message listener.
 */
public final class JsReplyProxyHolder {
    public final JsReplyProxyBoundaryInterface proxy;

    public JsReplyProxyHolder(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }
}
