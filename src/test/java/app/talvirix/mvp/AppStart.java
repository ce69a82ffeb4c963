/*
 * Drives the app by hand: AppHost launches it, the view tree and system bar look are printed, then
 * each non-blank line of the UTF-8 file named by the messages property is parsed as JSON and
 * passed to handle. Before parsing, ${origin} in a line is replaced with the backend's origin.
 * After each line, print polls the host until things go quiet, reporting page events, backend
 * requests, notification changes, committed installer sessions and started activities. The fields
 * received, notices and committed keep what earlier passes already reported, so print shows only
 * what is new.
 */
package app.talvirix.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.ValueCallback;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import standin.BackendStandIn;

/**
 * The app's start: MainActivity under Robolectric, the screen printed and saved as a PNG, then the
 * page's messages (one JSON line each, from the file named by -Dmessages) with every reply, event
 * and backend request printed. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private AppHost host;
  /**
   * Index of the first backend request not yet printed; print moves it past each request it
   * reports, so a request is printed once as long as the backend's list only grows.
   */
  private int received;
  /**
   * Notifications seen at the end of the last print pass, keyed by id and tag; the map is replaced
   * each pass, so a key missing from the new map is reported as removed.
   */
  private Map<String, Notification> notices = new LinkedHashMap<>();
  /**
   * Ids of installer sessions already reported as committed; Set.add returning false for a known
   * id is what skips them later.
   */
  private final Set<Integer> committed = new HashSet<>();

  @Test
  public void start() throws Exception {
    host = new AppHost();
    System.out.println("Backend stand-in: " + host.backend.origin());
    host.launch();
    printScreen();
    // With the empty default, only the launch screen is printed before the host stops.
    String path = System.getProperty("messages", "");
    if (!path.isEmpty()) {
      try (BufferedReader lines = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
        for (String line; (line = lines.readLine()) != null; ) {
          if (line.isBlank()) continue;
          // Lets a message file name backend URLs without knowing the backend's origin in advance.
          line = line.replace("${origin}", host.backend.origin());
          System.out.println("> " + line);
          handle(new JSONObject(line));
          print();
        }
      }
    }
    host.stop();
  }

  /**
   * Keys are checked in a fixed order and only the first one present is acted on, so a line
   * holding both pluginId and run only makes the plugin call; a line with none of these keys does
   * nothing here but is still followed by print.
   */
  private void handle(JSONObject message) throws Exception {
    if (message.has("pluginId")) {
      // optJSONObject yields null when options is absent or not an object, and the call then gets
      // an empty object.
      JSONObject reply = host.call(message.getString("pluginId"), message.getString("methodName"),
        message.optJSONObject("options") == null ? "{}" : message.getJSONObject("options").toString());
      System.out.println("< page: " + (reply == null ? "(no reply yet)" : reply));
    } else if (message.has("run")) {
      host.runJobs();
    } else if (message.has("session")) {
      host.backend.addSession(message.getString("session"));
    } else if (message.has("event")) {
      host.backend.addEvent(message.getJSONObject("event").getString("id"), message.getJSONObject("event").getString("kind"));
    } else if (message.has("permissions")) {
      host.answerPermissions(message.getBoolean("permissions"));
    } else if (message.has("picked")) {
      // A null picked answers the pending activity result with 0 (RESULT_CANCELED) and no data; a
      // string answers -1 (RESULT_OK) with that string as the data URI.
      host.answerActivity(message.isNull("picked") ? 0 : -1,
        message.isNull("picked") ? null : new Intent().setData(Uri.parse(message.getString("picked"))));
    } else if (message.has("push")) {
      // Each key of the push object becomes a string extra on a messaging event intent, which the
      // host then delivers.
      Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
      for (Iterator<String> keys = message.getJSONObject("push").keys(); keys.hasNext(); ) {
        String key = keys.next();
        push.putExtra(key, message.getJSONObject("push").getString(key));
      }
      host.push(push);
    } else if (message.has("fix")) {
      JSONObject fix = message.getJSONObject("fix");
      // The provider defaults to GPS, and the location is stamped with the current wall clock and
      // elapsed realtime before the shadow LocationManager delivers it.
      Location location = new Location(fix.optString("provider", LocationManager.GPS_PROVIDER));
      location.setLatitude(fix.getDouble("lat"));
      location.setLongitude(fix.getDouble("lng"));
      location.setAccuracy((float) fix.getDouble("accuracy"));
      location.setTime(System.currentTimeMillis());
      location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(location);
    } else if (message.has("back")) {
      // After back is pressed and the host settles, the boolean is fed as the result of the last
      // evaluateJavascript callback, answering as the page would; whether the activity is then
      // finishing is printed.
      host.activity.onBackPressed();
      host.settle();
      ValueCallback<String> page = shadowOf(host.webView()).getLastEvaluatedJavascriptCallback();
      if (page != null) page.onReceiveValue(String.valueOf(message.getBoolean("back")));
      System.out.println("finishing: " + host.activity.isFinishing());
    } else if (message.has("advance")) {
      host.advance(Duration.ofMillis(message.getLong("advance")));
    } else if (message.has("draw")) {
      Bitmap screen = host.drawFrame();
      try (FileOutputStream png = new FileOutputStream(message.getString("draw"))) {
        // PNG is lossless, so the quality of 100 does not change the output.
        screen.compress(Bitmap.CompressFormat.PNG, 100, png);
      }
      System.out.println("screen written to " + message.getString("draw"));
      printScreen();
    } else if (message.has("background")) {
      host.background(message.getBoolean("background"));
    } else if (message.has("tap")) {
      Intent opened = host.tap(message.getString("tap"));
      System.out.println(opened == null ? "no such notice" : "opened: " + opened.getComponent().getShortClassName());
    } else if (message.has("night")) {
      host.night(message.getBoolean("night"));
    } else if (message.has("recreate")) {
      host.recreate();
      // Shows which plugin's call the bridge holds for a pending activity result after the
      // activity is rebuilt.
      System.out.println("restored call: " + (host.activity.bridge.pluginCallForLastActivityResult == null ? "none" : host.activity.bridge.pluginCallForLastActivityResult.pluginId));
    } else if (message.has("token")) {
      host.newToken(message.getString("token"));
    } else if (message.has("crash")) {
      host.crash(message.getString("crash"));
    } else if (message.has("relaunch")) {
      // Each entry gives an exit reason code and a timestamp; they become ApplicationExitInfo
      // records, in file order, for relaunch.
      JSONArray exits = message.getJSONArray("relaunch");
      ApplicationExitInfo[] kept = new ApplicationExitInfo[exits.length()];
      for (int i = 0; i < kept.length; i++) {
        kept[i] = ApplicationExitInfoBuilder.newBuilder().setReason(exits.getJSONObject(i).getInt("reason"))
          .setTimestamp(exits.getJSONObject(i).getLong("at")).build();
      }
      host.relaunch(kept);
      printScreen();
    } else if (message.has("installs")) {
      host.allowInstalls(message.getBoolean("installs"));
    } else if (message.has("release")) {
      JSONObject release = message.getJSONObject("release");
      host.backend.setRelease(Files.readAllBytes(Paths.get(release.getString("file"))), release.getLong("version"));
    } else if (message.has("installer")) {
      String answer = message.getString("installer");
      // success and pending map to their installer statuses; any other word answers
      // STATUS_FAILURE. The status then stored in apk-update-result is printed.
      PackageInstaller.SessionInfo session = host.answerInstaller("success".equals(answer) ? PackageInstaller.STATUS_SUCCESS
        : "pending".equals(answer) ? PackageInstaller.STATUS_PENDING_USER_ACTION : PackageInstaller.STATUS_FAILURE);
      System.out.println(session == null ? "no committed session" : "installer answered session " + session.getSessionId()
        + "; stored status: " + host.app.getSharedPreferences("apk-update-result", 0).getAll().get("status"));
    }
  }

  /** Prints what the line caused, waiting for what comes later (a write, a send) until half a second passes quietly. */
  private void print() throws IOException {
    // Each round sleeps 50 ms; quiet counts rounds with nothing new. A round with output resets it
    // to 0 before the increment, so the loop ends after nine further quiet rounds, or after 400
    // rounds (20 s of sleeps) if output never stops.
    for (int quiet = 0, round = 0; quiet < 10 && round < 400; quiet++, round++) {
      host.settle();
      boolean any = !host.events.isEmpty();
      for (String event : host.events) System.out.println("< page: " + event);
      host.events.clear();
      List<BackendStandIn.Received> requests = host.backend.received();
      for (; received < requests.size(); received++, any = true) System.out.println("< backend: " + requests.get(received));
      Map<String, Notification> posted = new LinkedHashMap<>();
      for (StatusBarNotification notice : host.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
        posted.put("id " + notice.getId() + " tag " + notice.getTag(), notice.getNotification());
      }
      for (Map.Entry<String, Notification> notice : posted.entrySet()) {
        // Notifications are compared by reference, so the same object seen last pass is skipped,
        // while a new object under the same id and tag is printed again even with unchanged title
        // and text.
        if (notices.get(notice.getKey()) == notice.getValue()) continue;
        any = true;
        System.out.println("< notice posted: " + notice.getKey() + " \"" + notice.getValue().extras.get(Notification.EXTRA_TITLE)
          + "\" \"" + notice.getValue().extras.get(Notification.EXTRA_TEXT) + "\"");
      }
      for (String key : notices.keySet()) {
        if (posted.containsKey(key)) continue;
        any = true;
        System.out.println("< notice removed: " + key);
      }
      notices = posted;
      for (PackageInstaller.SessionInfo info : host.app.getPackageManager().getPackageInstaller().getMySessions()) {
        InstallerShadows.Session session = host.session(info);
        // A session counts as committed once its status receiver is set, and it is reported only
        // the first time.
        if (session.statusReceiver == null || !committed.add(info.getSessionId())) continue;
        any = true;
        System.out.println("< installer: session " + info.getSessionId() + " for " + info.getAppPackageName() + ", "
          + session.written.size() + " bytes written, committed");
      }
      // Drains the queue of started activities, so each one is printed once.
      for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; any = true) {
        System.out.println("< activity started: " + started.getAction() + " " + started.getDataString());
      }
      if (any) quiet = 0;
      AppHost.sleep(50);
    }
  }

  private void printScreen() {
    printScreen(host.activity.getWindow().getDecorView(), "");
    // A set appearance bit means light bars; a clear bit is printed as dark.
    int bars = host.activity.getWindow().getInsetsController().getSystemBarsAppearance();
    System.out.println("system bars: status " + ((bars & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0
      ? "light" : "dark") + ", navigation " + ((bars & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) != 0
      ? "light" : "dark"));
  }

  /**
   * Prints the tree depth first, two spaces of indent per level, with each view's size, a hidden
   * mark when it is not shown, and the text of any TextView subclass.
   */
  private static void printScreen(View view, String indent) {
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
      + (view.isShown() ? "" : " (hidden)") + text);
    if (view instanceof ViewGroup group) {
      for (int i = 0; i < group.getChildCount(); i++) printScreen(group.getChildAt(i), indent + "  ");
    }
  }
}
