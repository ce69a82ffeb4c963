/*
 * Groups several small callback roles in one stateless object: a profile-installer result logger,
 * a clock source, a ViewModel factory, and cache-key hooks that do nothing. logResult turns a
 * numeric result into a readable name and picks the log level. Both create overloads return a new
 * FragmentManagerViewModel whatever class is requested.
 */
package app.components;

import profile.InstallerCallback;
import callbacks.ResultListener;

import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import cache.CacheKey;
import cache.CacheKeyCallback;
import extras.CreationParams;
import state.SavedStateOwner;

import java.io.Serializable;

public final class ProfileInstallerCallback implements InstallerCallback, ResultListener, ViewModelProvider.Factory, CacheKeyCallback, SavedStateOwner {

  public static ProfileInstallerCallback instance;

  @Override
  public void onInstallResult(CacheKey dispatchMode, boolean flag) {
    // No-op.
  }

  @Override
  public boolean onSkipResult(CacheKey dispatchMode) {
    // No-op.
    return false;
  }

  @Override
  public long elapsedRealtime() {
    // Uses the monotonic clock counted since boot, which keeps running in deep sleep and is not
    // affected by wall-clock changes.
    return SystemClock.elapsedRealtime();
  }

  @Override
  public ViewModel create(Class modelClass) {
    // Ignores modelClass; the caller always gets this one ViewModel type.
    return new androidx.fragment.app.FragmentManagerViewModel(true);
  }

  @Override
  public void logResult(int resultCode, Serializable serializable) {
    String description;
    switch (resultCode) {
      case 1:
        description = "RESULT_INSTALL_SUCCESS";
        break;
      case 2:
        description = "RESULT_ALREADY_INSTALLED";
        break;
      case 3:
        description = "RESULT_UNSUPPORTED_ART_VERSION";
        break;
      case 4:
        description = "RESULT_NOT_WRITABLE";
        break;
      case 5:
        description = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
        break;
      case 6:
        description = "RESULT_BASELINE_PROFILE_NOT_FOUND";
        break;
      case 7:
        description = "RESULT_IO_EXCEPTION";
        break;
      case 8:
        description = "RESULT_PARSE_EXCEPTION";
        break;
      case 10:
        description = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
        break;
      case 11:
        description = "RESULT_DELETE_SKIP_FILE_SUCCESS";
        break;
      default:
        // A code without a name, such as 9, logs an empty message.
        description = "";
        break;
    }

    // Codes 6, 7 and 8 are logged at error level and cast serializable to a Throwable to attach
    // its stack trace, so for these codes it must be a Throwable or null. Every other code goes to
    // debug with just the name; for example, code 2 logs RESULT_ALREADY_INSTALLED.
    if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
      Log.e("ProfileInstaller", description,  (Throwable) serializable);
    } else {
      Log.d("ProfileInstaller", description);
    }
  }

  @Override
  public void logDiagnostic() {
    Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
  }

  @Override
  public ViewModel create(
      Class modelClass,
      CreationParams creationExtras) {
    // creationExtras is not used, so this answers the same as create(modelClass).
    return create(modelClass);
  }
}
