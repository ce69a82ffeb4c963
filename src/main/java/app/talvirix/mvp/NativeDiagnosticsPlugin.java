/*
 * Gives the web layer the diagnostic events stored by AppDiagnostics, together with the device
 * model and SDK level, and deletes the events whose ids the web layer acknowledges.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.AppDiagnostics;

import annotation.PluginName;

import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

@PluginName(name = "NativeDiagnostics")
public class NativeDiagnosticsPlugin extends Plugin {
    @PluginMethod
    public void ack(final PluginCall call) {
        final Context context = getContext();
        final JSONArray ids = call.getArray("ids", new JSArray());
        // The AppDiagnostics class lock keeps this load-and-rewrite from interleaving with other
        // code that holds the same lock.
        synchronized (AppDiagnostics.class) {
            final HashSet<String> acknowledged = new HashSet<>();
            // At most the first 16 ids count per call; events for any further ids stay stored.
            for (int index = 0; index < Math.min(ids.length(), 16); index++) {
                acknowledged.add(ids.optString(index));
            }
            // Keep only the events whose ids were not acknowledged.
            final JSONArray remaining = new JSONArray();
            final JSONArray current = AppDiagnostics.loadEvents(context);
            for (int index = 0; index < current.length(); index++) {
                final JSONObject event = current.optJSONObject(index);
                // Entries that are not JSON objects are dropped along with the acknowledged ones.
                if (event != null && !acknowledged.contains(event.optString("id"))) {
                    remaining.put(event);
                }
            }
            // The filtered list replaces the events value in diagnostic_events.
            context.getSharedPreferences("diagnostic_events", Context.MODE_PRIVATE)
                .edit().putString("events", remaining.toString()).apply();
        }
        call.resolve();
    }

    @PluginMethod
    public void events(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("events", AppDiagnostics.loadEvents(getContext()));
        result.put("model", Build.MODEL);
        result.put("android", Build.VERSION.SDK_INT);
        call.resolve(result);
    }
}
