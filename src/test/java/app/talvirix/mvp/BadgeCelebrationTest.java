/*
 * Checks the BadgeCelebration plugin through the host bridge. Each play call replies with which of
 * sound and vibration it started, and the test then inspects the Robolectric media player and
 * vibrator shadows. A create listener, set before each test, collects every MediaPlayer the plugin
 * builds in creation order, so players.get(0) belongs to the first sounding play. The second test
 * changes one system setting at a time and restores it before the next, so each assertion isolates
 * one reason to stay silent, except the last, which keeps haptics off.
 */
package app.talvirix.mvp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;
import java.util.ArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.shadows.ShadowMediaPlayer;

public class BadgeCelebrationTest extends RunningApp {
  /**
   * Filled only by the create listener, so an index matches the order of play calls that produced
   * a sound.
   */
  private final ArrayList<MediaPlayer> players = new ArrayList<>();

  @Before
  public void start() throws Exception {
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /**
   * Reduces the reply's data to "sound vibration", e.g. "true false" when only the sound started.
   */
  private String play(String options) throws Exception {
    JSONObject data = host.call("BadgeCelebration", "play", options).getJSONObject("data");
    return data.getBoolean("sound") + " " + data.getBoolean("vibration");
  }

  @Test
  public void playsSoundAndPulsesThenStopsOnStopAndOnPause() throws Exception {
    // A volume of 150 is out of range, and the expected left volume of 1f shows it held at full;
    // 40 below gives 0.4f, so the percent is divided by 100.
    assertEquals("true true", play("{\"sound\":true,\"vibration\":true,\"volume\":150}"));
    ShadowMediaPlayer sound = shadowOf(players.get(0));
    assertTrue(sound.isReallyPlaying());
    assertEquals(1f, sound.getLeftVolume(), 0);
    assertArrayEquals(new long[] {0, 40, 60, 40, 60, 120},
      shadowOf(host.app.getSystemService(Vibrator.class)).getPattern());
    host.call("BadgeCelebration", "stop", "{}");
    assertEquals(ShadowMediaPlayer.State.END, sound.getState());
    // Leaving out the vibration key reports vibration false even though sound plays.
    assertEquals("true false", play("{\"sound\":true,\"volume\":40}"));
    assertEquals(0.4f, shadowOf(players.get(1)).getLeftVolume(), 0.001);
    // Pausing the activity must end the player just as the stop call did.
    host.controller.pause();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
  }

  @Test
  public void staysSilentWhenMutedOrFilteredOrHapticsAreOff() throws Exception {
    String both = "{\"sound\":true,\"vibration\":true";
    // A negative volume suppresses sound but leaves vibration running.
    assertEquals("false true", play(both + ",\"volume\":-5}"));
    AudioManager audio = host.app.getSystemService(AudioManager.class);
    // A notification stream at level zero mutes the sound without touching vibration.
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
    assertEquals("false true", play(both + "}"));
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    assertEquals("false true", play(both + "}"));
    audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // With haptic feedback off, vibration drops while sound still plays.
    Settings.System.putInt(host.app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
    assertEquals("true false", play(both + "}"));
    // Haptics are still off from the step above, so the priority-only filter, which also silences
    // sound, leaves neither running.
    host.app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    assertEquals("false false", play(both + "}"));
  }
}
