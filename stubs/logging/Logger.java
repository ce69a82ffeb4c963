// Stand-in for Capacitor's Logger: hands on to android.util.Log.
package logging;

import android.util.Log;

public final class Logger {
    private static final String TAG = "Capacitor";

    /**
     * Always logs, whereas Capacitor's Logger first checks its logging-enabled setting.
     */
    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
