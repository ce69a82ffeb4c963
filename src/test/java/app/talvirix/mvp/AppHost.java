package app.talvirix.mvp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import app.talvirix.outbox.AppDiagnostics;
import app.talvirix.outbox.OrderNotices;
import app.talvirix.outbox.WebUpdateManager;

import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import proxy.ProxyPreferences;

import standin.AndroidKeyStoreProvider;
import standin.BackendStandIn;

/**
 * Does the host's part under Robolectric: starts MainActivity as a debug build, plays the page's
 * side of the bridge, and starts jobs and services as Android would.
 */
public final class AppHost {
  public final Application app = RuntimeEnvironment.getApplication();
  public final BackendStandIn backend = new BackendStandIn();
  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  public final ArrayList<String> events = new ArrayList<>();
  private final HashMap<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private int seen;
  private int callbacks;

  /** The device has these before the app starts. */
  public AppHost() throws Exception {
    AndroidKeyStoreProvider.install();
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    newProcess();
    // The device plays the app's tones, with its notification volume up.
    for (int raw : new int[] {R.raw.badge_ascending, R.raw.badge_descending}) {
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
        Uri.parse("android.resource://app.talvirix.mvp/" + raw)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }
    app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
    // An app that targets SDK 33+ posts no notification until POST_NOTIFICATIONS is granted.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // The installed app is the current release, signed with the release key; installs from it aren't allowed yet.
    KeyStore release = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("release.keystore"))) {
      release.load(in, "changeit".toCharArray());
    }
    installedSignedBy(new Signature(release.getCertificate("release").getEncoded()));
    allowInstalls(false);
    backend.start();
  }

  public void installedSignedBy(Signature signer) {
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[] {signer});
  }

  /** The user allows installs from this app, or takes that back. */
  public void allowInstalls(boolean allowed) {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** The installer answers for the committed session as Android sends its status; null when none is committed. */
  public PackageInstaller.SessionInfo answerInstaller(int status) throws Exception {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
      InstallerShadows.Session session = session(info);
      if (session.statusReceiver == null) continue;
      Intent answer = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, info.getSessionId())
        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.getAppPackageName())
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        answer.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")
          .putExtra(PackageInstaller.EXTRA_SESSION_ID, info.getSessionId()));
      } else {
        // A finished session is gone.
        installer.abandonSession(info.getSessionId());
      }
      session.statusReceiver.sendIntent(app, 0, answer, null, null);
      settle();
      return info;
    }
    return null;
  }

  /** What the app wrote to that session, and the status receiver it committed it with. */
  public InstallerShadows.Session session(PackageInstaller.SessionInfo info) throws IOException {
    return Shadow.extract(app.getPackageManager().getPackageInstaller().openSession(info.getSessionId()));
  }

  /** A new process: the app's per-process state starts over. */
  private void newProcess() throws Exception {
    WebUpdateManager.instance = null;
    AppDiagnostics.initialized = false;
    OrderTrackingService.instance = null;
    // Android creates the app's content providers when its process starts; Robolectric leaves that to the host.
    for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PROVIDERS).providers) {
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
  }

  public AppHost launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    return this;
  }

  public void stop() {
    backend.stop();
  }

  /** The process ends, with these exits kept by Android, and the app is launched again. */
  public void relaunch(ApplicationExitInfo... exits) throws Exception {
    for (ApplicationExitInfo exit : exits) shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(exit);
    services.clear();
    newProcess();
    launch();
    seen = 0;
  }

  /** The activity is recreated, its state saved and restored. */
  public void recreate() {
    controller.recreate();
    activity = controller.get();
    seen = 0;
    settle();
  }

  /** The user leaves the app, or comes back to it. */
  public void background(boolean leave) {
    if (leave) controller.pause().stop();
    else controller.restart().resume();
    settle();
  }

  /** The system theme changes. */
  public void night(boolean on) {
    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.uiMode = config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK
      | (on ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    controller.configurationChange(config);
    settle();
  }

  /** The user taps a posted notice: its content intent opens the activity, which Android hands it. */
  public Intent tap(String tagOrId) throws Exception {
    for (StatusBarNotification notice : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
      if (tagOrId.equals(notice.getTag()) || tagOrId.equals(String.valueOf(notice.getId()))) {
        notice.getNotification().contentIntent.send();
        if ((notice.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
          app.getSystemService(NotificationManager.class).cancel(notice.getTag(), notice.getId());
        }
        // Android hands the activity a copy of the intent, as it crosses processes.
        Intent opened = new Intent(shadowOf(app).getNextStartedActivity());
        controller.newIntent(opened);
        settle();
        return opened;
      }
    }
    return null;
  }

  /** An uncaught exception ends one of the app's background threads. */
  public void crash(String message) throws InterruptedException {
    Thread worker = new Thread(() -> {
      throw new IllegalStateException(message);
    }, "app-worker");
    worker.start();
    worker.join();
  }

  /** The user or the settings grant these; notifications come on with POST_NOTIFICATIONS. */
  public void grant(String... permissions) {
    shadowOf(app).grantPermissions(permissions);
    if (Arrays.asList(permissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
      shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    }
  }

  public CapacitorWebView webView() {
    return (CapacitorWebView) activity.bridge.webView;
  }

  /** The user signs in: the server knows the session and the page stores it. */
  public void signIn(String token) throws JSONException {
    backend.addSession(token);
    call("SessionStorage", "set", new JSONObject().put("token", token).toString());
  }

  /** Posts a message as the page does and waits for its first reply. */
  public JSONObject call(String pluginId, String method, String options) throws JSONException {
    String id = "call" + (++callbacks);
    ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(
      new JSONObject().put("callbackId", id).put("pluginId", pluginId).put("methodName", method)
        .put("options", new JSONObject(options)).toString());
    return reply(id);
  }

  /** The next reply to that call, or null when none comes within a few seconds. */
  public JSONObject reply(String callbackId) throws JSONException {
    for (int round = 0; round < 300; round++) {
      settle();
      for (int i = 0; i < events.size(); i++) {
        JSONObject message = new JSONObject(events.get(i));
        if (callbackId.equals(message.optString("callbackId"))) {
          events.remove(i);
          return message;
        }
      }
      sleep(10);
    }
    return null;
  }

  public String lastCallbackId() {
    return "call" + callbacks;
  }

  /** Runs what is due on the bridge and main threads, then collects what the page received. */
  public void settle() {
    if (activity.bridge != null && activity.bridge.handlerThread.isAlive()) shadowOf(activity.bridge.handlerThread.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    runStartedServices();
    if (activity.bridge == null) return;
    List<String> scripts = webView().scripts;
    synchronized (scripts) {
      for (; seen < scripts.size(); seen++) {
        String script = scripts.get(seen);
        String prefix = "window.Capacitor.fromNative(";
        events.add(script.startsWith(prefix) ? script.substring(prefix.length(), script.length() - 1)
          : "{\"script\":" + JSONObject.quote(script) + "}");
      }
    }
  }

  public void advance(Duration time) {
    shadowOf(Looper.getMainLooper()).idleFor(time);
    settle();
  }

  /** A frame as the device draws it: layout, then the window drawn, then what the frame starts. */
  public Bitmap drawFrame() {
    advance(Duration.ofMillis(100));
    View window = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    // What ViewRootImpl does for each frame; Robolectric's window has no surface to draw on.
    window.getViewTreeObserver().dispatchOnDraw();
    window.draw(new Canvas(screen));
    advance(Duration.ofMillis(500));
    return screen;
  }

  /** The user answers the pending permission prompt. */
  public void answerPermissions(boolean grant) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    if (grant) grant(request.requestedPermissions);
    else shadowOf(app).denyPermissions(request.requestedPermissions);
    for (int i = 0; i < results.length; i++) {
      results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
    }
    // As Activity.dispatchRequestPermissionsResult does: the next prompt may open.
    ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    settle();
  }

  /** The activity started for a result answers. */
  public void answerActivity(int resultCode, Intent data) {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    activity.onActivityResult(started.requestCode, resultCode, data);
    settle();
  }

  /** Starts every pending job once, as the scheduler would when its constraints are met. */
  public void runJobs() throws Exception {
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    for (JobInfo job : scheduler.getAllPendingJobs()) {
      JobService service = (JobService) Robolectric.buildService(
        Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
      JobParameters parameters = parameters(job.getId());
      boolean running = service.onStartJob(parameters);
      ShadowJobService shadow = shadowOf(service);
      for (int round = 0; round < 500 && running && !shadow.getIsJobFinished(); round++) {
        sleep(10);
        settle();
      }
      // As on a device, a running job stays pending until it finishes, unless it was scheduled anew.
      if (job.isPeriodic() || scheduler.getPendingJob(job.getId()) != job) continue;
      scheduler.cancel(job.getId());
      if (running && shadow.getIsRescheduleNeeded()) scheduler.schedule(job);
    }
    settle();
  }

  private static JobParameters parameters(int jobId) throws Exception {
    Constructor<?> widest = null;
    for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
      if (widest == null || constructor.getParameterCount() > widest.getParameterCount()) widest = constructor;
    }
    Object[] values = new Object[widest.getParameterCount()];
    Class<?>[] types = widest.getParameterTypes();
    boolean idSet = false;
    for (int i = 0; i < values.length; i++) {
      if (types[i] == int.class) {
        values[i] = idSet ? 0 : jobId;
        idSet = true;
      } else if (types[i] == boolean.class) {
        values[i] = false;
      } else if (types[i] == long.class) {
        values[i] = 0L;
      }
    }
    widest.setAccessible(true);
    return (JobParameters) widest.newInstance(values);
  }

  /** Runs the services the app started, and ends those it stopped, as Android would. */
  public void runStartedServices() {
    ShadowApplication shadow = shadowOf(app);
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      try {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
        service.withIntent(intent).startCommand(0, 1);
      } catch (ClassNotFoundException error) {
        throw new IllegalStateException(error);
      }
    }
    for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
      endService(intent.getComponent().getClassName());
    }
    for (Class<?> type : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(type).get()).isStoppedBySelf()) endService(type.getName());
    }
  }

  private void endService(String className) {
    for (Class<?> type : new ArrayList<>(services.keySet())) {
      if (type.getName().equals(className)) services.remove(type).destroy();
    }
  }

  /** A push message as the push service delivers it. */
  public void push(Intent intent) throws Exception {
    OrderNoticeMessagingService service = Robolectric.buildService(OrderNoticeMessagingService.class, intent)
      .create().startCommand(0, 1).get();
    service.worker.submit(() -> { }).get();
    settle();
  }

  /** The push service issues a new token: it keeps it and hands it to the app's messaging service. */
  public void newToken(String token) throws Exception {
    ProxyPreferences.of(app).edit().putString("token", token).commit();
    push(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
