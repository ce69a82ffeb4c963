package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends RunningApp {
  @Test
  public void repliesReachThePageAndUnknownNamesAreErrors() throws Exception {
    JSONObject granted = host.call("DevicePermissions", "status", "{\"kind\":\"camera\"}");
    assertTrue(granted.getBoolean("success"));
    assertEquals("prompt", granted.getJSONObject("data").getString("state"));
    JSONObject rejected = host.call("OrderTracking", "start", "{}");
    assertFalse(rejected.getBoolean("success"));
    assertEquals("LOCATION_PERMISSION", rejected.getJSONObject("error").getString("code"));
    assertEquals("UNIMPLEMENTED", host.call("Nope", "status", "{}").getJSONObject("error").getString("code"));
    assertEquals("UNIMPLEMENTED", host.call("ShareText", "nope", "{}").getJSONObject("error").getString("code"));
  }

  @Test
  public void eventsReachTheCallsThePageKeepsOpen() throws Exception {
    JSONObject added = host.call("AppUpdater", "addListener", "{\"eventName\":\"apkUpdateProgress\"}");
    assertEquals(null, added);
    String listener = host.lastCallbackId();
    AppUpdaterPlugin.installResult(PackageInstaller.STATUS_SUCCESS);
    assertEquals("success", host.reply(listener).getJSONObject("data").getString("phase"));
    AppUpdaterPlugin.installResult(PackageInstaller.STATUS_FAILURE);
    assertEquals("failed", host.reply(listener).getJSONObject("data").getString("phase"));
  }

  @Test
  public void permissionAnswersRunTheNamedCallbackWithTheSavedCall() throws Exception {
    LocationManager location = host.app.getSystemService(LocationManager.class);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    assertEquals(null, host.call("OrderTracking", "position", "{\"ask\":true}"));
    String pending = host.lastCallbackId();
    host.answerPermissions(true);
    // The callback went on with the call: permission granted, but no location provider is on.
    assertEquals("LOCATION_DISABLED", host.reply(pending).getJSONObject("error").getString("code"));
  }

  @Test
  public void aPendingActivityResultSurvivesRecreation() throws Exception {
    File report = new File(host.app.getCacheDir(), "report.txt");
    assertEquals(null, host.call("ReportFiles", "save", "{\"text\":\"Entregas: 3\"}"));
    Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    host.recreate();
    host.answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
    for (int i = 0; i < 100 && report.length() == 0; i++) AppHost.sleep(20);
    assertEquals("Entregas: 3", new String(Files.readAllBytes(report.toPath()), "UTF-8"));
  }

  @Test
  public void configurationChangesAndReloadsReachThePage() {
    Configuration night = new Configuration(host.activity.getResources().getConfiguration());
    night.uiMode = Configuration.UI_MODE_NIGHT_YES;
    host.controller.configurationChange(night);
    host.settle();
    assertTrue(host.webView().scripts.contains("window.dispatchEvent(new Event('de-reparto-system-theme'))"));
    host.activity.bridge.g(host.app.getFilesDir().getPath());
    host.activity.reloadBridge();
    host.settle();
    assertEquals("public", host.activity.bridge.c.a);
    assertTrue(host.activity.bridge.c.e);
    assertEquals(com.getcapacitor.Bridge.APP_URL, shadowOf(host.webView()).getLastLoadedUrl());
  }

  @Test
  public void backAsksThePageFirst() {
    host.activity.onBackPressed();
    host.settle();
    shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(host.activity.isFinishing());
    host.activity.onBackPressed();
    host.settle();
    shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(host.activity.isFinishing());
  }
}
