/*
 * Keeps a short diagnostic event log in SharedPreferences as one JSON array string, and adds
 * helpers for hex encoding and for opening update connections. recordEvent stores events with a
 * random id, a UTC timestamp and the native and web versions. It keeps the newest 15 stored events
 * plus the new one, and skips a repeated "android" event with the same reason within 5 seconds.
 * loadEvents, recordEvent and setWebVersion are synchronized on the class, so concurrent callers
 * cannot interleave a read-modify-write of the log.
 */
package app.talvirix.outbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppDiagnostics {
    private static final String EVENTS_KEY = "events";
    private static final String LAST_EXIT_AT_KEY = "last_exit";
    private static final String LAST_EXIT_REASON_KEY = "last_reason";
    private static final String PREFS_NAME = "diagnostic_events";
    public static final String STARTUP_TIMEOUT = "startup_timeout";
    /**
     * Copied into every event that recordEvent writes; it stays 0 until setWebVersion is called.
     */
    public static int webVersion = 0;
    public static final String JAVA_CRASH = "java_crash";
    public static boolean initialized = false;

    public static synchronized void setWebVersion(int webVersion) {
        AppDiagnostics.webVersion = webVersion;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first. For example, byte -1 masks
     * to 255, giving 255>>>4 = 15 and 255&15 = 15, which is "ff". An empty array gives "".
     */
    public static String toHex(byte[] bytes) {
        final String containing = "0123456789abcdef";
        char[] characters = containing.toCharArray();
        final int length = 2;
        char[] hex = new char[bytes.length * length];
        for (int i = 0; i < bytes.length; ++i) {
            int value = bytes[i] & 255;
            hex[i * length] = characters[value >>> 4];
            hex[i * length + 1] = characters[value & 15];
        }
        return new String(hex);
    }

    /**
     * A missing key parses the default "[]". Stored text that is not valid JSON yields an empty
     * array instead of an error.
     */
    public static synchronized JSONArray loadEvents(Context context) {
        try {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

            return new JSONArray(prefs.getString(EVENTS_KEY, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * Accepts only an absolute path with a single leading slash. A value starting with "//" is
     * rejected because resolving it would replace the host. The origin itself must be https with
     * no path, query, fragment or user info, or the call throws IOException before any connection
     * is opened.
     */
    public static HttpURLConnection openUpdateConnection(String url) throws IOException {
        final URL trustedOrigin = new URL("https://api.updates.example");
        HttpURLConnection connection;
        if (
            !"https".equals(trustedOrigin.getProtocol()) ||
            trustedOrigin.getUserInfo() != null ||
            trustedOrigin.getQuery() != null ||
            trustedOrigin.getRef() != null ||
            !trustedOrigin.getPath().isEmpty() ||
            !url.startsWith("/") ||
            url.startsWith("//")
        ) {
            throw new IOException("Update origin unavailable");
        }
        // For example, "/v1/manifest" resolves to that path on the fixed host. The returned
        // connection does not follow redirects, times out after 7 s to connect and 12 s to read,
        // asks for uncompressed bodies and skips caches.
        URL source = new URL(trustedOrigin, url);
        HttpURLConnection open = (HttpURLConnection) source.openConnection();
        connection = open;
        open.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7_000);
        connection.setReadTimeout(12_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        return connection;
    }

    public static synchronized void recordEvent(Context context, String type, String reason, long at) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        // Only "android" events are de-duplicated, against the single last one remembered. For
        // example, a reason recorded at at=10000 and again at at=13000 is skipped because 3000 <
        // 5000, while a different reason or a gap of 5000 or more is stored.
        if (type.equals("android") && reason.equals(prefs.getString(LAST_EXIT_REASON_KEY, ""))
                && Math.abs(at - prefs.getLong(LAST_EXIT_AT_KEY, 0L)) < 5_000
        ) {
            return;
        }
        JSONArray current = loadEvents(context);
        JSONArray retained = new JSONArray();
        // Copies only the newest 15 entries, so the log never exceeds 16 after the append. For
        // example, with 20 stored, i starts at 5.
        for (int i = Math.max(0, current.length() - 15); i < current.length(); ++i) {
            retained.put(current.optJSONObject(i));
        }
        try {
            JSONObject event = new JSONObject();
            event.put("id", UUID.randomUUID().toString());
            event.put("type", type);
            event.put("reason", reason);

            // Formats in UTC with millisecond precision and a literal Z suffix, independent of the
            // device locale.
            SimpleDateFormat instantFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            instantFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            event.put("at", instantFormat.format(new Date(at)));
            event.put("nativeVersion", 4);
            event.put("webVersion", webVersion);

            retained.put(event);
            SharedPreferences.Editor edit = prefs.edit().putString(EVENTS_KEY, retained.toString());
            // The last-exit marker updates only for "android" events, so other types never affect
            // the de-duplication above.
            if ("android".equals(type)) {
                edit.putLong(LAST_EXIT_AT_KEY, at).putString(LAST_EXIT_REASON_KEY, reason);
            }
            // commit writes synchronously, so an event recorded from the crash handler reaches
            // storage before control returns.
            edit.commit();
        } catch (JSONException ignored) {
            // The event is dropped if it cannot be serialized.
        }
    }
}
