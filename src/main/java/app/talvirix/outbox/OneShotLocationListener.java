/*
 * Resolves a plugin call with the first fresh location it receives, then unregisters itself from
 * the LocationManager.
 */
package app.talvirix.outbox;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import app.talvirix.mvp.OrderTrackingPlugin;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fired flag is shared with the finishing path in DeferredCallRunnable type 0. Whichever sets it
 * first resolves the call.
 */
public final class OneShotLocationListener implements LocationListener {
    public final AtomicBoolean fired;
    public final LocationManager locationManager;
    public final PluginCall pluginCall;

    public OneShotLocationListener(AtomicBoolean fired, LocationManager locationManager, PluginCall pluginCall) {
        this.fired = fired;
        this.locationManager = locationManager;
        this.pluginCall = pluginCall;
    }

    @Override
    public final void onLocationChanged(Location location) {
        // Stale fixes are ignored and leave the flag untouched. compareAndSet lets exactly one of
        // this listener and the finishing path resolve the call, even if several updates arrive.
        if (OrderTrackingPlugin.isFresh(location) &&
                fired.compareAndSet(false, true)) {
            locationManager.removeUpdates(this);
            pluginCall.resolve(OrderTrackingPlugin.point(location));
        }
    }
}
