/*
 * Runs one of two follow-up actions, selected by kind. Kind 0 finishes a location send started by
 * DeferredCallRunnable type 1: it clears the service's in-flight flag and stops the service only
 * when the send was accepted and the base string still equals the service's session token. Every
 * other kind records that the notification proxy was initialized and then sets or clears the app's
 * notification delegate. It completes the CompletionSource in a finally block, whether it returns
 * early or throws.
 */
package app.talvirix.outbox;

import proxy.ProxyPreferences;

import compat.NotificationDelegates;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import app.talvirix.mvp.OrderTrackingService;

import tasks.CompletionSource;

public final class DelegateRunnable implements Runnable {
    public final int kind;
    public final Context context;
    public final boolean stopIfMatch;
    public final Object payload;

    public DelegateRunnable(Context context, boolean stopIfMatch,
                            Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.stopIfMatch = stopIfMatch;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                OrderTrackingService service = (OrderTrackingService) this.context;
                String base = (String) this.payload;
                // The flag is cleared before the stop check, so a new send can start even when the
                // service keeps running.
                service.sendInFlight = false;
                // For example, if accepted is true and the token is unchanged, the service stops;
                // if the session token changed while the send was in flight, the service keeps
                // running.
                if (this.stopIfMatch && base.equals(service.sessionToken)) {
                    service.stopSelf();
                }
                return;
            }
            default: {
                CompletionSource result = (CompletionSource) this.payload;
                try {
                    // Only the app itself may change its notification delegate.
                    if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
                        Log.e("FirebaseMessaging",
                                "error configuring notification delegate for package " +
                                        context.getPackageName());
                        return;
                    }
                    // The initialized flag is written before the delegate change, so it is set
                    // even if the NotificationManager calls below throw.
                    SharedPreferences.Editor localEditor = ProxyPreferences.of(context).edit();
                    localEditor.putBoolean("proxy_notification_initialized", true);
                    localEditor.apply();
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    // When stopIfMatch is true the delegate is set. When it is false, the delegate
                    // is cleared only if it currently is the Google Play services package, and any
                    // other delegate is left in place.
                    if (this.stopIfMatch) {
                        NotificationDelegates.setDelegate(manager);
                    } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                        NotificationDelegates.clearDelegate(manager);
                    }
                } finally {
                    // Completing in finally releases waiters on the uid-mismatch return and on
                    // exceptions, although an exception still propagates afterwards.
                    result.complete(null);
                }
                return;
            }
        }
    }
}
