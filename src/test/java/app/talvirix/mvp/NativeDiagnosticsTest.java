/*
 * Tests the NativeDiagnostics plugin and the AppDiagnostics store. It launches its own AppHost
 * after installing a recording uncaught-exception handler, and the crash test shows that the
 * default handler in place after launch stores a java_crash event and then passes the error on to
 * it. Events come back with the device model and API level, and ack removes them by id.
 * Relaunching with ApplicationExitInfo records turns recent exits into events, and the store keeps
 * sixteen at most.
 */
package app.talvirix.mvp;

import static org.junit.Assert.*;

import android.app.ApplicationExitInfo;
import android.os.Build;
import app.talvirix.outbox.AppDiagnostics;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class NativeDiagnosticsTest {
  private AppHost host;
  /**
   * Captured when the test object is built and restored in stop, so the next test starts with the
   * JVM's handler.
   */
  private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
  private final List<Throwable> passedOn = new ArrayList<>();

  @Before
  public void start() throws Exception {
    // Installed before launch. The crash test then expects errors to reach this list after the
    // app's handler has run.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
    host = new AppHost().launch();
  }

  @After
  public void stop() {
    host.stop();
    Thread.setDefaultUncaughtExceptionHandler(original);
  }

  private JSONArray events() throws Exception {
    return host.call("NativeDiagnostics", "events", "{}").getJSONObject("data").getJSONArray("events");
  }

  private String reasons() throws Exception {
    StringBuilder reasons = new StringBuilder();
    // Joins reasons in listed order with spaces, e.g. "java_crash java_crash".
    for (int i = 0; i < events().length(); i++) reasons.append(events().getJSONObject(i).getString("reason")).append(' ');
    return reasons.toString().trim();
  }

  @Test
  public void aCrashIsStoredBeforeThePreviousHandlerAndAckRemovesIt() throws Exception {
    RuntimeException crash = new RuntimeException();
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertEquals(List.of(crash), passedOn);
    JSONObject data = host.call("NativeDiagnostics", "events", "{}").getJSONObject("data");
    assertEquals(Build.MODEL, data.getString("model"));
    assertEquals(35, data.getInt("android"));
    JSONObject event = data.getJSONArray("events").getJSONObject(0);
    assertEquals("java_crash", event.getString("reason"));
    host.call("NativeDiagnostics", "ack", "{\"ids\":[\"" + event.getString("id") + "\"]}");
    assertEquals(0, events().length());
  }

  @Test
  public void exitsAtTheNextStartSkipOldOnesAndTheSameReasonWithinFiveSeconds() throws Exception {
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
    // The stored crash time in epoch milliseconds, used to place the exits at +4999 and +5000 ms.
    long at = Instant.parse(events().getJSONObject(0).getString("at")).toEpochMilli();
    // Newest added is read first: the one 4999 ms after the crash is dropped, 5000 ms is kept, the old ANR skipped.
    List<ApplicationExitInfo> exits = new ArrayList<>();
    for (long time : new long[] {1, at + 5000, at + 4999}) {
      exits.add(ApplicationExitInfoBuilder.newBuilder().setTimestamp(time)
        .setReason(time == 1 ? ApplicationExitInfo.REASON_ANR : ApplicationExitInfo.REASON_CRASH).build());
    }
    host.relaunch(exits.toArray(new ApplicationExitInfo[0]));
    // The stored crash plus the exit at +5000 ms; neither the ANR nor the +4999 exit adds an
    // event.
    assertEquals("java_crash java_crash", reasons());
  }

  @Test
  public void keepsTheNewestSixteenEventsAndAcksAtMostSixteenIds() throws Exception {
    // Twenty events, r0 to r19, leave the newest sixteen, r4 to r19, listed oldest first.
    for (int i = 0; i < 20; i++) AppDiagnostics.recordEvent(host.app, "startup", "r" + i, i);
    JSONArray events = events();
    assertEquals(16, events.length());
    assertEquals("r4", events.getJSONObject(0).getString("reason"));
    // "x" leads, so seventeen ids are sent: x and r4 to r19. Acking only the first sixteen reaches
    // x and r4 to r18, leaving r19.
    JSONArray ids = new JSONArray().put("x");
    for (int i = 0; i < 16; i++) ids.put(events.getJSONObject(i).getString("id"));
    host.call("NativeDiagnostics", "ack", new JSONObject().put("ids", ids).toString());
    assertEquals("r19", reasons());
  }
}
