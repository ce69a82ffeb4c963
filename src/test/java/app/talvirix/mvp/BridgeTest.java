/*
 * Exercises the bridge between the activity and the page. It checks a save that waits on a
 * document picker whose result arrives after the activity is recreated, a night-mode configuration
 * change that must reach the page as a window event, and back presses that ask the page before
 * finishing.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class BridgeTest extends RunningApp {
  @Test
  public void aPendingActivityResultSurvivesRecreation() throws Exception {
    File report = new File(host.app.getCacheDir(), "report.txt");
    // The save call replies null at first, because its answer waits on the picker result.
    assertEquals(null, host.call("ReportFiles", "save", "{\"text\":\"Entregas: 3\"}"));
    Intent picker = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Recreating before the answer checks that the pending result still reaches the save call.
    host.recreate();
    host.answerActivity(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(report)));
    // The write happens off the test thread, so this polls up to 100 times at 20 ms, about two
    // seconds, until the file has content.
    for (int i = 0; i < 100 && report.length() == 0; i++) AppHost.sleep(20);
    assertEquals("Entregas: 3", new String(Files.readAllBytes(report.toPath()), "UTF-8"));
  }

  @Test
  public void configurationChangesReachThePage() {
    Configuration night = new Configuration(host.activity.getResources().getConfiguration());
    night.uiMode = Configuration.UI_MODE_NIGHT_YES;
    host.controller.configurationChange(night);
    host.settle();
    assertTrue(host.webView().scripts.contains("window.dispatchEvent(new Event('de-reparto-system-theme'))"));
  }

  @Test
  public void backAsksThePageFirst() {
    host.activity.onBackPressed();
    host.settle();
    // The page answering "true" means it handled back, so the activity stays; answering "false"
    // lets it finish.
    shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(host.activity.isFinishing());
    host.activity.onBackPressed();
    host.settle();
    shadowOf(host.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(host.activity.isFinishing());
  }
}
