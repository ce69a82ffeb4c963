package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class ChannelCompat {
    private ChannelCompat() {}

    // Nothing to prepare: the framework's NotificationChannel needs no set-up.
    public static void prepare() {}

    public static NotificationChannel trackingChannel() {
        return new NotificationChannel("active_order_location", "Ubicación de pedidos activos",
            NotificationManager.IMPORTANCE_LOW);
    }
}
