/*
 * Plays a short badge sound, a vibration, or both, and reports which of them actually started.
 * play reads the options, clamps the volume to 0..100 and turns it into a gain. Then, on the UI
 * thread, it drops any earlier sound and continues only when the notification interruption filter
 * allows everything. A single MediaPlayer field holds the current sound. It is released on pause,
 * destroy, stop, completion or error, so at most one sound plays at a time.
 */
package app.talvirix.mvp;

import vibration.VibrationCompat;

import compat.CompatHelper;

import dispatch.DispatchRunnable;

import annotation.PluginName;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@PluginName(name = "BadgeCelebration")
public class BadgeCelebrationPlugin extends Plugin {
  /**
   * For the legacy vibrate(long[], int) call these values alternate off and on in milliseconds,
   * starting with off: three pulses of 40, 40 and 120 ms, 320 ms in total.
   */
  private static final long[] PULSES = { 0, 40, 60, 40, 60, 120 };
  private MediaPlayer player;

  // Entry point used by the shared dispatch runnable.
  public static void runStop(BadgeCelebrationPlugin plugin, PluginCall call) {
    plugin.stopFeedback(call);
  }

  @Override
  public void handleOnPause() { releaseSound(); }

  @Override
  public void handleOnDestroy() { releaseSound(); }

  private void releaseSound() {
    if (player == null) return;
    player.release();
    player = null;
  }

  private boolean startSound(AudioManager audio, boolean ascending, float gain) {
    // No sound when gain is 0, the ringer is silent or vibrate, or the notification stream volume
    // is 0.
    if (gain == 0f || audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
      || audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return false;
    AudioAttributes attributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build();
    try {
      player = MediaPlayer.create(getContext(), ascending ? R.raw.badge_ascending : R.raw.badge_descending,
        attributes, 0);
      // create returns null when the resource cannot be prepared.
      if (player == null) return false;
      // Compares against the current field so a callback from an older player does not release a
      // newer one.
      player.setOnCompletionListener(completed -> { if (player == completed) releaseSound(); });
      player.setOnErrorListener((failed, what, extra) -> {
        if (player == failed) releaseSound();
        // Returning true marks the error handled, so the completion listener is not called for it
        // afterwards.
        return true;
      });
      player.setVolume(gain, gain);
      player.start();
      return true;
    } catch (RuntimeException error) {
      releaseSound();
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  private boolean vibrate(Context context) {
    // A missing setting defaults to 1, so it counts as enabled.
    if (Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0)
      return false;
    Vibrator vibrator;
    // API 31 and later reach the vibrator through VibratorManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
      vibrator = manager == null ? null : manager.getDefaultVibrator();
    } else {
      vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator == null || !vibrator.hasVibrator()) return false;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        vibrator.vibrate(VibrationCompat.createWaveform(PULSES), CompatHelper.vibrationAttributes());
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        vibrator.vibrate(VibrationCompat.createWaveform(PULSES), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build());
      else vibrator.vibrate(PULSES, -1);
      return true;
    } catch (RuntimeException error) {
      return false;
    }
  }

  private void stopFeedback(PluginCall call) {
    releaseSound();
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(new DispatchRunnable(this, 5, call));
  }

  @PluginMethod
  public void play(PluginCall call) {
    // Only an explicit true turns an option on; a missing or false value leaves it off.
    boolean wantsSound = Boolean.TRUE.equals(call.getBoolean("sound", null));
    boolean wantsVibration = Boolean.TRUE.equals(call.getBoolean("vibration", null));
    boolean ascending = Boolean.TRUE.equals(call.getBoolean("level", null));
    int requestedVolume = call.getInt("volume", 40);
    // Example: 150 clamps to 100 for gain 1.0, -5 clamps to 0 for gain 0, which startSound treats
    // as no sound, and the default 40 gives 0.4.
    int percentage = Math.max(0, Math.min(100, requestedVolume));
    float gain = percentage / 100f;
    getActivity().runOnUiThread(() -> {
      // A new play first stops any sound still playing.
      releaseSound();
      Context context = getContext();
      NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      // Any Do Not Disturb mode other than INTERRUPTION_FILTER_ALL blocks both sound and
      // vibration.
      boolean allowed = notifications != null
        && notifications.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL;
      JSObject result = new JSObject();
      // Short-circuit: startSound and vibrate run only when allowed and wanted, so the result
      // reports what actually started.
      result.put("sound", allowed && wantsSound && startSound(audio, ascending, gain));
      result.put("vibration", allowed && wantsVibration && vibrate(context));
      call.resolve(result);
    });
  }
}
