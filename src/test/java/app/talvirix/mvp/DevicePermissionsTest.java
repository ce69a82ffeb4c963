/*
 * Checks the DevicePermissions plugin for the location and install kinds, through status, request
 * and openSettings. Status reports a state of "prompt", "granted" or "settings", plus requestedAt,
 * which is 0 before any prompt or settings visit and positive after one. Grants and denials go
 * through the application shadow, and the runtime prompt is answered through the host, so a
 * refusal shows both in the held request's reply and in later calls.
 */
package app.talvirix.mvp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

public class DevicePermissionsTest extends RunningApp {
  private static final String LOC = "{\"kind\":\"location\"}", INSTALL = "{\"kind\":\"install\"}";
  /**
   * Coarse and fine location are always granted or denied together here.
   */
  private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION};

  private JSONObject call(String method, String options) throws Exception {
    return host.call("DevicePermissions", method, options);
  }

  private String state(String options) throws Exception {
    return call("status", options).getJSONObject("data").getString("state");
  }

  @Test
  public void statusReportsEachKindAndUnknownKindsAreRejected() throws Exception {
    JSONObject status = call("status", LOC).getJSONObject("data");
    assertEquals("prompt", status.getString("state"));
    assertEquals(0, status.getLong("requestedAt"));
    // Install access reads "settings" from the start, and a request for it fails below.
    assertEquals("settings", state(INSTALL));
    shadowOf(host.app).grantPermissions(LOCATION);
    assertEquals("granted", state(LOC));
    for (String method : new String[] {"status", "request", "openSettings"}) {
      // An unknown kind such as "gps" yields the same Spanish error from all three methods.
      assertEquals("Permiso desconocido.", call(method, "{\"kind\":\"gps\"}").getJSONObject("error").getString("message"));
    }
    assertFalse(call("request", INSTALL).getBoolean("success"));
  }

  @Test
  public void requestPromptsOnceAndARefusalReadsSettingsUntilGranted() throws Exception {
    // The request replies null while the system prompt is open. Its callback id is kept so the
    // refusal can be read later.
    assertNull(call("request", LOC));
    String prompt = host.lastCallbackId();
    Object asked = shadowOf(host.activity).getLastRequestedPermission();
    // A second request while the prompt is open answers "prompt" at once.
    assertEquals("prompt", call("request", LOC).getJSONObject("data").getString("state"));
    host.answerPermissions(false);
    JSONObject refused = host.reply(prompt).getJSONObject("data");
    assertEquals("settings", refused.getString("state"));
    assertTrue(refused.getLong("requestedAt") > 0);
    assertEquals("settings", call("request", LOC).getJSONObject("data").getString("state"));
    // The same last-requested object shows that no new prompt was raised after the refusal.
    assertSame(asked, shadowOf(host.activity).getLastRequestedPermission());
    shadowOf(host.app).grantPermissions(LOCATION);
    assertEquals("granted", state(LOC));
    // Revoking after a grant reads "prompt" again, not "settings".
    shadowOf(host.app).denyPermissions(LOCATION);
    assertEquals("prompt", state(LOC));
  }

  @Test
  public void openSettingsOpensTheAppPageOrUnknownSources() throws Exception {
    assertTrue(call("openSettings", LOC).getBoolean("success"));
    Intent page = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
    assertEquals("package:" + host.app.getPackageName(), page.getDataString());
    assertTrue(call("openSettings", INSTALL).getBoolean("success"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity).getNextStartedActivity().getAction());
    // Opening the unknown-sources page also stamps requestedAt for the install kind.
    assertTrue(call("status", INSTALL).getJSONObject("data").getLong("requestedAt") > 0);
  }
}
