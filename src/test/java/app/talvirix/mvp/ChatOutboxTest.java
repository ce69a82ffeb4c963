/*
 * Drives the ChatOutbox plugin through put, list and remove. Each call carries the backend origin
 * and an owner, and entries are kept per owner and keyed by id. The helpers build the JSON by
 * hand. ID stops one hex digit short, so appending a single character gives a full UUID-shaped id.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class ChatOutboxTest extends RunningApp {
  /**
   * 35 characters (8-4-4-4-11), so one appended digit makes the 36-character form.
   */
  private static final String ID = "0123abcd-0000-4000-8000-00000000000";

  private boolean call(String method, String owner, String extra) throws Exception {
    return host.call("ChatOutbox", method, "{\"origin\":\"" + host.backend.origin() + "\",\"owner\":\"" + owner + "\""
      + extra + "}").getBoolean("success");
  }

  private boolean put(String id, String text) throws Exception {
    return call("put", "u1", ",\"entry\":{\"id\":\"" + id + "\",\"orderId\":\"o1\",\"to\":\"c\",\"text\":\"" + text
      + "\",\"at\":\"2024-01-01T00:00:00Z\"}");
  }

  private JSONArray list(String owner) throws Exception {
    return host.call("ChatOutbox", "list", "{\"origin\":\"" + host.backend.origin() + "\",\"owner\":\"" + owner
      + "\"}").getJSONObject("data").getJSONArray("entries");
  }

  @Test
  public void putListRemoveKeepOnePendingFilePerOwner() throws Exception {
    assertTrue(put(ID + "1", "hola"));
    assertTrue(put(ID + "2", "dos"));
    // Putting an existing id replaces its entry instead of adding one, so two remain and the first
    // now reads "otra".
    assertTrue(put(ID + "1", "otra"));
    assertEquals(2, list("u1").length());
    assertEquals("otra", list("u1").getJSONObject(0).getString("text"));
    // Another owner sees none of u1's entries.
    assertEquals(0, list("u2").length());
    assertTrue(call("remove", "u1", ",\"id\":\"" + ID + "1\""));
    assertEquals(ID + "2", list("u1").getJSONObject(0).getString("id"));
    assertEquals(1, list("u1").length());
  }

  @Test
  public void rejectsABadIdBlankFieldOwnerOrOrigin() throws Exception {
    // Each rejection fails on one field: an id that is not UUID-shaped, whitespace-only text, a
    // missing "at", an empty owner, and an origin other than the backend's.
    assertFalse(put("not-a-uuid", "hola"));
    assertFalse(put(ID + "1", "  "));
    assertFalse(call("put", "u1", ",\"entry\":{\"id\":\"" + ID + "1\",\"orderId\":\"o1\",\"to\":\"c\",\"text\":\"x\"}"));
    assertFalse(call("list", "", ""));
    assertFalse(host.call("ChatOutbox", "list", "{\"origin\":\"http://example.com\",\"owner\":\"u1\"}")
      .getBoolean("success"));
    // None of the rejected calls stored anything.
    assertEquals(0, list("u1").length());
  }

  @Test
  public void capsNewEntriesAtAHundredButStillReplaces() throws Exception {
    // %012d pads i to twelve digits, giving ids ...-000000000000 through ...-000000000099.
    for (int i = 0; i < 100; i++) assertTrue(put(String.format("0123abcd-0000-4000-8000-%012d", i), "m"));
    // A 101st new id is refused once a hundred are stored.
    assertFalse(put(ID + "a", "m"));
    // Replacing an existing id, here number 5, is still allowed at the cap, and the count stays
    // 100.
    assertTrue(put(String.format("0123abcd-0000-4000-8000-%012d", 5), "n"));
    assertEquals(100, list("u1").length());
  }
}
