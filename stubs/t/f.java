// Stand-in for AndroidX ServiceCompat's startForeground helpers (API 29 and API 34 forms).
package t;

import android.app.Notification;
import android.app.Service;

public final class f {
    private f() {}

    public static void e(Service service, Notification notification, int type) {
        service.startForeground(41960, notification, type);
    }

    public static void f(Service service, Notification notification, int type) {
        service.startForeground(41960, notification, type);
    }
}
