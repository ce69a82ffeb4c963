/*
 * Runs a foreground location service that posts accepted fixes to origin plus /api/v1, using the
 * session token as bearer credential. Each start command refreshes the session fields and the
 * notification, but provider updates are registered only once. onLocationChanged filters and
 * throttles fixes, stores the latest one as lastFix and queues a send on a single-thread executor.
 * OrderTrackingPlugin reads the volatile instance, sessionToken and lastFix from outside this
 * service.
 */
package app.talvirix.mvp;

import compat.ChannelCompat;

import util.Strings;

import app.talvirix.outbox.DeferredCallRunnable;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import content.ContextCompat;

public final class OrderTrackingService extends Service implements LocationListener {
  /**
   * It is set only after the foreground start succeeds, and onDestroy clears it only while it
   * still points at this service.
   */
  public static volatile OrderTrackingService instance;
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public LocationManager locationManager;

  public volatile String sessionToken;
  public String origin;
  public volatile JSObject lastFix;
  public boolean sendInFlight, emergency, emergencyOnly;
  public long lastSendTime, lastLowAccuracyTime;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no origin or token, so the service stops instead of tracking without a
    // session.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    origin = intent.getStringExtra("origin");
    String token = intent.getStringExtra("token");
    // A new token drops the previous session's fix, so lastFix never reports that fix to the new
    // session.
    if (!Objects.equals(sessionToken, token)) lastFix = null;
    sessionToken = token;
    emergency = intent.getBooleanExtra("emergency", false);
    emergencyOnly = intent.getBooleanExtra("emergencyOnly", false);
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
      PackageManager.PERMISSION_GRANTED) {
      stopSelf();
      return START_NOT_STICKY;
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        ChannelCompat.prepare();
        notificationManager.createNotificationChannel(
          ChannelCompat.trackingChannel()
        );
      }

      Intent open = new Intent(this, MainActivity.class);
      PendingIntent pendingIntent =
        PendingIntent.getActivity(
          this,
          0,
          open,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
      NotificationCompat.Builder builder = new NotificationCompat.Builder(
        this,
        "active_order_location"
      );
      // Small icon drawable resource
      builder.mNotification.icon = R.drawable.ic_stat_delivery;
      builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(emergency ? "SOS activo" : "Ubicación de pedidos activos");
      builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(
        emergency
          ? "Tu ubicación se comparte con Administración."
          : "De Reparto comparte el avance con el negocio."
      );
      builder.mContentIntent = pendingIntent;
      builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
      builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
      Notification notification = builder.build();

      int locationType = Build.VERSION.SDK_INT >= Build
          .VERSION_CODES
          .Q
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        : 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ServiceCompat.startForegroundApi34(this, notification, locationType);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceCompat.startForegroundApi29(this, notification, locationType);
      } else {
        startForeground(41960, notification);
      }

      // The null check means registration happens once per service lifetime, and later starts only
      // refresh the session, the flags and the notification. A provider is registered whenever the
      // device has it, even if it is switched off.
      if (locationManager == null) {
        locationManager = getSystemService(LocationManager.class);
        for (String provider : new String[] {
          LocationManager.GPS_PROVIDER,
          LocationManager.NETWORK_PROVIDER
        }) {
          if (
            !locationManager.getAllProviders().contains(provider)
          ) continue;
          locationManager.requestLocationUpdates(
            provider,
            4500,
            0,
            this,
            Looper.getMainLooper()
          );
          Location current = locationManager.getLastKnownLocation(
            provider
          );
          // A fresh cached fix goes straight into onLocationChanged, so the first send need not
          // wait for an update.
          if (OrderTrackingPlugin.isFresh(current)) onLocationChanged(
            current
          );
        }
      }

      instance = this;
    } catch (Exception ignored) {
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onLocationChanged(Location location) {
    long now = SystemClock.elapsedRealtime();
    // emergencyOnly widens the gap between sends from 4500 to 15000 ms. With the last send at
    // 10000 ms, a fix at 12000 ms is dropped in either mode, and in emergencyOnly mode the next
    // fix must come at 25000 ms or later.
    int minimumInterval = emergencyOnly ? 15000 : 4500;
    // With no session, or with a send still in flight, the fix is dropped, and a lastSendTime of 0
    // means nothing has been sent yet.
    if (sessionToken == null || sendInFlight) return;
    if (
      lastSendTime != 0 && now - lastSendTime < minimumInterval
    ) return;
    // Fixes without an accuracy, or older than 20 s, are skipped, the same age limit that isFresh
    // uses.
    if (
      location == null ||
      !location.hasAccuracy() ||
      SystemClock.elapsedRealtimeNanos() -
      location.getElapsedRealtimeNanos() >
      20_000_000_000L
    ) return;
    // Imprecise fixes are throttled unless an emergency is active
    boolean coarse = location.getAccuracy() > 100f;
    // With coarse fixes at 0 s and 20 s, the second is dropped unless emergency is on, and the
    // next coarse fix is accepted from 30 s on.
    if (
      coarse &&
      !emergency &&
      lastLowAccuracyTime != 0 &&
      now - lastLowAccuracyTime < 30000
    ) return;
    if (coarse) lastLowAccuracyTime = now;

    // Token and origin are copied now, so the queued send uses this fix's values even if a later
    // start command changes them.
    String currentToken = sessionToken;
    String currentOrigin = origin;
    JSObject fix = OrderTrackingPlugin.point(location);
    lastFix = fix;
    sendInFlight = true;
    // lastSendTime marks when a send was queued, not when it finished.
    lastSendTime = now;
    executor.execute(
      new DeferredCallRunnable(
        this,
        currentOrigin,
        currentToken,
        fix,
        1
      )
    );
  }

  // Returns true when the session is rejected, or when the server reports
  // no active orders and no active SOS
  public boolean sendLocation(String origin, String token, JSObject point) throws IOException, JSONException {
    // A send queued for a session that has since changed or ended returns false without contacting
    // the server.
    if (!token.equals(sessionToken)) return false;
    URL url = new URL(Strings.concat(origin, "/api/v1"));
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      byte[] body = new JSONObject()
        .put("action", "order_location")
        .put("payload", point)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
      connection.setConnectTimeout(4000);
      connection.setReadTimeout(4000);
      // Redirects are not followed, so a redirect status is a non-200 response and returns false.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty(
        "Authorization",
        "Bearer " + token
      );
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int status = connection.getResponseCode();
      if (status == 401 || status == 403) return true;
      if (status != 200) return false;
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[128];
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int read;
        // Reads 128-byte chunks until the end of the stream or until at least 1024 bytes are held,
        // keeping at most 1151 bytes. A body cut off this way fails to parse and throws
        // JSONException.
        while (
          (read = input.read(chunk)) >= 0 && output.size() < 1024
        ) output.write(chunk, 0, read);
        JSONObject response = new JSONObject(new String(
          output.toByteArray(),
          StandardCharsets.UTF_8
        ));
        // A missing activeOrders reads as -1, so the result is true only for an explicit zero with
        // sosActive absent or false.
        return response.optInt("activeOrders", -1) == 0 &&
        !response.optBoolean("sosActive");
      }
    } finally {
      connection.disconnect();
    }
  }

  @Override
  public void onDestroy() {
    // Clearing sessionToken makes sendLocation return false for any pending send, and shutdownNow
    // interrupts the running task and drops the queued ones.
    if (instance == this) instance = null;
    sessionToken = null;
    if (locationManager != null) locationManager.removeUpdates(this);
    executor.shutdownNow();
    super.onDestroy();
  }
}
