/*
 * Called once the WebView has drawn the state requested through postVisualStateCallback. It
 * updates the system bars, then fades the splash to transparent over 120 ms. When the fade ends,
 * MainActivityRunnable kind 0 hides the splash.
 */
package app.talvirix.outbox;

import android.view.View;
import android.webkit.WebView;

import app.talvirix.mvp.MainActivity;

public final class VisualStateReadyCallback extends WebView.VisualStateCallback {
    public final MainActivity activity;

    public VisualStateReadyCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebView.VisualStateCallback
    public void onComplete(long requestId) {
        int splashState = MainActivity.SPLASH_STATE;
        // The system bars are updated before the fade starts, whether or not a splash view still
        // exists.
        this.activity.applySystemBarAppearance(false);
        View splash = this.activity.splashView;
        // If the splash is already gone, only the system-bar update happens.
        if (splash != null) {
            splash
                .animate()
                .alpha(0.0f)
                .setDuration(120L)
                .withEndAction(
                    new MainActivityRunnable(this.activity, 0)
                )
                .start();
        }
    }
}
