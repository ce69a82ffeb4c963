/*
 * Checks SessionStorage's set, get and clear calls against the app's no-backup session file and
 * the OrderNotices preferences.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.talvirix.outbox.OrderNotices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class SessionStorageTest extends RunningApp {
  private JSONObject get() throws Exception {
    return host.call("SessionStorage", "get", "{}").getJSONObject("data");
  }

  @Test
  public void setKeepsTheTokenEncryptedAndClearForgetsItAndTheNotices() throws Exception {
    // An empty token is refused and leaves get reporting no token.
    assertFalse(host.call("SessionStorage", "set", "{\"token\":\"\"}").getBoolean("success"));
    assertTrue(get().isNull("token"));
    assertTrue(host.call("SessionStorage", "set", "{\"token\":\"secret-token-1\"}").getBoolean("success"));
    assertEquals("secret-token-1", get().getString("token"));
    // Read as ISO-8859-1 so every byte maps to one char; the plain token text must not appear in
    // the file.
    String stored = new String(Files.readAllBytes(new File(host.app.getNoBackupFilesDir(), "session").toPath()),
      StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains("secret-token"));
    // clear also drops the OrderNotices preferences written here.
    OrderNotices.prefs(host.app).edit().putString("owner", "u1").commit();
    assertTrue(host.call("SessionStorage", "clear", "{}").getBoolean("success"));
    assertTrue(get().isNull("token"));
    assertFalse(OrderNotices.prefs(host.app).contains("owner"));
  }
}
