// Stand-in for Capacitor's cookies plugin (its document.cookie result callback).
package com.getcapacitor.plugin;

import com.getcapacitor.PluginCall;

public class CapacitorCookies {
    public static void resolveCookies(PluginCall call, String value) {
    }
}
