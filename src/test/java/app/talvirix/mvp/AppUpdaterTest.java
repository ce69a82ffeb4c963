package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import app.talvirix.outbox.AppDiagnostics;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private static final String V = "7-" + "a".repeat(64), C = "3-" + "b".repeat(64);
  private static final String FAILED = "No se pudo preparar la actualización.";
  private static final String RUNNING = "Ya se está preparando la actualización.";
  private AppHost host;

  @After
  public void stop() {
    allowInstall(false);
    host.stop();
  }

  /** A new process whose earlier run left V pending after the given boots, over current. */
  private void start(int attempts, String current) throws Exception {
    host = new AppHost();
    for (String v : new String[] {V, current}) {
      File dir = new File(host.app.getFilesDir(), "authenticated-web/" + v);
      dir.mkdirs();
      new File(dir, "index.html").createNewFile();
    }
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
    return host.activity.bridge.c.e ? "assets/" + host.activity.bridge.c.a : host.activity.bridge.c.a;
  }

  private String installApk() throws Exception {
    JSONObject reply = host.call("AppUpdater", "installApk", "{}");
    return reply == null ? null : reply.has("error") ? reply.getJSONObject("error").getString("message") : "ok";
  }

  private String listen() throws Exception {
    assertNull(host.call("AppUpdater", "addListener", "{\"eventName\":\"apkUpdateProgress\"}"));
    return host.lastCallbackId();
  }

  private String next(String listener) throws Exception {
    JSONObject event = host.reply(listener);
    if (event == null) return null;
    JSONObject data = event.getJSONObject("data");
    return data.getString("phase") + (data.has("written") ? " " + data.get("written") + "/" + data.get("size") : "");
  }

  @Test
  public void stateChecksPermissionAndOpensInstallSettings() throws Exception {
    host = new AppHost().launch();
    allowInstall(false);
    JSONObject state = state();
    assertEquals(36, state.getString("device").length());
    assertEquals(4, state.getInt("nativeVersion"));
    assertEquals(0, state.getInt("webVersion"));
    assertFalse(state.has("rollback"));
    assertTrue(host.call("AppUpdater", "checkWeb", "{}").getBoolean("success"));
    assertFalse(host.call("AppUpdater", "installPermission", "{}").getJSONObject("data").getBoolean("allowed"));
    allowInstall(true);
    assertTrue(host.call("AppUpdater", "installPermission", "{}").getJSONObject("data").getBoolean("allowed"));
    assertTrue(host.call("AppUpdater", "openInstallSettings", "{}").getBoolean("success"));
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
  }

  @Test
  public void secondBootOfAPendingVersionServesItAndReadyPromotesIt() throws Exception {
    start(1, "");
    assertEquals(new File(host.app.getFilesDir(), "authenticated-web/" + V).getPath(), served());
    assertEquals(2, prefs().getInt("attempts", 0));
    assertEquals(7, state().getInt("webVersion"));
    assertTrue(host.call("AppUpdater", "ready", "{}").getBoolean("success"));
    assertEquals(V, prefs().getString("current", ""));
    assertEquals("", prefs().getString("pending", "?"));
    assertEquals(0, prefs().getInt("attempts", 9));
    host.advance(Duration.ofSeconds(30));
    assertEquals(7, state().getInt("webVersion"));
  }

  @Test
  public void thirdBootGivesUpAndOnlyTheReportedVersionIsAcknowledged() throws Exception {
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
  public void installApkDownloadsAndVerifiesTheReleaseUpToTheArchiveCheck() throws Exception {
    host = new AppHost().launch();
    allowInstall(false);
    assertEquals(FAILED, installApk());
    assertTrue(host.backend.received().isEmpty());
    allowInstall(true);
    host.backend.setRelease(new byte[1000], 5);
    String listener = listen();
    assertEquals(FAILED, installApk());
    assertEquals("download 0/1000", next(listener));
    assertEquals("download 1000/1000", next(listener));
    assertTrue(host.events.isEmpty());
    assertEquals(2, host.backend.received().size());
    assertEquals(1000, new File(host.app.getCacheDir(), "android-update.apk").length());
  }

  @Test
  public void installApkRejectsBadManifestsSizesAndHashes() throws Exception {
    host = new AppHost().launch();
    allowInstall(true);
    String listener = listen();
    host.backend.setRelease(new byte[1000], 4);
    assertEquals(FAILED, installApk());
    host.backend.setRelease(new byte[1000], 2_100_000_001L);
    assertEquals(FAILED, installApk());
    host.backend.setRelease(new byte[1000], 5);
    hash("A".repeat(64));
    assertEquals(FAILED, installApk());
    assertEquals(3, host.backend.received().size());
    assertTrue(host.events.isEmpty());
    hash("0".repeat(64));
    assertEquals(FAILED, installApk());
    assertEquals("download 0/1000", next(listener));
    assertTrue(host.events.isEmpty());
    host.backend.setRelease(new byte[0], 5);
    assertEquals(FAILED, installApk());
    assertTrue(host.events.isEmpty());
    assertEquals(7, host.backend.received().size());
  }

  @Test
  public void secondInstallApkIsRejectedUntilTheFirstEnds() throws Exception {
    host = new AppHost().launch();
    allowInstall(true);
    String first;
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
  public void installerStatusReachesThePageAndOpensTheConfirmation() throws Exception {
    host = new AppHost().launch();
    String listener = listen();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    String[] phases = {"success", "failed", "failed", "confirmation"};
    Integer[] statuses = {PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED, null,
      PackageInstaller.STATUS_PENDING_USER_ACTION};
    int[] stored = {0, 3, 1, -1};
    for (int i = 0; i < phases.length; i++) {
      status(host.app.getPackageName() + ".APK_UPDATE", statuses[i], confirm);
      assertEquals(phases[i], next(listener));
      assertEquals(stored[i], host.app.getSharedPreferences("apk-update-result", 0).getInt("status", 9));
    }
    assertEquals(confirm, shadowOf(host.activity).getNextStartedActivity());
    status("other", 0, null);
    host.controller.pause();
    status(host.app.getPackageName() + ".APK_UPDATE", -1, confirm);
    assertEquals("confirmation", next(listener));
    assertTrue(host.events.isEmpty());
    assertNull(shadowOf(host.activity).getNextStartedActivity());
    host.controller.resume();
    assertEquals(confirm, shadowOf(host.activity).getNextStartedActivity());
  }

  private void status(String action, Integer status, Intent confirm) {
    Intent intent = new Intent(action).setClass(host.app, ApkUpdateResult.class).putExtra(Intent.EXTRA_INTENT, confirm);
    if (status != null) intent.putExtra(PackageInstaller.EXTRA_STATUS, status);
    host.app.sendBroadcast(intent);
    host.settle();
  }

  /** Robolectric keeps this setting from one test to the next. */
  private void allowInstall(boolean allowed) {
    shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  private void hash(String sha256) throws Exception {
    java.lang.reflect.Field field = host.backend.getClass().getDeclaredField("sha256");
    field.setAccessible(true);
    field.set(host.backend, sha256);
  }
}
