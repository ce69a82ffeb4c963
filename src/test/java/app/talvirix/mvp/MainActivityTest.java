/*
 * Checks MainActivity at launch: the bridge registers the twelve listed plugins, uses the layout's
 * webview and shows a StartupLoadingView as its splash. The splash goes either after a hide call
 * followed by a drawn frame, or after twenty seconds on the host clock with no frame.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.talvirix.outbox.StartupLoadingView;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends RunningApp {
  @Test
  public void startsTheBridgeWithTheTwelvePluginsUnderTheStartupView() {
    MainActivity activity = host.activity;
    assertEquals(12, activity.bridge.plugins.size());
    assertTrue(activity.bridge.plugins.keySet().containsAll(java.util.List.of("SessionStorage", "DeliveryOutbox",
      "ChatOutbox", "StartupScreen", "OrderNotices", "DevicePermissions", "OrderTracking", "ShareText",
      "ReportFiles", "BadgeCelebration", "AppUpdater", "NativeDiagnostics")));
    assertSame(activity.findViewById(R.id.webview), activity.bridge.webView);
    assertTrue(activity.splashView instanceof StartupLoadingView);
    assertTrue(activity.splashView.isShown());
  }

  @Test
  public void hideWaitsForTheFirstDrawnFrame() throws Exception {
    // Hide succeeds at once, but the splash stays until a frame is drawn.
    JSONObject reply = host.call("StartupScreen", "hide", "{}");
    assertTrue(reply.getBoolean("success"));
    assertNotNull(host.activity.splashView);
    host.drawFrame();
    assertNull(host.activity.splashView);
  }

  @Test
  public void splashLeavesAfterTwentySecondsWithoutAFrame() {
    // At 19 s the splash remains, and one more second reaches 20 s and removes it.
    host.advance(java.time.Duration.ofSeconds(19));
    assertNotNull(host.activity.splashView);
    host.advance(java.time.Duration.ofSeconds(1));
    assertNull(host.activity.splashView);
  }
}
