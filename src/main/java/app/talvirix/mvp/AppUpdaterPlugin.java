/*
 * Bridges app update actions to the web layer as the "AppUpdater" plugin. Web checks run on the
 * single-thread WEB executor, APK installs on the single-thread APK executor, and UI work on the
 * UI thread, each through an AppUpdaterRunnable that calls back through the static run entry
 * points. The static active reference lets the installer callback reach the most recently loaded
 * instance and emit "apkUpdateProgress" events. The static installing flag, guarded by the class
 * lock, allows one install at a time: installApk sets it, and a failed preparation or any final
 * installer status clears it. ready and startupError confirm or count failures for a pending web
 * version held in MainActivity's config.
 */
package app.talvirix.mvp;

import callbacks.PluginRef;

import app.talvirix.outbox.AppUpdaterRunnable;
import app.talvirix.outbox.DeliveryOutbox;
import app.talvirix.outbox.AppDiagnostics;
import app.talvirix.outbox.WebUpdateManager;

import annotation.PluginName;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import activity.HostActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@PluginName(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    private static final ExecutorService WEB = Executors.newSingleThreadExecutor();
    private static final ExecutorService APK = Executors.newSingleThreadExecutor();
    private static WeakReference<AppUpdaterPlugin> active = new WeakReference<>(null);
    /**
     * Read and written only under the AppUpdaterPlugin class lock.
     */
    private static boolean installing = false;

    // Entry points used by the shared runnables and the install progress callback.
    public static void runReady(AppUpdaterPlugin plugin, PluginCall call) {
        plugin.applyReady(call);
    }

    public static void runStartupError(AppUpdaterPlugin plugin, PluginCall call) {
        plugin.handleStartupError(call);
    }

    public static void runCheckWeb(AppUpdaterPlugin plugin, PluginCall call) {
        plugin.checkWebUpdate(call);
    }

    public static void runForwardProgress(AppUpdaterPlugin plugin, JSObject event) {
        plugin.forwardProgress(event);
    }

    public static void runOpenInstallSettings(AppUpdaterPlugin plugin, PluginCall call) {
        plugin.openInstallSettingsScreen(call);
    }

    public static void runInstallApk(AppUpdaterPlugin plugin, PluginCall call) {
        plugin.installApkNow(call);
    }

    public static void installResult(int status) {
        // A pending confirmation means the install is still in progress, so the flag stays set;
        // any other status ends it.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) synchronized(AppUpdaterPlugin.class) {
            installing = false;
        }
        AppUpdaterPlugin plugin = active.get();
        // With no loaded plugin the status only clears the flag.
        if (plugin == null) return;
        // STATUS_SUCCESS maps to "success", STATUS_PENDING_USER_ACTION to "confirmation", and any
        // other code, such as a failure or abort, to "failed".
        String phase = status == PackageInstaller.STATUS_SUCCESS ? "success"
            : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "confirmation" : "failed";
        JSObject data = new JSObject();
        data.put("phase", phase);
        plugin.notifyListeners("apkUpdateProgress", data);
    }

    @Override
    public void load() { active = new WeakReference<>(this); }

    @PluginMethod
    public void state(PluginCall call) {
        WebUpdateManager config = WebUpdateManager.getInstance(getContext());
        call.resolve(config.buildInfo());
    }

    @PluginMethod
    public void checkWeb(PluginCall call) { WEB.execute(new AppUpdaterRunnable(this, call, 0)); }

    private void checkWebUpdate(PluginCall call) {
        try {
            WebUpdateManager config = WebUpdateManager.getInstance(getContext());
            synchronized (config) {
                System.currentTimeMillis();
            }
        } catch (Exception e) {}
        // Resolves with no data whether or not the lookup throws.
        call.resolve();
    }

    @PluginMethod
    public void installPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("allowed", DeliveryOutbox.canInstallPackages(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        getActivity().runOnUiThread(new AppUpdaterRunnable(this, call, 3));
    }

    private void openInstallSettingsScreen(PluginCall call) {
        try {
            // Opens the per-app unknown sources settings screen for this package.
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException exception) {
            call.reject("Android no abrió el permiso de instalación.");
        }
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        // Check and set under one lock so two concurrent calls cannot both start; the second is
        // rejected.
        synchronized (AppUpdaterPlugin.class) {
            if (installing) { call.reject("Ya se está preparando la actualización."); return; }
            installing = true;
        }
        // The flag stays true after this; only installResult or a thrown error in installApkNow
        // clears it.
        APK.execute(new AppUpdaterRunnable(this, call, 1));
    }

    @PluginMethod
    public void ready(PluginCall call) {
        getActivity().runOnUiThread(new AppUpdaterRunnable(this, call, 4));
    }

    private void applyReady(PluginCall call) {
        HostActivity activity = getActivity();
        // Only MainActivity carries the config and handler; any other host simply resolves.
        if (activity instanceof MainActivity main) {
            main.mainHandler.removeCallbacks(main.inspectionRunnable);
            WebUpdateManager config = main.appConfig;
            if (config != null) synchronized (config) {
                // An empty pendingVersion means there is no new version to confirm.
                if (!config.pendingVersion.isEmpty()) {
                    // Promotes the pending version to current and resets attempts; commit writes
                    // synchronously before the in-memory fields are cleared.
                    config.prefs.edit()
                        .putString("current", config.pendingVersion)
                        .putString("pending", "")
                        .putInt("attempts", 0).commit();
                    config.pendingVersion = "";
                    config.failureCount = 0;
                }
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void startupError(PluginCall call) {
        getActivity().runOnUiThread(new AppUpdaterRunnable(this, call, 2));
    }

    private void handleStartupError(PluginCall call) {
        boolean rolledBack = false;
        HostActivity activity = getActivity();
        if (activity instanceof MainActivity main && main.appConfig != null) {
            WebUpdateManager config = main.appConfig;
            synchronized (config) {
                // Failures are counted only while a pending version exists.
                if (!config.pendingVersion.isEmpty()) {
                    config.failureCount++;
                    // Short-circuit: the first error brings failureCount to 1 and skips rollBack;
                    // the second brings it to 2 and calls rollBack("boot_errors").
                    rolledBack = config.failureCount >= 2
                        && config.rollBack("boot_errors");
                }
            }
            // Logging and reload happen outside the config lock.
            if (rolledBack) {
                AppDiagnostics.recordEvent(main, "startup",
                    "boot_errors", System.currentTimeMillis());
                main.reloadBridge();
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void acknowledgeRollback(PluginCall call) {
        WebUpdateManager config = WebUpdateManager.getInstance(getContext());
        int version = call.getInt("version", 0);
        synchronized (config) {
            // Clears the stored report only when it matches the acknowledged version; a missing
            // version defaults to 0.
            if (config.prefs.getInt("reportVersion", 0) == version)
                config.prefs.edit().putInt("reportVersion", 0).apply();
        }
        call.resolve();
    }

    private void installApkNow(PluginCall call) {
        try {
            DeliveryOutbox.downloadAndInstallUpdate(getContext().getApplicationContext(),
                new PluginRef(2, this));
            // Resolving here does not clear installing; installResult does that.
            call.resolve();
        } catch (Exception e) {
            // Clears the flag so a later installApk call is not rejected as already running.
            synchronized (AppUpdaterPlugin.class) { installing = false; }
            call.reject("No se pudo preparar la actualización.");
        }
    }

    private void forwardProgress(JSObject event) {
        notifyListeners("apkUpdateProgress", event);
    }
}
