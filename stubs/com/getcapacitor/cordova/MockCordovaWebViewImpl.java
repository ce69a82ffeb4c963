// Stand-in for Capacitor's Cordova web view; with no Cordova plugins its lifecycle calls do nothing.
package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import cordova.CordovaPreferences;
import cordova.CordovaWebView;
import cordova.PluginManager;

import java.util.List;

public class MockCordovaWebViewImpl implements CordovaWebView {
    public WebView webView;
    private PluginManager pluginManager;

    public MockCordovaWebViewImpl(Context context) {
    }

    public void init(MockCordovaInterfaceImpl cordova, List pluginEntries, CordovaPreferences preferences, WebView webView) {
        this.webView = webView;
        pluginManager = new PluginManager();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * These lifecycle hooks do nothing here, while Capacitor's pass them on to the Cordova plugin
     * manager.
     */
    @Override
    public void handleStart() {
    }

    @Override
    public void handleStop() {
    }

    @Override
    public void handlePause(boolean keepRunning) {
    }

    @Override
    public void handleResume(boolean keepRunning) {
    }

    @Override
    public void handleDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }
}
