// Stand-in for AndroidX NotificationCompat.Builder: builds through the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {
    private NotificationCompat() {}

    public static final class Builder {
        public final Context context;
        public final String channelId;
        // Holds the small icon (mNotification.icon) and the flags set with setFlag().
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Caps the text length as NotificationCompat does. */
        public static CharSequence limitCharSequenceLength(CharSequence text) {
            return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
        }

        public void setFlag(int flag, boolean on) {
            if (on) mNotification.flags |= flag;
            else mNotification.flags &= ~flag;
        }

        /**
         * Only the icon, title, text, content intent and flags reach the notification here;
         * AndroidX's build also applies its other settings, such as priority, style and actions.
         */
        public Notification build() {
            Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(mNotification.icon)
                .setContentTitle(mContentTitle)
                .setContentText(mContentText)
                .setContentIntent(mContentIntent)
                .build();
            notification.flags |= mNotification.flags;
            return notification;
        }
    }
}
