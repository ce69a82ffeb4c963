/*
 * Runs one deferred MainActivity step, chosen by kind. Kind 0 hides the splash. Kind 1 handles a
 * startup timeout by rolling the web bundle back and reloading the bridge. Any other kind waits
 * for the WebView to draw once, then fades the splash through VisualStateReadyCallback.
 */
package app.talvirix.outbox;

import app.talvirix.mvp.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                int splashState = MainActivity.SPLASH_STATE;
                mainActivity.hideSplash();
                return;
            case 1:
                WebUpdateManager webUpdateManager = mainActivity.appConfig;
                // The timeout is recorded and the bridge reloaded only when rollBack reports
                // success. With no appConfig, or a failed rollback, nothing happens.
                if (webUpdateManager != null && webUpdateManager.rollBack("startup_timeout")) {
                    AppDiagnostics.recordEvent(mainActivity, "startup", AppDiagnostics.STARTUP_TIMEOUT, System.currentTimeMillis());
                    mainActivity.reloadBridge();
                    return;
                }
                return;
            default:
                if (mainActivity.splashView != null && !mainActivity.resumeReady && !mainActivity.isDestroyed()) {
                    // resumeReady is set before posting, so repeated runs register at most one
                    // visual-state callback. Nothing is posted once the splash is gone or the
                    // activity is destroyed.
                    mainActivity.resumeReady = true;
                    mainActivity.bridge.webView.postVisualStateCallback(0L, new VisualStateReadyCallback(mainActivity));
                    return;
                }
                return;
        }
    }
}
