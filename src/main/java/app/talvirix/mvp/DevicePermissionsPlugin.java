/*
 * Reports and requests Android permissions for the web layer under the kinds camera, location,
 * notices and install. status builds a state of granted, prompt or settings from the live grant
 * check and a denial flag kept in the permission-history preferences. request prompts only when
 * that state is prompt, and afterRequest records the outcome and answers with status. The pending
 * field, shared by requestPermission and afterRequest, keeps a second prompt from opening while
 * one is in progress.
 */
package app.talvirix.mvp;

import prefs.PrefKeys;

import app.talvirix.outbox.DeliveryOutbox;
import app.talvirix.outbox.TaskRunnable;

import annotation.PermissionCallback;
import annotation.Permission;
import annotation.PluginName;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@PluginName(
    name = "DevicePermissions",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        }),
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
        @Permission(alias = "notices", strings = Manifest.permission.POST_NOTIFICATIONS)
    }
)
public final class DevicePermissionsPlugin extends Plugin {
    // Set just before the system prompt is launched and cleared in afterRequest; while true, new
    // requests answer with the current status instead of prompting again.
    private boolean pending;

    @PermissionCallback
    private void afterRequest(final PluginCall call) {
        // Cleared first so the next request may prompt again. A refusal stores the denied flag,
        // which state later reports as settings.
        pending = false;
        final String kind = call.getString("kind", "");
        history().edit().putBoolean(PrefKeys.key(kind, ".denied"), !granted(kind)).apply();
        status(call);
    }

    // Static entry point that forwards to the private requestPermission for the given plugin
    // instance.
    public static void invokeRequest(final DevicePermissionsPlugin target, final String kind, final PluginCall call) {
        target.requestPermission(kind, call);
    }

    // Install and notices are read from their own system switches, not a runtime permission; other
    // kinds compare the mapped permission string with PERMISSION_GRANTED.
    private boolean granted(final String kind) {
        if ("install".equals(kind)) return DeliveryOutbox.canInstallPackages(getContext());
        if ("notices".equals(kind)) return getContext().getSystemService(NotificationManager.class).areNotificationsEnabled();
        return ContextCompat.checkSelfPermission(getContext(), permission(kind)) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences history() {
        return getContext().getSharedPreferences("permission-history", Context.MODE_PRIVATE);
    }

    private void requestPermission(final String kind, final PluginCall call) {
        // Only prompt while no request is pending and the permission can still be prompted; otherwise report the current state.
        if (pending || !"prompt".equals(state(kind))) {
            status(call);
            return;
        }
        pending = true;
        // The request time is stored before the dialog opens; status returns it as requestedAt, or
        // 0 if it was never stored.
        history().edit().putLong(PrefKeys.key(kind, ".requestedAt"), System.currentTimeMillis()).apply();
        requestPermissionForAlias(kind, call, "afterRequest");
    }

    // Location checks only the fine permission. Install and unknown kinds map to the empty string,
    // which the plugin methods use to reject unsupported kinds.
    private String permission(final String kind) {
        return switch (kind) {
            case "camera" -> Manifest.permission.CAMERA;
            case "location" -> Manifest.permission.ACCESS_FINE_LOCATION;
            case "notices" -> Manifest.permission.POST_NOTIFICATIONS;
            default -> "";
        };
    }

    private boolean settingsOnly(final String kind) {
        // Unknown installation and sub-SDK 33 notifications can only be enabled in Android Settings.
        return "install".equals(kind) || "notices".equals(kind) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    // Example: camera not granted with no stored denial gives prompt; after a refused dialog the
    // flag gives settings; install that is not granted always gives settings.
    private String state(final String kind) {
        if (granted(kind)) {
            if (!settingsOnly(kind) && history().getBoolean(kind + ".denied", false)) {
                // A previously denied permission was granted again from Settings.
                history().edit().putBoolean(kind + ".denied", false).apply();
            }
            return "granted";
        }
        return settingsOnly(kind) || history().getBoolean(kind + ".denied", false) ? "settings" : "prompt";
    }

    @PluginMethod
    public void openSettings(final PluginCall call) {
        final String kind = call.getString("kind", "");
        if (permission(kind).isEmpty() && !"install".equals(kind)) {
            call.reject("Permiso desconocido.", null, null);
            return;
        }
        try {
            // Install never goes through a dialog, so its request time is stored when its settings
            // screen is opened.
            if ("install".equals(kind)) history().edit().putLong(kind + ".requestedAt", System.currentTimeMillis()).apply();
            final String action = "install".equals(kind) ? Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
            getActivity().startActivity(new Intent(action, Uri.fromParts("package", getContext().getPackageName(), null)));
            call.resolve();
        } catch (final Exception e) {
            call.reject("No se pudieron abrir los ajustes de Android.", null, null);
        }
    }

    @PluginMethod
    public void request(final PluginCall call) {
        final String kind = call.getString("kind", "");
        // Install has no runtime permission, so request rejects it although status and
        // openSettings accept it.
        if (permission(kind).isEmpty()) {
            call.reject("Permiso desconocido.", null, null);
            return;
        }
        // The prompt starts on the UI thread through a TaskRunnable built from this plugin, the
        // kind and the call.
        getActivity().runOnUiThread(new TaskRunnable(
            this, kind, call, 0
        ));
    }

    @PluginMethod
    public void status(final PluginCall call) {
        final String kind = call.getString("kind", "");
        if (permission(kind).isEmpty() && !"install".equals(kind)) {
            call.reject("Permiso desconocido.", null, null);
            return;
        }
        final JSObject result = new JSObject();
        result.put("state", state(kind));
        result.put("requestedAt", history().getLong(kind + ".requestedAt", 0));
        call.resolve(result);
    }
}
