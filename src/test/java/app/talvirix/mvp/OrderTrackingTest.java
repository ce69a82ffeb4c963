package app.talvirix.mvp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import standin.BackendStandIn;

public class OrderTrackingTest extends RunningApp {
  /**
   * A and B are distinct 64-character tokens, A being the signed-in one; G and N are the two
   * providers the tests switch off.
   */
  private static final String A = "a".repeat(64), B = "b".repeat(64), G = LocationManager.GPS_PROVIDER,
    N = LocationManager.NETWORK_PROVIDER;
  private ShadowLocationManager location;

  @Before
  public void start() throws Exception {
    location = shadowOf(host.app.getSystemService(LocationManager.class));
    location.setProviderEnabled(G, true);
    location.setProviderEnabled(N, true);
    host.signIn(A);
    outbox("picked");
    host.call("DeliveryOutbox", "flush", "{}");
  }

  /** The page queues the order's pickup or delivery in DeliveryOutbox; the app sends it to the server. */
  private void outbox(String status) throws Exception {
    host.call("DeliveryOutbox", "enqueue", new JSONObject().put("origin", host.backend.origin()).put("owner", "u1")
      .put("id", "o1").put("status", status).put("proof", new JSONObject()).put("gesture", new JSONObject()).toString());
  }

  private void grant() {
    shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  private JSONObject options(String token) throws Exception {
    return new JSONObject().put("origin", host.backend.origin()).put("token", token);
  }

  /**
   * Splices extra in before the closing brace, so extra is empty or starts with a comma:
   * ",\"ask\":true" turns {"origin":…,"token":"aaa…"} into {"origin":…,"token":"aaa…","ask":true}.
   */
  private JSONObject call(String method, String token, String extra) throws Exception {
    String json = options(token).toString();
    return host.call("OrderTracking", method, json.substring(0, json.length() - 1) + extra + "}");
  }

  private JSONObject data(String method, String token) throws Exception {
    return call(method, token, "").getJSONObject("data");
  }

  private static String code(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").optString("code");
  }

  /**
   * The elapsed-realtime stamp lies ageMillis back, so ageMillis 21000 gives a fix 21 s old
   * against the current clock; accuracy is in metres.
   */
  private static Location fix(String provider, float accuracy, long ageMillis) {
    Location fix = new Location(provider);
    fix.setLatitude(-34.6);
    fix.setLongitude(-58.4);
    fix.setAccuracy(accuracy);
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000);
    return fix;
  }

  /** Waits for the service's sends and their answers; returns how many locations the backend got. */
  private int drain() throws Exception {
    // Read before settling, since settling can stop the service and clear instance, as happens
    // after the session is removed in theServiceStopsWhenTheServerEndsTheSessionUnlessItChanged.
    OrderTrackingService service = OrderTrackingService.instance;
    host.settle();
    // Blocking on an empty task waits until the executor reaches it, so with tasks run in order
    // the sends queued before it have run; the second settle handles their answers.
    service.executor.submit(() -> { }).get();
    host.settle();
    // Counts every order_location request since launch, so send returns a running total, not the
    // number of new sends.
    return (int) host.backend.received().stream()
      .filter(r -> r.body != null && "order_location".equals(r.body.optString("action"))).count();
  }

  private int send(String provider, float accuracy, long ageMillis) throws Exception {
    location.simulateLocation(fix(provider, accuracy, ageMillis));
    return drain();
  }

  @Test
  public void startRunsTheForegroundServiceThatSendsFixes() throws Exception {
    grant();
    assertTrue(call("start", A, "").getBoolean("success"));
    assertNotNull(shadowOf(OrderTrackingService.instance).getLastForegroundNotification());
    assertEquals(1, send(G, 10, 0));
    // Index 1: one request is already recorded before the first location send, which carries the
    // session token and the fix's latitude.
    BackendStandIn.Received sent = host.backend.received().get(1);
    assertEquals(A, sent.token);
    assertEquals(-34.6, sent.body.getJSONObject("payload").getDouble("lat"), 0);
    assertTrue(data("status", A).getBoolean("running"));
  }

  @Test
  public void stopEndsTheService() throws Exception {
    grant();
    call("start", A, "");
    assertTrue(call("stop", A, "").getBoolean("success"));
    assertNull(OrderTrackingService.instance);
    assertFalse(data("status", A).getBoolean("running"));
  }

  @Test
  public void startNeedsFineLocationAValidTokenAndAProviderOn() throws Exception {
    // Without permission start fails at once; with ask it stays open (null reply) until the prompt
    // is answered, failing on denial and succeeding on grant.
    assertEquals("LOCATION_PERMISSION", code(call("start", A, "")));
    assertNull(call("start", A, ",\"ask\":true"));
    host.answerPermissions(false);
    assertEquals("LOCATION_PERMISSION", code(host.reply(host.lastCallbackId())));
    assertNull(call("start", A, ",\"ask\":true"));
    host.answerPermissions(true);
    assertTrue(host.reply(host.lastCallbackId()).getBoolean("success"));
    call("stop", A, "");
    assertTrue(call("start", A.toUpperCase(), "").getJSONObject("error").getString("message").startsWith("No se pudo activar"));
    // GPS off with network on still starts; with both off start is refused and no service exists.
    location.setProviderEnabled(G, false);
    assertTrue(call("start", A, "").getBoolean("success"));
    call("stop", A, "");
    location.setProviderEnabled(N, false);
    assertEquals("LOCATION_DISABLED", code(call("start", A, "")));
    assertNull(OrderTrackingService.instance);
  }

