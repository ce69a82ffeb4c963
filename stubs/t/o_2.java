// Stand-in for AndroidX NotificationCompat.Builder: builds through the framework's Notification.Builder.
package t;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class o_2 {
    public final Context context;
    public final String channelId;
    // Holds the small icon (s.icon) and the flags set with c().
    public final Notification s = new Notification();
    public CharSequence e;
    public CharSequence f_2;
    public PendingIntent g;

    public o_2(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Caps the text length as NotificationCompat does. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void c(int flag, boolean on) {
        if (on) s.flags |= flag;
        else s.flags &= ~flag;
    }

    public Notification a() {
        Notification notification = new Notification.Builder(context, channelId)
            .setSmallIcon(s.icon)
            .setContentTitle(e)
            .setContentText(f_2)
            .setContentIntent(g)
            .build();
        notification.flags |= s.flags;
        return notification;
    }
}
