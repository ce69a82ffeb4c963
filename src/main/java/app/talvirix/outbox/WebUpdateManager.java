/*
 * Tracks which downloaded web bundle the app should load, keeping its state in SharedPreferences
 * and the bundle folders under the app's files directory. The constructor clears state when the
 * stored native version differs, creates a device id once, and decides whether a pending bundle
 * gets another boot try or is given up. Callers reach the shared instance through getInstance,
 * read the folder with getCurrentDir, report state with buildInfo, and undo a pending boot with
 * rollBack.
 */
package app.talvirix.outbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import java.io.File;
import java.util.UUID;

public final class WebUpdateManager {
    /**
     * When this differs from the stored value, the next start clears current, pending and
     * attempts, so state saved under another native version is not reused.
     */
    private static final int NATIVE_VERSION = 4;
    public static WebUpdateManager instance;

    public final SharedPreferences prefs;
    public final File webDir;

    public String currentVersion = "";
    public String pendingVersion = "";
    public int failureCount;

    public WebUpdateManager(Context context) {
        prefs = context.getSharedPreferences("authenticated-web-updates", Context.MODE_PRIVATE);
        webDir = new File(context.getFilesDir(), "authenticated-web");
        if (prefs.getInt("native", 0) != NATIVE_VERSION) {
            prefs.edit()
                .putInt("native", NATIVE_VERSION)
                .putString("current", "")
                .putString("pending", "")
                .putInt("attempts", 0)
                .commit();
        }
        if (!prefs.contains("device")) {
            // A random id made once and kept across starts; commit writes it synchronously.
            prefs.edit().putString("device", UUID.randomUUID().toString()).commit();
        }
        String saved = prefs.getString("current", "");
        // A saved name that is malformed, or whose folder lacks index.html, falls back to no
        // bundle.
        currentVersion = isValidVersion(saved) ? saved : "";
        String pending = prefs.getString("pending", "");
        int attempts = prefs.getInt("attempts", 0);
        boolean pendingValid = isValidVersion(pending);
        // 0: nothing pending, 1: boot the pending version, 2: give the pending version up
        int bootState = 0;
        if (!pending.isEmpty()) {
            // A valid pending version gets two boot tries: it boots with attempts at 0 and at 1,
            // and is given up at 2. A pending name that fails validation is given up at once.
            bootState = pendingValid && attempts < 2 ? 1 : 2;
        }
        switch (bootState) {
            case 1:
                pendingVersion = pending;
                currentVersion = pending;
                // The try is counted before the bundle actually loads, so a crash during boot
                // still uses it up.
                prefs.edit().putInt("attempts", attempts + 1).commit();
                break;
            case 2:
                recordFailure(pending, "boot_errors");
                break;
        }
    }

    public static synchronized WebUpdateManager getInstance(Context context) {
        if (instance == null) {
            // Holds the application context so the shared instance does not keep an Activity
            // alive.
            instance = new WebUpdateManager(context.getApplicationContext());
        }
        return instance;
    }

    public final synchronized File getCurrentDir() {
        return currentVersion.isEmpty() ? null : new File(webDir, currentVersion);
    }

    // A version is "<number>-<64 hex digits>" and its folder must hold an index.html.
    public final boolean isValidVersion(String version) {
        // For example, "12-" followed by 64 lowercase hex digits passes if that folder holds
        // index.html. A leading zero, uppercase hex or more than ten digits fails.
        return version.matches("[1-9][0-9]{0,9}-[a-f0-9]{64}")
            && new File(new File(webDir, version), "index.html").isFile();
    }

    public final synchronized JSObject buildInfo() {
        JSObject info = new JSObject();
        info.put("device", prefs.getString("device", ""));
        info.put("nativeVersion", NATIVE_VERSION);
        info.put("webVersion", currentVersion.isEmpty() ? 0 : parseVersion(currentVersion));
        int reportVersion = prefs.getInt("reportVersion", 0);
        if (reportVersion > 0) {
            JSObject rollback = new JSObject();
            rollback.put("version", reportVersion);
            rollback.put("reason", prefs.getString("reportReason", "boot_errors"));
            info.put("rollback", rollback);
        }
        return info;
    }

    public final synchronized boolean rollBack(String reason) {
        // Only a version booted from pending in this process can be rolled back. The stored
        // current value is untouched, so the app falls back to it if it is still valid.
        if (pendingVersion.isEmpty()) {
            return false;
        }
        recordFailure(pendingVersion, reason);
        pendingVersion = "";
        String saved = prefs.getString("current", "");
        currentVersion = isValidVersion(saved) ? saved : "";
        return true;
    }

    public final void recordFailure(String version, String reason) {
        // "failed" keeps the highest version number ever given up. reportVersion and reportReason
        // hold the latest failure for buildInfo. pending and attempts are cleared.
        prefs.edit()
            .putInt("failed", Math.max(parseVersion(version), prefs.getInt("failed", 0)))
            .putInt("reportVersion", parseVersion(version))
            .putString("reportReason", reason)
            .putString("pending", "")
            .putInt("attempts", 0)
            .commit();
    }

    public static int parseVersion(String version) {
        int separator = version.indexOf('-');
        // No dash, or a dash at index 0, gives 0. A prefix outside the int range, such as ten
        // nines, also gives 0 through NumberFormatException.
        if (separator <= 0) {
            return 0;
        }
        try {
            return Integer.parseInt(version.substring(0, separator));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

}
