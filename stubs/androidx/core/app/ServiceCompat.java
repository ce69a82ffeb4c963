// Stand-in for AndroidX ServiceCompat's startForeground helpers (API 29 and API 34 forms).
package androidx.core.app;

import android.app.Notification;
import android.app.Service;

public final class ServiceCompat {
    private ServiceCompat() {}

    /**
     * The id is fixed here; AndroidX's helpers take it as an argument.
     */
    public static void startForegroundApi29(Service service, Notification notification, int type) {
        service.startForeground(41960, notification, type);
    }

    public static void startForegroundApi34(Service service, Notification notification, int type) {
        service.startForeground(41960, notification, type);
    }
}
