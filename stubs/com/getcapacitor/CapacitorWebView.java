// Stand-in for Capacitor's CapacitorWebView; the host runs no page, so it reports its first drawn frame itself.
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;

public class CapacitorWebView extends WebView {
    public Bridge bridge;
    /** Every script run in the page, in order: the replies and events the page receives. */
    public final ArrayList<String> scripts = new ArrayList<>();

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Calls back once the window has drawn a frame after this request. */
    @Override
    public void postVisualStateCallback(long requestId, VisualStateCallback callback) {
        getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            private boolean drawn;

            @Override
            public void onDraw() {
                if (drawn) return;
                drawn = true;
                ViewTreeObserver.OnDrawListener listener = this;
                post(() -> {
                    getViewTreeObserver().removeOnDrawListener(listener);
                    callback.onComplete(requestId);
                });
            }
        });
        invalidate();
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        synchronized (scripts) {
            scripts.add(script);
        }
        super.evaluateJavascript(script, resultCallback);
    }
}
