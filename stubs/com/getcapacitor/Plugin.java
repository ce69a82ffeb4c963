// Stand-in for Capacitor's Plugin base class: context, listeners, permissions, saved calls and lifecycle hooks.
package com.getcapacitor;

import activity.HostActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import annotation.Permission;
import annotation.PermissionCallback;
import annotation.PluginName;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Plugin {
    public Bridge bridge;
    public PluginHandle handle;
    private PluginCall savedLastCall;
    private PluginCall permissionCall;
    private String permissionCallback;
    private final HashMap<String, List<PluginCall>> listeners = new HashMap<>();

    public Context getContext() {
        return bridge.activity;
    }

    public HostActivity getActivity() {
        return bridge.activity;
    }

    public void load() {
    }

    /** The page keeps this call open to receive every later event of that name. */
    @PluginMethod
    public void addListener(PluginCall call) {
        call.setKeepAlive(true);
        synchronized (listeners) {
            // Events sent before a listener is added are not replayed to it here, unlike
            // Capacitor's retained events.
            listeners.computeIfAbsent(call.getString("eventName", ""), name -> new ArrayList<>()).add(call);
        }
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        synchronized (listeners) {
            for (List<PluginCall> calls : listeners.values()) {
                for (PluginCall open : calls) bridge.savedCalls.remove(open.callbackId);
            }
            listeners.clear();
        }
        call.resolve();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) call.resolve(data);
    }

    private String[] aliasStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(PluginName.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    /**
     * Only GRANTED or PROMPT comes back here, while Capacitor can also report DENIED and
     * PROMPT_WITH_RATIONALE.
     */
    public PermissionState getPermissionState(String alias) {
        for (String permission : aliasStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks for the alias's permissions; the named @PermissionCallback method runs with the call afterwards. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        getActivity().requestPermissions(aliasStrings(alias), handle.requestCode);
    }

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginCall call = permissionCall;
        permissionCall = null;
        if (call == null) return;
        try {
            Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(permissionCallback);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException error) {
            call.reject("No se pudo completar la solicitud de permiso.");
        }
    }

    /** Starts the intent; the result comes back through handleOnActivityResult with the saved call. */
    public void startActivityForResult(PluginCall call, Intent intent) {
        bridge.pluginCallForLastActivityResult = call;
        saveCall(call);
        getActivity().startActivityForResult(intent, handle.requestCode);
    }

    public void saveCall(PluginCall call) {
        savedLastCall = call;
    }

    public PluginCall getSavedCall() {
        return savedLastCall;
    }

    public void freeSavedCall() {
        savedLastCall = null;
    }

    public Bundle saveInstanceState() {
        if (savedLastCall == null) return null;
        Bundle state = new Bundle();
        state.putString("_json", savedLastCall.data.toString());
        return state;
    }

    public void restoreState(Bundle state) {
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void handleOnStart() {
    }

    public void handleOnStop() {
    }

    public void handleOnPause() {
    }

    public void handleOnResume() {
    }

    public void handleOnRestart() {
    }

    public void handleOnDestroy() {
    }

    public void handleOnNewIntent(Intent intent) {
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
    }
}