  @Test
  public void statusAndLastFixAnswerOnlyTheOwningSession() throws Exception {
    grant();
    call("start", A, ",\"emergency\":true");
    send(G, 10, 0);
    // B's status shows nothing of A's running emergency session.
    JSONObject own = data("status", A), other = data("status", B);
    assertTrue(own.getBoolean("running") && own.getBoolean("emergency"));
    assertFalse(other.getBoolean("running") || other.getBoolean("emergency"));
    assertEquals(10, data("lastFix", A).getJSONObject("fix").getDouble("accuracy"), 0);
    assertTrue(data("lastFix", B).isNull("fix"));
    // Even after a start with B, B's lastFix stays empty, so the fix taken under A is not shown to
    // B.
    call("start", B, "");
    assertTrue(data("lastFix", B).isNull("fix"));
    location.setProviderEnabled(G, false);
    location.setProviderEnabled(N, false);
    assertFalse(data("status", B).getBoolean("running"));
  }

  @Test
  public void positionAnswersWithOneFreshFixOrGivesUpAfter12Seconds() throws Exception {
    grant();
    // A last known fix 1 s old answers position at once; at 21 s old it is passed over and the
    // call stays open.
    location.setLastKnownLocation(G, fix(G, 10, 1000));
    assertEquals(10, data("position", A).getDouble("accuracy"), 0);
    location.setLastKnownLocation(G, fix(G, 10, 21000));
    assertNull(call("position", A, ""));
    String waiting = host.lastCallbackId();
    // The open call skips the 150 m GPS fix and answers with the 20 m network fix.
    location.simulateLocation(fix(G, 150, 0));
    location.simulateLocation(fix(N, 20, 0));
    assertEquals(20, host.reply(waiting).getJSONObject("data").getDouble("accuracy"), 0);
    // 21 s on no fix is fresh, so the next call waits; 12 s later it fails and no service is left
    // running.
    host.advance(Duration.ofSeconds(21));
    assertNull(call("position", A, ""));
    host.advance(Duration.ofSeconds(12));
    assertEquals("Ubicación actual no disponible.",
      host.reply(host.lastCallbackId()).getJSONObject("error").getString("message"));
    assertNull(OrderTrackingService.instance);
    location.setProviderEnabled(G, false);
    location.setProviderEnabled(N, false);
    assertEquals("LOCATION_DISABLED", code(call("position", A, "")));
  }

  @Test
  public void theServiceThrottlesSendsAndDropsStaleFixes() throws Exception {
    grant();
    call("start", A, "");
    // Totals are cumulative: at 0 s a fix goes; at 1 s a network fix does not; at 30 s a 21 s-old
    // fix is dropped but a fresh one goes; 5 s on a 150 m GPS fix goes, and 5 s after that a 150 m
    // network fix does not while a 10 m GPS fix does.
    assertEquals(1, send(G, 10, 0));
    host.advance(Duration.ofSeconds(1));
    assertEquals(1, send(N, 10, 0));
    host.advance(Duration.ofSeconds(29));
    assertEquals(1, send(N, 10, 21000));
    assertEquals(2, send(G, 10, 0));
    host.advance(Duration.ofSeconds(5));
    assertEquals(3, send(G, 150, 0));
    host.advance(Duration.ofSeconds(5));
    assertEquals(3, send(N, 150, 0));
    assertEquals(4, send(G, 10, 0));
    // Restarting while running switches to emergency and emergencyOnly: a 150 m network fix 5 s
    // after the last send is held back, and a 150 m GPS fix 15 s after it goes out.
    call("start", A, ",\"emergency\":true,\"emergencyOnly\":true");
    host.advance(Duration.ofSeconds(5));
    assertEquals(4, send(N, 150, 0));
    host.advance(Duration.ofSeconds(10));
    assertEquals(5, send(G, 150, 0));
  }

  @Test
  public void theServiceStopsWhenTheServerEndsTheSessionUnlessItChanged() throws Exception {
    grant();
    // With the order delivered, the service keeps running while the backend flags SOS for A, and
    // stops at the first send after the flag is cleared.
    outbox("delivered");
    host.runJobs();
    host.backend.setSos(A, true);
    call("start", A, "");
    send(G, 10, 0);
    assertNotNull(OrderTrackingService.instance);
    host.backend.setSos(A, false);
    host.advance(Duration.ofSeconds(5));
    send(G, 10, 0);
    assertNull(OrderTrackingService.instance);
    // With the session removed, start still yields one more order_location, the third in all, and
    // then the service stops.
    host.backend.removeSession(A);
    call("start", A, "");
    assertEquals(3, drain());
    assertNull(OrderTrackingService.instance);
    host.backend.addSession(A);
    call("start", A, "");
    OrderTrackingService service = OrderTrackingService.instance;
    // Once the executor has drained, a second start for B arrives through the bridge's JavaScript
    // interface as a page message; after it runs on the plugin thread, the running service is
    // reused and takes B's token.
    service.executor.submit(() -> { }).get();
    ((MessageHandler) shadowOf(host.webView()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("callbackId", "late").put("pluginId", "OrderTracking").put("methodName", "start")
      .put("options", options(B)).toString());
    shadowOf(host.activity.bridge.handlerThread.getLooper()).idle();
    host.runStartedServices();
    host.settle();
    assertSame(service, OrderTrackingService.instance);
    assertEquals(B, service.sessionToken);
  }

  @Test
  public void openLocationSettingsOpensTheAppPageThenTheLocationSwitch() throws Exception {
    // Without location permission the app-details page opens; with it the location-source settings
    // open.
    assertTrue(call("openLocationSettings", A, "").getBoolean("success"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
    grant();
    call("openLocationSettings", A, "");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
  }
}
