/*
 * Receives package installer status broadcasts and ignores any whose action is not the package
 * name plus ".APK_UPDATE". Each status is saved to private preferences and passed on to
 * AppUpdaterPlugin.installResult. When the installer needs the user to confirm, its confirmation
 * intent is kept in pendingIntent and launched in the activity held by activityRef. If that
 * activity is gone or the launch throws, the intent stays stored so a later launchPendingIntent
 * call can retry it.
 */
package app.talvirix.mvp;

import compat.CompatHelper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.lang.ref.WeakReference;

public final class ApkUpdateResult extends BroadcastReceiver {
  /**
   * Weak so this static field does not keep a finished activity alive; it starts empty, so nothing
   * launches until an activity is set.
   */
  public static WeakReference<Activity> activityRef = new WeakReference<>(null);
  public static Intent pendingIntent;

  public static void launchPendingIntent() {
    Activity activity = activityRef.get();
    if (pendingIntent == null || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    Intent intent = pendingIntent;
    // Cleared before starting so a successful launch uses the intent once; the catch puts it back
    // so a later call can try again.
    pendingIntent = null;
    try {
      activity.startActivity(intent);
    } catch (RuntimeException exception) {
      pendingIntent = intent;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String expectedAction = context.getPackageName() + ".APK_UPDATE";
    if (!expectedAction.equals(intent.getAction())) return;
    // A broadcast without a status extra counts as STATUS_FAILURE.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE);
    SharedPreferences.Editor editor = context
      .getSharedPreferences("apk-update-result", Context.MODE_PRIVATE)
      .edit()
      .putInt("status", status);
    editor.apply();
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // May be null when the extra is absent, in which case launchPendingIntent returns without
      // doing anything.
      pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? (Intent) CompatHelper.getIntentExtra(intent)
        : intent.getParcelableExtra(Intent.EXTRA_INTENT);
      launchPendingIntent();
    }
    // Runs for every status, including the pending confirmation one.
    AppUpdaterPlugin.installResult(status);
  }
}
