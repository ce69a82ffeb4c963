// Stand-in for Cordova's CordovaWebView: the lifecycle calls the activity forwards to Cordova plugins.
package cordova;

import android.content.Intent;

public interface CordovaWebView {
    void handleStart();

    void handleStop();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleDestroy();

    void onNewIntent(Intent intent);
}
