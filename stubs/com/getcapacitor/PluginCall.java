// Stand-in for Capacitor's PluginCall: one call from the page, answered once (or kept open).
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {
    public final MessageHandler msgHandler;
    public final String pluginId;
    public final String callbackId;
    public final String methodName;
    public final JSObject data;
    /** Kept open after the method returns, so that later events reach the page. */
    public boolean keepAlive;

    public PluginCall(MessageHandler handler, String pluginId, String callbackId, String methodName, JSObject data) {
        msgHandler = handler;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String key, JSObject defaultValue) {
        JSONObject value = data.optJSONObject(key);
        try {
            return value == null ? defaultValue : new JSObject(value.toString());
        } catch (org.json.JSONException ignored) {
            return defaultValue;
        }
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(key);
        if (value == null) return defaultValue;
        JSArray array = new JSArray();
        for (int i = 0; i < value.length(); i++) array.put(value.opt(i));
        return array;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        msgHandler.sendResponseMessage(this, new JSObject(), null);
    }

    public void resolve(JSObject data) {
        msgHandler.sendResponseMessage(this, data, null);
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    /**
     * The error argument is ignored here, while Capacitor's reject also logs it.
     */
    public void reject(String message, String code, Exception error) {
        JSObject failure = new JSObject();
        failure.put("message", message);
        if (code != null) failure.put("code", code);
        msgHandler.sendResponseMessage(this, null, failure);
    }
}
