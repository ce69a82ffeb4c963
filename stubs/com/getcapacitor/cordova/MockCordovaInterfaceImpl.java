// Stand-in for Capacitor's Cordova interface; with no Cordova plugins it handles no results.
package com.getcapacitor.cordova;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cordova.PluginManager;

import org.json.JSONException;

public class MockCordovaInterfaceImpl {
    public final Activity activity;
    public PluginManager pluginManager;

    public MockCordovaInterfaceImpl(Activity activity) {
        this.activity = activity;
    }

    public void restoreInstanceState(Bundle state) {
    }

    public void onCordovaInit(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Always false here, while Capacitor's version hands the result to a waiting Cordova plugin.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        return false;
    }

    public Object getActivityResultCallback() {
        return null;
    }
}
