// Stand-in for AndroidX's ContextCompat: hands on to the framework.
package content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Unlike AndroidX, there is no startService fallback below API 26.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
