// Stand-in for Capacitor's Bridge: loads the plugins, serves the web files and routes page calls to plugins.
package com.getcapacitor;

import activity.HostActivity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import app.talvirix.outbox.DeferredCallRunnable;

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

    public final CapConfig config = new CapConfig();
    public final WebViewLocalServer localServer;
    public final WebView webView;
    public final MockCordovaInterfaceImpl cordovaInterface;
    public CordovaWebView cordovaWebView;
    public final CordovaPreferences preferences;
    /** The app-state holder; nothing of it is read here. */
    public final Object app = new Object();
    public final MessageHandler msgHandler;
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    public final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** Calls kept open by their plugin, by callback id. */
    public final Map<String, PluginCall> savedCalls = new HashMap<>();
    /** The call that started an activity for a result, kept across recreation. */
    public PluginCall pluginCallForLastActivityResult;
    public List webViewListeners;
    public final HostActivity activity;
    private final Handler pluginHandler;

    public Bridge(HostActivity activity, ServerPath serverPath, WebView webView, List<Class<?>> plugins,
            List<?> pluginInstances, MockCordovaInterfaceImpl cordovaInterface, PluginManager pluginManager,
            CordovaPreferences preferences) {
        this.activity = activity;
        this.webView = webView;
        this.cordovaInterface = cordovaInterface;
        this.preferences = preferences;
        handlerThread.start();
        pluginHandler = new Handler(handlerThread.getLooper());
        localServer = new WebViewLocalServer(activity, serverPath);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(localServer);
        msgHandler = new MessageHandler(this);
        for (Class<?> type : plugins) {
            try {
                PluginHandle handle = new PluginHandle(this, type, 1000 + this.plugins.size());
                this.plugins.put(handle.id, handle);
                handle.instance.load();
            } catch (PluginLoadException error) {
                Logger.error("Unable to load plugin " + type.getName(), error);
            }
        }
        webView.loadUrl(APP_URL);
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android", "UNIMPLEMENTED", null);
            return;
        }
        pluginHandler.post(new DeferredCallRunnable(this, handle, methodName, call, 2));
    }

    /** The plugin whose permission or activity request used this code. */
    public PluginHandle getPluginWithRequestCode(int requestCode) {
        for (PluginHandle handle : plugins.values()) {
            if (handle.requestCode == requestCode) return handle;
        }
        return null;
    }

    /** Serves the web files from this directory from now on, and reloads the page. */
    public void setServerBasePath(String path) {
        localServer.basePath = path;
        localServer.isAsset = false;
        localServer.hostBasePath();
        webView.post(new BridgeRunnable(this, 1));
    }

    public void evaluate(String script) {
        new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(script, null));
    }

    /** The builder state: saved state, plugin classes and instances, web view listeners, activity, server path. */
    public static final class Builder {
        public Object instanceState;
        public List plugins;
        public List pluginInstances;
        public List webViewListeners;
        public Object activity;
        public Object serverPath;
    }
}
