/*
 * Creates the order-notice notification channel, and builders that post to it.
 */
package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NoticeChannels {
    /**
     * Builders from newBuilder post to this ID, so the channel must be created first for their
     * notifications to appear.
     */
    public static final String ID = "order_notices";

    private NoticeChannels() {}

    public static NotificationChannel newChannel() {
        // High importance lets notices sound and appear as heads-up.
        return new NotificationChannel(ID, "Avisos de pedidos", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configure(NotificationChannel channel) {
        channel.setDescription("Cambios en tus pedidos y mensajes nuevos.");
        // On a secure lock screen, only a redacted form of the notice shows.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(true);
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, ID);
    }
}
