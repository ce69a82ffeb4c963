// Stand-in for Firebase Messaging's notification-delegate helper: hands on to NotificationManager.
package compat;

import android.app.NotificationManager;

public final class NotificationDelegates {
    private NotificationDelegates() {}

    public static void setDelegate(NotificationManager manager) {
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void clearDelegate(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }
}
