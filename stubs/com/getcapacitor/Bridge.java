// Stand-in for Capacitor's Bridge: loads the plugins, serves the web files and routes page calls to plugins.
package com.getcapacitor;

import activity.HostActivity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import app.talvirix.outbox.TaskRunnable2;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;

import cordova.CordovaPreferences;
import cordova.CordovaWebView;
import cordova.PluginManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

import server.ServerPath;

public class Bridge {
    public static final String APP_URL = "https://localhost/";

    public final CapConfig a = new CapConfig();
    public final M_2 c;
    public final WebView k;
    public final MockCordovaInterfaceImpl l;
    public CordovaWebView m;
    public final CordovaPreferences n;
    /** The app-state holder; nothing of it is read here. */
    public final Object p = new Object();
    public final MessageHandler q;
    public final HandlerThread r = new HandlerThread("CapacitorPlugins");
    public final Map<String, PluginHandle> v = new LinkedHashMap<>();
    /** Calls kept open by their plugin, by callback id. */
    public final Map<String, PluginCall> w = new HashMap<>();
    /** The call that started an activity for a result, kept across recreation. */
    public PluginCall y;
    public List z;
    public final HostActivity activity;
    private final Handler pluginHandler;

    public Bridge(HostActivity activity, ServerPath serverPath, WebView webView, List<Class<?>> plugins,
            List<?> pluginInstances, MockCordovaInterfaceImpl cordovaInterface, PluginManager pluginManager,
            CordovaPreferences preferences) {
        this.activity = activity;
        k = webView;
        l = cordovaInterface;
        n = preferences;
        r.start();
        pluginHandler = new Handler(r.getLooper());
        c = new M_2(activity, serverPath);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(c);
        q = new MessageHandler(this);
        for (Class<?> type : plugins) {
            try {
                PluginHandle handle = new PluginHandle(this, type, 1000 + v.size());
                v.put(handle.id, handle);
                handle.e.load();
            } catch (PluginLoadException error) {
                Logger.error("Unable to load plugin " + type.getName(), error);
            }
        }
        webView.loadUrl(APP_URL);
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = v.get(pluginId);
        if (handle == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED", null);
            return;
        }
        pluginHandler.post(new TaskRunnable2(this, handle, methodName, call, 2));
    }

    /** The plugin whose permission or activity request used this code. */
    public PluginHandle b(int requestCode) {
        for (PluginHandle handle : v.values()) {
            if (handle.requestCode == requestCode) return handle;
        }
        return null;
    }

    /** Serves the web files from this directory from now on, and reloads the page. */
    public void g(String path) {
        c.a = path;
        c.e = false;
        c.a();
        k.post(new c_2(this, 1));
    }

    public void evaluate(String script) {
        new Handler(Looper.getMainLooper()).post(() -> k.evaluateJavascript(script, null));
    }
}
