/*
 * A multipurpose Runnable: kind chooses the work and how target, first and second are cast. Kinds
 * 0 and 1 forward a PluginCall to DevicePermissionsPlugin or ReportFilesPlugin. Kind 2 evaluates
 * JavaScript in a MockCordovaWebViewImpl's WebView. Kind 3 loads EmojiCompat font metadata on a
 * given executor. Kind 4 handles an Intent and then completes a ResultSource. Kind 5 prepares an
 * EventRecord through the destination's backend and persists it in a critical section.
 */
package app.talvirix.outbox;

import android.content.Intent;
import android.webkit.ValueCallback;

import app.talvirix.mvp.DevicePermissionsPlugin;
import app.talvirix.mvp.ReportFilesPlugin;

import backends.Backend;

import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import compat.EmojiFontLoader;
import compat.Tasks;

import defaults.DefaultBackend;

import events.EventHandle;

import intents.IntentHandler;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

import results.ResultSource;

import scheduling.EventScheduler;
import scheduling.PersistEventSection;

import support.CallbackProxy;

import transport.Destination;
import transport.EventRecord;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * run casts the fields without checking, so callers must match argument types to kind. A
     * mismatch throws ClassCastException only when the task runs.
     */
    public TaskRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DevicePermissionsPlugin.invokeRequest((DevicePermissionsPlugin) this.target, (String) this.first, (PluginCall) this.second);
                return;
            case 1:
                // The typed constructor for kind 1 stores the Intent in first and the call in
                // second, matching the argument order here.
                ReportFilesPlugin.runSave((ReportFilesPlugin) this.target, (PluginCall) this.second, (Intent) this.first);
                return;
            case 2:
                ((MockCordovaWebViewImpl) this.target).webView.evaluateJavascript((String) this.first, (ValueCallback) this.second);
                return;
            case 3:
                EmojiFontLoader loader = (EmojiFontLoader) this.target;
                CallbackProxy callback = (CallbackProxy) this.first;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.second;
                try {
                    // A null config means no font provider exists. The code treats that as a
                    // failure by throwing into its own catch.
                    androidx.emoji2.text.FontRequestEmojiCompatConfig config = Tasks.createFontProviderConfig(loader.context);
                    if (config != null) {
                        androidx.emoji2.text.FontRequestMetadataLoader metadataLoader = config.metadataLoader;
                        // The executor is set under the loader's lock, so metadata loading uses
                        // the supplied pool.
                        synchronized (metadataLoader.lock) {
                            metadataLoader.executor = threadPoolExecutor;
                        }
                        config.metadataLoader.load(new androidx.emoji2.text.ShutdownLoaderCallback(callback, threadPoolExecutor));
                        return;
                    }
                    throw new RuntimeException("EmojiCompat font provider not available on this device.");
                } catch (Throwable error) {
                    callback.onFailed(error);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 4:
                IntentHandler intentHandler = (IntentHandler) this.target;
                Intent intent = (Intent) this.first;
                ResultSource resultSource = (ResultSource) this.second;
                try {
                    intentHandler.handleIntent(intent);
                    return;
                } finally {
                    resultSource.setResult(null);
                }
            default:
                Destination destination = (Destination) this.first;
                String backendName = destination.backendName;
                EventRecord event = (EventRecord) this.second;
                EventScheduler scheduler = (EventScheduler) this.target;
                Logger logger = EventScheduler.LOGGER;
                try {
                    // An unregistered backend name only logs a warning, and the event is not
                    // persisted.
                    Backend backend = scheduler.backendRegistry.get(backendName);
                    if (backend != null) {
                        EventRecord prepared = ((DefaultBackend) backend).prepareEvent(event);
                        // Exceptions from the lookup, from preparation or from the guard are
                        // caught below and logged with their message, never rethrown.
                        scheduler.guard.runCritical(new PersistEventSection(scheduler, destination, prepared, 2));
                        return;
                    }
                    logger.warning("Transport backend '" + backendName + "' is not registered");
                    return;
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
        }
    }

    /**
     * Fixes kind 1 and keeps the Intent and the call in the slots run expects for it.
     */
    public TaskRunnable(ReportFilesPlugin reportFilesPlugin, PluginCall call, Intent intent) {
        this.kind = 1;
        this.target = reportFilesPlugin;
        this.second = call;
        this.first = intent;
    }

    /**
     * Fixes kind 5; run reads the Destination from first and the EventRecord from second.
     */
    public TaskRunnable(EventScheduler scheduler, Destination destination, EventHandle handle, EventRecord event) {
        this.kind = 5;
        this.target = scheduler;
        this.first = destination;
        this.second = event;
    }
}
