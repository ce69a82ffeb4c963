/*
 * Robolectric tests of the AppUpdater plugin through AppHost: each test launches the app (start
 * first seeds web version directories and update preferences), calls plugin methods by name with
 * JSON options, and checks replies, the served web directory, stored preferences, diagnostics,
 * listener events and the shadow package installer. Web tests cover promoting a pending version
 * after ready, and rolling back after too many boots, repeated startup errors or a missing ready.
 * APK tests drive installApk against a release served by the backend, covering progress events,
 * rejection on version, signer or size, the one-install-at-a-time rule, and installer status
 * broadcasts.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.provider.Settings;

import app.talvirix.outbox.AppDiagnostics;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  /**
   * Two web version names; the state replies show V read as web version 7 and C as 3.
   */
  private static final String V = "7-" + "a".repeat(64), C = "3-" + "b".repeat(64);
  /**
   * The error messages the plugin replies with: FAILED for a rejected install, RUNNING while
   * another install is under way.
   */
  private static final String FAILED = "No se pudo preparar la actualización.";
  private static final String RUNNING = "Ya se está preparando la actualización.";
  /** The release the build makes: this app, versionCode 5, signed with the release key. */
  private static final Path RELEASE = Path.of("target/release-5.apk");
  private AppHost host;

  @After
  public void stop() {
    host.stop();
  }

  /** A new process whose earlier run left V pending after the given boots, over current. */
  private void start(int attempts, String current) throws Exception {
    host = new AppHost();
    // Each directory gets an index.html so it can be served; with current empty, the second pass
    // puts index.html in authenticated-web itself.
    for (String v : new String[] {V, current}) {
      File dir = new File(host.app.getFilesDir(), "authenticated-web/" + v);
      dir.mkdirs();
      new File(dir, "index.html").createNewFile();
    }
    // native 4 is the nativeVersion the state reports; attempts is the number of earlier boots of
    // V. commit writes synchronously, so launch reads these values.
    prefs().edit().putInt("native", 4).putString("pending", V).putInt("attempts", attempts)
      .putString("current", current).commit();
    host.launch();
  }

  private SharedPreferences prefs() {
    return host.app.getSharedPreferences("authenticated-web-updates", 0);
  }

  private JSONObject state() throws Exception {
    return host.call("AppUpdater", "state", "{}").getJSONObject("data");
  }

  private String served() {
    // The bundled page appears as assets/public, and a downloaded version appears as its full
    // files path.
    return host.activity.bridge.localServer.isAsset ? "assets/" + host.activity.bridge.localServer.basePath : host.activity.bridge.localServer.basePath;
  }

  private String installApk() throws Exception {
    JSONObject reply = host.call("AppUpdater", "installApk", "{}");
    // null means the call has not replied yet; otherwise the error message, or ok.
    return reply == null ? null : reply.has("error") ? reply.getJSONObject("error").getString("message") : "ok";
  }

  private String listen() throws Exception {
    // addListener keeps the call open with no immediate reply, and later progress events arrive on
    // its callback id.
    assertNull(host.call("AppUpdater", "addListener", "{\"eventName\":\"apkUpdateProgress\"}"));
    return host.lastCallbackId();
  }

  private String next(String listener) throws Exception {
    // Gives the phase plus written/size when present, for example download 0/N, or null when no
    // event is waiting.
    JSONObject event = host.reply(listener);
    if (event == null) return null;
    JSONObject data = event.getJSONObject("data");
    return data.getString("phase") + (data.has("written") ? " " + data.get("written") + "/" + data.get("size") : "");
  }

  @Test
  public void stateChecksPermissionAndOpensInstallSettings() throws Exception {
    host = new AppHost().launch();
    // A fresh install reports web version 0 and no rollback, and installs are disallowed until
    // allowInstalls changes the shadow setting.
    JSONObject state = state();
    assertEquals(36, state.getString("device").length());
    assertEquals(4, state.getInt("nativeVersion"));
    assertEquals(0, state.getInt("webVersion"));
    assertFalse(state.has("rollback"));
    assertTrue(host.call("AppUpdater", "checkWeb", "{}").getBoolean("success"));
    assertFalse(host.call("AppUpdater", "installPermission", "{}").getJSONObject("data").getBoolean("allowed"));
    host.allowInstalls(true);
    assertTrue(host.call("AppUpdater", "installPermission", "{}").getJSONObject("data").getBoolean("allowed"));
    assertTrue(host.call("AppUpdater", "openInstallSettings", "{}").getBoolean("success"));
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
  }

  @Test
  public void secondBootOfAPendingVersionServesItAndReadyPromotesIt() throws Exception {
    // One earlier boot is recorded, so this launch is the second: it serves V and raises attempts
    // to 2.
    start(1, "");
    assertEquals(new File(host.app.getFilesDir(), "authenticated-web/" + V).getPath(), served());
    assertEquals(2, prefs().getInt("attempts", 0));
    assertEquals(7, state().getInt("webVersion"));
    // ready makes V current, clears pending and attempts, and after 30 more seconds the version is
    // still 7, so no later rollback follows.
    assertTrue(host.call("AppUpdater", "ready", "{}").getBoolean("success"));
    assertEquals(V, prefs().getString("current", ""));
    assertEquals("", prefs().getString("pending", "?"));
    assertEquals(0, prefs().getInt("attempts", 9));
    host.advance(Duration.ofSeconds(30));
    assertEquals(7, state().getInt("webVersion"));
  }

  @Test
  public void thirdBootGivesUpAndOnlyTheReportedVersionIsAcknowledged() throws Exception {
    // Two earlier boots: the third launch serves the bundled assets and records a rollback of
    // version 7 with reason boot_errors.
    start(2, "");
    assertEquals("assets/public", served());
    JSONObject state = state();
    assertEquals(0, state.getInt("webVersion"));
    assertEquals("{\"version\":7,\"reason\":\"boot_errors\"}", state.getJSONObject("rollback").toString());
    host.call("AppUpdater", "acknowledgeRollback", "{\"version\":8}");
    assertTrue(state().has("rollback"));
    host.call("AppUpdater", "acknowledgeRollback", "{\"version\":7}");
    assertFalse(state().has("rollback"));
  }

  @Test
  public void secondStartupErrorRollsBackToTheCurrentVersion() throws Exception {
    // The first startupError keeps V (version 7); the second switches to C's directory, reports
    // version 3 and logs boot_errors to diagnostics.
    start(0, C);
    assertTrue(host.call("AppUpdater", "startupError", "{}").getBoolean("success"));
    assertEquals(7, state().getInt("webVersion"));
    host.call("AppUpdater", "startupError", "{}");
    assertEquals(new File(host.app.getFilesDir(), "authenticated-web/" + C).getPath(), served());
    JSONObject state = state();
    assertEquals(3, state.getInt("webVersion"));
    assertEquals(7, state.getJSONObject("rollback").getInt("version"));
    assertTrue(AppDiagnostics.loadEvents(host.app).toString().contains("boot_errors"));
  }

  @Test
  public void inspectionAfterResumeRollsBackWhenReadyNeverCame() throws Exception {
    // No ready call: at 20 s the splash is gone and V is still served; by 28 s the plugin has gone
    // back to the assets with reason startup_timeout.
    start(0, "");
    host.advance(Duration.ofSeconds(20));
    assertNull(host.activity.splashView);
    assertEquals(7, state().getInt("webVersion"));
    host.advance(Duration.ofSeconds(8));
    assertEquals("assets/public", served());
    assertEquals("startup_timeout", state().getJSONObject("rollback").getString("reason"));
    assertTrue(AppDiagnostics.loadEvents(host.app).toString().contains("startup_timeout"));
  }

  @Test
  public void installApkInstallsTheReleaseThroughTheInstaller() throws Exception {
    host = new AppHost().launch();
    // Without install permission the call fails before any backend request.
    assertEquals(FAILED, installApk());
    assertTrue(host.backend.received().isEmpty());
    host.allowInstalls(true);
    byte[] release = Files.readAllBytes(RELEASE);
    int size = release.length;
    host.backend.setRelease(release, 5);
    String listener = listen();
    assertEquals("ok", installApk());
    assertEquals("download 0/" + size, next(listener));
    assertEquals("download " + size + "/" + size, next(listener));
    assertEquals("installing " + size + "/" + size, next(listener));
    // The installer session belongs to this app and holds exactly the downloaded bytes, and
    // nothing is stored in apk-update-result before the installer answers.
    PackageInstaller.SessionInfo info = host.app.getPackageManager().getPackageInstaller().getMySessions().get(0);
    assertEquals(host.app.getPackageName(), info.getAppPackageName());
    assertArrayEquals(release, host.session(info).written.toByteArray());
    assertFalse(result().contains("status"));
    // Pending user action gives a confirmation event and a CONFIRM_INSTALL activity; another
    // installApk is refused as running until success ends the install and is stored.
    host.answerInstaller(PackageInstaller.STATUS_PENDING_USER_ACTION);
    assertEquals("confirmation", next(listener));
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.activity).getNextStartedActivity().getAction());
    assertEquals(RUNNING, installApk());
    host.answerInstaller(PackageInstaller.STATUS_SUCCESS);
    assertEquals("success", next(listener));
    assertEquals(PackageInstaller.STATUS_SUCCESS, result().getInt("status", 9));
  }

  @Test
  public void installApkRejectsAnArchiveOfAnotherVersionOrSigner() throws Exception {
    host = new AppHost().launch();
    host.allowInstalls(true);
    byte[] release = Files.readAllBytes(RELEASE);
    // The backend names version 6 for an archive built as versionCode 5: the download completes,
    // but the install is refused.
    host.backend.setRelease(release, 6);
    String listener = listen();
    assertEquals(FAILED, installApk());
    assertEquals("download 0/" + release.length, next(listener));
    assertEquals("download " + release.length + "/" + release.length, next(listener));
    host.backend.setRelease(release, 5);
    // A matching version with the installed app signed differently is refused too, and neither
    // refusal sends installing or opens a session.
    host.installedSignedBy(new Signature("0badc0de"));
    assertEquals(FAILED, installApk());
    assertFalse(host.events.toString().contains("installing"));
    assertTrue(host.app.getPackageManager().getPackageInstaller().getMySessions().isEmpty());
  }

  @Test
  public void installApkRejectsBadManifestsAndSizes() throws Exception {
    host = new AppHost().launch();
    host.allowInstalls(true);
    listen();
    // 1000 zero bytes named version 4 fail after one backend request; an empty archive named
    // version 5 fails with no page events, and the request count goes from 1 to 3.
    host.backend.setRelease(new byte[1000], 4);
    assertEquals(FAILED, installApk());
    assertEquals(1, host.backend.received().size());
    host.backend.setRelease(new byte[0], 5);
    assertEquals(FAILED, installApk());
    assertTrue(host.events.isEmpty());
    assertEquals(3, host.backend.received().size());
  }

  @Test
  public void secondInstallApkIsRejectedUntilTheFirstEnds() throws Exception {
    host = new AppHost().launch();
    host.allowInstalls(true);
    host.backend.setRelease(new byte[1000], 4);
    String first;
    // While this thread holds the backend's monitor, the first call has no reply, and later calls
    // are refused as running, even after a pending-user-action result. Once the monitor is
    // released, the first call fails and a new one is refused as failed.
    synchronized (host.backend) {
      assertNull(installApk());
      first = host.lastCallbackId();
      assertEquals(RUNNING, installApk());
      AppUpdaterPlugin.installResult(PackageInstaller.STATUS_PENDING_USER_ACTION);
      assertEquals(RUNNING, installApk());
    }
    assertEquals(FAILED, host.reply(first).getJSONObject("error").getString("message"));
    assertEquals(FAILED, installApk());
    assertEquals(2, host.backend.received().size());
  }

  @Test
  public void installerStatusWithoutAStatusFailsAndAConfirmationWaitsForTheActivity() throws Exception {
    host = new AppHost().launch();
    String listener = listen();
    // An APK_UPDATE broadcast without a status counts as a failure and is stored; a broadcast with
    // another action gives no event.
    status(host.app.getPackageName() + ".APK_UPDATE", null, null);
    assertEquals("failed", next(listener));
    assertEquals(PackageInstaller.STATUS_FAILURE, result().getInt("status", 9));
    status("other", 0, null);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // With the activity paused, the confirmation event is sent, but the confirm intent starts only
    // on resume.
    host.controller.pause();
    status(host.app.getPackageName() + ".APK_UPDATE", PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals("confirmation", next(listener));
    assertTrue(host.events.isEmpty());
    assertNull(shadowOf(host.activity).getNextStartedActivity());
    host.controller.resume();
    assertEquals(confirm, shadowOf(host.activity).getNextStartedActivity());
  }

  private void status(String action, Integer status, Intent confirm) {
    // Targets ApkUpdateResult directly and carries confirm (possibly null) as EXTRA_INTENT; the
    // status extra is added only when given, so the missing-status case can be sent, and settle
    // lets the receiver run.
    Intent intent = new Intent(action).setClass(host.app, ApkUpdateResult.class).putExtra(Intent.EXTRA_INTENT, confirm);
    if (status != null) intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
    host.app.sendBroadcast(intent);
    host.settle();
  }

  private SharedPreferences result() {
    return host.app.getSharedPreferences("apk-update-result", 0);
  }
}
