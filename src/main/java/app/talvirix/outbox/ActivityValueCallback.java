/*
 * Routes a string result from an asynchronous WebView or cookie lookup according to kind. For kind
 * 0, target is the PredictiveBackCallback whose page script produced the result. The native back
 * press runs unless the page cancelled it, and only while the activity is still alive. Any other
 * kind passes the value to CapacitorCookies.resolveCookies for the stored PluginCall.
 */
package app.talvirix.outbox;

import android.webkit.ValueCallback;

import app.talvirix.mvp.MainActivity;

import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.CapacitorCookies;

import functions.Action;

public final class ActivityValueCallback implements ValueCallback {
    public final int kind;
    public final Object target;

    public ActivityValueCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0:
                String result = (String) value;
                PredictiveBackCallback callback = (PredictiveBackCallback) this.target;
                // evaluateJavascript delivers the page's boolean as the string "true" or "false".
                // Only "true" (the page cancelled) stops here, so both "false" and the null that
                // handleOnBackPressed passes when there is no bridge fall through to the native
                // back.
                if (!"true".equals(result)) {
                    MainActivity mainActivity = (MainActivity) callback.owner;
                    if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        // enabled stays cleared while the dispatcher runs, and the finally block
                        // restores it even if onBackPressed throws. backCallback, when set, is
                        // invoked after each change of enabled.
                        callback.enabled = false;
                        Action action = callback.backCallback;
                        if (action != null) {
                            action.invoke();
                        }
                        try {
                            mainActivity.getOnBackPressedDispatcher().onBackPressed();
                        } finally {
                            callback.enabled = true;
                            Action action2 = callback.backCallback;
                            if (action2 != null) {
                                action2.invoke();
                            }
                        }
                    }
                    return;
                }
                return;
            default:
                CapacitorCookies.resolveCookies((PluginCall) this.target, (String) value);
                return;
        }
    }
}
