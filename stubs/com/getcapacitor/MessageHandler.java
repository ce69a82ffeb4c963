// Stand-in for Capacitor's MessageHandler: the JavaScript interface the page posts to, and the way back.
package com.getcapacitor;

import android.webkit.JavascriptInterface;

import logging.Logger;

import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;

    public MessageHandler(Bridge bridge) {
        this.bridge = bridge;
        bridge.webView.addJavascriptInterface(this, "androidBridge");
    }

    /** {"callbackId", "pluginId", "methodName", "options"} as the page posts it. */
    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject post = new JSONObject(message);
            JSONObject options = post.optJSONObject("options");
            bridge.callPluginMethod(post.getString("pluginId"), post.getString("methodName"),
                new PluginCall(this, post.getString("pluginId"), post.getString("callbackId"),
                    post.getString("methodName"), new JSObject(options == null ? "{}" : options.toString())));
        } catch (Exception error) {
            Logger.error("Unreadable message from the page", error);
        }
    }

    public void sendResponseMessage(PluginCall call, JSObject data, JSObject error) {
        JSObject response = new JSObject();
        response.put("callbackId", call.callbackId);
        response.put("pluginId", call.pluginId);
        response.put("methodName", call.methodName);
        response.put("success", error == null);
        if (error == null) {
            response.put("data", data);
        } else {
            response.put("error", error);
        }
        // "-1" marks a call restored after recreation, whose page is gone.
        if (!"-1".equals(call.callbackId)) bridge.evaluate("window.Capacitor.fromNative(" + response + ")");
    }
}
