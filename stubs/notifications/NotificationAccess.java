// Stand-in for AndroidX NotificationManagerCompat's enabled check.
package notifications;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationAccess {
    private final Context context;

    public NotificationAccess(Context context) {
        this.context = context;
    }

    public boolean enabled() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Unlike AndroidX, this has no fallback for API levels below 24.
        return manager != null && manager.areNotificationsEnabled();
    }
}
