/*
 * Checks the ShareText plugin's chooser share and clipboard copy, and ReportFiles saving text to a
 * file picked through an activity result.
 */
package app.talvirix.mvp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.*;

public class ShareAndReportTest extends RunningApp {
  @Test
  public void sharesThroughTheChooserAndCopiesToTheClipboard() throws Exception {
    assertTrue(host.call("ShareText", "share", "{\"text\":\"Pedido 7\"}").getBoolean("success"));
    Intent chooser = shadowOf(host.activity).getNextStartedActivity();
    // The chooser carries the ACTION_SEND intent, with the text, as its EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("Pedido 7", send.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(host.call("ShareText", "copy", "{\"text\":\"Pedido 8\"}").getBoolean("success"));
    assertEquals("Pedido 8", host.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
  }

  @Test
  public void savesTheReportToThePickedFileAndRejectsACancelledPick() throws Exception {
    File file = new File(host.app.getCacheDir(), "r.txt");
    // save leaves the call open (null reply) until the picker answers; a RESULT_OK with the file's
    // Uri writes the text there and returns that Uri.
    assertNull(host.call("ReportFiles", "save", "{\"text\":\"Entregado\"}"));
    host.answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    JSONObject reply = host.reply(host.lastCallbackId());
    assertEquals(Uri.fromFile(file).toString(), reply.getJSONObject("data").getString("uri"));
    assertEquals("Entregado", Files.readString(file.toPath()));
    // A second read of the same callback finds no reply, so the call was answered once.
    assertNull("answered twice", host.reply(host.lastCallbackId()));
    assertNull(host.call("ReportFiles", "save", "{\"text\":\"x\"}"));
    // A cancelled pick resolves the call with success false.
    host.answerActivity(Activity.RESULT_CANCELED, null);
    assertFalse(host.reply(host.lastCallbackId()).getBoolean("success"));
  }
}
