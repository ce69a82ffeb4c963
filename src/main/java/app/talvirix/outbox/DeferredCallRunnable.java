/*
 * Bundles a target object and up to three arguments so that one Runnable class can carry three
 * different deferred actions, chosen by the type code. Type 0 hands a shared flag, location
 * manager, listener and call to OrderTrackingPlugin.finishPositionOnce. Type 1 sends a location
 * through OrderTrackingService on the running thread, then posts a kind-0 DelegateRunnable to the
 * main looper with the outcome. Any other type invokes a plugin method through the bridge. The
 * fields are read only in run, so callers must pass objects whose runtime types match the casts
 * for the chosen type, or run throws ClassCastException.
 */
package app.talvirix.outbox;

import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.talvirix.mvp.OrderTrackingPlugin;
import app.talvirix.mvp.OrderTrackingService;

import com.getcapacitor.Bridge;
import com.getcapacitor.InvalidPluginMethodException;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;

import java.util.concurrent.atomic.AtomicBoolean;

import logging.Logger;

public final class DeferredCallRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The type code is the last argument, and the meaning of target, first, second and third
     * depends entirely on it.
     */
    public DeferredCallRunnable(Object target, Object first, Object second, Object third, int type) {
        this.type = type;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                OrderTrackingPlugin.finishPositionOnce((AtomicBoolean) target, (LocationManager) first, (OneShotLocationListener) second, (PluginCall) third);
                return;
            case 1: {
                String session = (String) first;
                String base = (String) second;
                JSObject config = (JSObject) third;
                OrderTrackingService destination = (OrderTrackingService) target;
                // accepted stays false if sendLocation throws, so the main-thread step still runs
                // and clears the service's in-flight flag without stopping the service.
                boolean accepted = false;
                try {
                    accepted = destination.sendLocation(session, base, config);
                } catch (Exception ignored) {
                }
                // Report the result back on the main thread.
                new Handler(Looper.getMainLooper()).post(new DelegateRunnable(destination, accepted, base,
                        0));
                return;
            }
            // Other types invoke a plugin method. InvalidPluginMethodException and PluginLoadException are only logged.
            default: {
                PluginHandle pluginMethod = (PluginHandle) first;
                String methodName = (String) second;
                PluginCall call = (PluginCall) third;
                Bridge bridge = (Bridge) target;
                try {
                    pluginMethod.invoke(call, methodName);
                    // Only calls marked keepAlive are stored in the bridge's savedCalls, keyed by
                    // callbackId, so that later results can still reach them.
                    if (call.keepAlive) {
                        bridge.savedCalls.put(call.callbackId, call);
                    }
                    return;
                } catch (InvalidPluginMethodException | PluginLoadException ex) {
                    Logger.error("Unable to execute plugin method", ex);
                    return;
                } catch (Exception ex) {
                    Logger.error("Serious error executing plugin", ex);
                    // Any other exception is logged and rethrown unchecked, so it leaves run on
                    // whatever thread is executing this runnable.
                    throw new RuntimeException(ex);
                }
            }
        }
    }
}
