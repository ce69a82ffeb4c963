/*
 * Drives the OrderNotices plugin against the fake backend and Firebase messaging. Enable asks for
 * the notification permission, bind ties notices to an owner and an origin, and with the activity
 * paused a feed job or a sync push fetches events past a cursor and posts notifications. ready()
 * brings a test to the enabled, bound, backgrounded state with one sync done. The helpers read
 * posted notifications, feed request paths and token registrations from what the backend received.
 * Registrations read "session:token", so tests of sign-in and new tokens compare exact lists.
 */
package app.talvirix.mvp;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OrderNoticesTest extends RunningApp {
  @Before
  public void start() throws Exception {
    // Session s1 is the one expected first in the registration lists.
    host.signIn("s1");
  }

  private boolean enabled(JSONObject reply) throws Exception {
    return reply.getJSONObject("data").getBoolean("enabled");
  }

  private void bind(String owner, String origin) throws Exception {
    host.call("OrderNotices", "bind", new JSONObject().put("origin", origin).put("owner", owner).toString());
  }

  /** Enabled, bound to u1, app in the background, baseline fetched. */
  private void ready() throws Exception {
    host.grant(POST_NOTIFICATIONS);
    host.call("OrderNotices", "enable", "{}");
    bind("u1", host.backend.origin());
    host.controller.pause();
    ((ExecutorService) FirebaseMessaging.getInstance().initExecutor).submit(() -> { }).get();
    // Before this sync, the line above submits a no-op to Firebase's init executor and blocks
    // until it has run.
    sync();
  }

  private void sync() throws Exception {
    host.push(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("sync", "orders"));
  }

  private List<Notification> notices() {
    return shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /**
   * Path of the latest feed request, used to check its cursor query, e.g. ending "after=7".
   */
  private String lastFeed() {
    String last = null;
    for (var r : host.backend.received()) if (r.path.contains("notification_feed")) last = r.path;
    return last;
  }

  /**
   * One "session:token" string per request whose body has a payload, in send order.
   */
  private List<String> registrations() throws Exception {
    List<String> out = new ArrayList<>();
    for (var r : host.backend.received()) {
      if (r.body != null && r.body.has("payload")) out.add(r.token + ":" + r.body.getJSONObject("payload").optString("token"));
    }
    return out;
  }

  @Test
  public void enableAsksForThePermissionAndADenialStaysOff() throws Exception {
    assertFalse(enabled(host.call("OrderNotices", "status", "{}")));
    host.call("OrderNotices", "enable", "{}");
    host.answerPermissions(false);
    // A refused prompt leaves notices off.
    assertFalse(enabled(host.reply(host.lastCallbackId())));
    host.grant(POST_NOTIFICATIONS);
    // Granting the permission later does not turn them on by itself; a new enable call does.
    assertFalse(enabled(host.call("OrderNotices", "status", "{}")));
    assertTrue(enabled(host.call("OrderNotices", "enable", "{}")));
  }

  @Test
  public void feedJobPostsOnlyNewNoticesAndReschedules() throws Exception {
    host.grant(POST_NOTIFICATIONS);
    host.call("OrderNotices", "enable", "{}");
    // Event 3 exists before the first job runs and yields no notice; only event 7 posts, as
    // "accepted".
    host.backend.addEvent("3", "offer");
    bind("u1", host.backend.origin());
    host.controller.pause();
    host.runJobs();
    host.backend.addEvent("7", "accepted");
    host.runJobs();
    assertEquals(1, notices().size());
    assertEquals("Aceptaron tu pedido", notices().get(0).extras.getString(Notification.EXTRA_TITLE));
    assertTrue(lastFeed().endsWith("after=7"));
    // Job 50321 is rescheduled with a minimum latency of 5000 ms.
    assertEquals(5000, host.app.getSystemService(JobScheduler.class).getPendingJob(50321).getMinLatencyMillis());
  }

  @Test
  public void pushSyncsTwoFeedPagesAndBindRegistersTheAppsToken() throws Exception {
    ready();
    for (int i = 1; i <= 7; i++) host.backend.addEvent("" + i, "chat");
    // The push with sync "chat" posts nothing, while the "orders" sync after it posts six notices
    // for the seven events.
    host.push(new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("sync", "chat"));
    assertEquals(0, notices().size());
    sync();
    assertEquals(6, notices().size());
    // Exactly one registration is sent during ready: session s1 with the app's Firebase token.
    assertEquals(List.of("s1:" + FirebaseMessaging.getInstance().token()), registrations());
  }

  @Test
  public void openedNoticeFiresThePageEventAndTakeOpenHandsTheIdOnceToItsOwner() throws Exception {
    ready();
    for (String id : List.of("7", "8")) {
      host.backend.addEvent(id, "offer");
      sync();
      // Each tap fires the page event. takeOpen returns the id only to u1, the owner bound in
      // ready: u2 gets null for 7, u1 gets 8, and asking again returns null.
      host.tap("order:" + id);
      assertTrue(host.events.toString().contains("order-notice-open"));
      host.events.clear();
      String owner = id.equals("8") ? "u1" : "u2";
      JSONObject data = host.call("OrderNotices", "takeOpen", "{\"owner\":\"" + owner + "\"}").getJSONObject("data");
      assertEquals(id.equals("8") ? "8" : null, data.optString("id", null));
    }
    assertNull(host.call("OrderNotices", "takeOpen", "{\"owner\":\"u1\"}").getJSONObject("data").optString("id", null));
  }

  @Test
  public void invalidIdsAreSkippedAndABadCursorEndsTheRunBeforeRegistration() throws Exception {
    ready();
    host.backend.addEvent("5", "offer");
    // Of 5, 05 and x9, only 5 posts a notice, and t1 is not registered during that sync; the next
    // feed still asks after=5.
    host.backend.addEvent("05", "offer");
    host.backend.addEvent("x9", "offer");
    host.newToken("t1");
    sync();
    assertEquals(1, notices().size());
    assertFalse(registrations().toString().contains("t1"));
    sync();
    assertTrue(lastFeed().endsWith("after=5"));
  }

  @Test
  public void anotherOwnerOrOriginResetsTheCursorAndCancelsNotices() throws Exception {
    ready();
    host.backend.addEvent("7", "offer");
    sync();
    bind("u2", host.backend.origin());
    assertEquals(0, notices().size());
    sync();
    // Switching to u2 cancelled the notices and resets the feed to a baseline request. Event 8
    // then posts one notice, rebinding the same owner keeps it, and a different origin cancels it.
    assertTrue(lastFeed().endsWith("baseline=1"));
    host.backend.addEvent("8", "offer");
    sync();
    bind("u2", host.backend.origin());
    assertEquals(1, notices().size());
    bind("u2", "http://127.0.0.1:1");
    assertEquals(0, notices().size());
  }

  @Test
  public void tokenIsRegisteredOncePerSessionAndToken() throws Exception {
    ready();
    String first = registrations().get(0);
    // t1 is registered once by the job and not resent on the next sync. t2 is registered under s1,
    // then again under s2 after signing in and binding.
    host.newToken("t1");
    host.runJobs();
    host.newToken("t1");
    sync();
    assertEquals(List.of(first, "s1:t1"), registrations());
    host.newToken("t2");
    host.runJobs();
    host.signIn("s2");
    bind("u1", host.backend.origin());
    host.runJobs();
    assertEquals(List.of(first, "s1:t1", "s1:t2", "s2:t2"), registrations());
  }

  @Test
  public void noNoticeInTheForegroundOrForAnUnknownKind() throws Exception {
    ready();
    // While resumed, event 1 posts nothing; back in the background, the unknown kind "mystery"
    // posts nothing, and only offer 3 posts.
    host.controller.resume();
    host.backend.addEvent("1", "offer");
    sync();
    host.controller.pause();
    host.backend.addEvent("2", "mystery");
    sync();
    assertEquals(0, notices().size());
    host.backend.addEvent("3", "offer");
    sync();
    assertEquals(1, notices().size());
  }
}
