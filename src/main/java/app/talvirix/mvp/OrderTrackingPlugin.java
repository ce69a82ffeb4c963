/*
 * Bridges device location to the web layer in two modes. position resolves one fresh fix from
 * cached or live updates, while start checks a session and launches OrderTrackingService to report
 * fixes. Both modes enter through withLocation, which checks or requests permission before
 * useLocation picks the mode. status and lastFix read the running service through its static
 * instance and answer only a caller whose token matches its session.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.DeferredCallRunnable;
import app.talvirix.outbox.DeliveryOutbox;
import app.talvirix.outbox.OneShotLocationListener;

import annotation.Permission;
import annotation.PermissionCallback;
import annotation.PluginName;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.concurrent.atomic.AtomicBoolean;

@PluginName(
  name = "OrderTracking",
  permissions = @Permission(
    alias = "location",
    strings = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    }
  )
)
public final class OrderTrackingPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    withLocation(call);
  }

  @PermissionCallback
  private void afterPermission(PluginCall call) {
    // The prompt's result is checked again here, and on a grant the flow carries on as if
    // permission had been held from the start.
    if (PermissionState.GRANTED.equals(getPermissionState("location"))) {
      useLocation(call);
    } else {
      call.reject(
        "Permite la ubicación precisa para actualizar las distancias.",
        "LOCATION_PERMISSION",
        null
      );
    }
  }

  @PluginMethod
  public void position(PluginCall call) {
    withLocation(call);
  }

  private void withLocation(PluginCall call) {
    if (PermissionState.GRANTED.equals(getPermissionState("location"))) {
      useLocation(call);
    } else if (Boolean.TRUE.equals(call.getBoolean("ask", null))) {
      requestPermissionForAlias("location", call, "afterPermission");
    } else {
      call.reject(
        "Permite la ubicación precisa para actualizar las distancias.",
        "LOCATION_PERMISSION",
        null
      );
    }
  }

  private void useLocation(PluginCall call) {
    // start and position share this path, so the mode is chosen from the original method name, and
    // position continues on the UI thread.
    if ("position".equals(call.methodName)) {
      getActivity().runOnUiThread(() -> positionOnce(call));
      return;
    }

    try {
      Context context = getContext();
      String origin = DeliveryOutbox.normalizeOrigin(
        context,
        call.getString("origin", "")
      );
      String token = call.getString("token", "");
      // The token must be exactly 64 lowercase hex characters. Anything else, like any failure in
      // normalizeOrigin, ends in the generic rejection in the catch block.
      if (!token.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid session");

      LocationManager locationManager = context.getSystemService(
        LocationManager.class
      );
      // Tracking is refused when both the GPS and the network providers are switched off.
      if (
        !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
        !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      ) {
        call.reject(
          "Activa la ubicación del teléfono para continuar.",
          "LOCATION_DISABLED",
          null
        );
        return;
      }

      Intent intent = new Intent(context, OrderTrackingService.class);
      intent.putExtra("origin", origin);
      intent.putExtra("token", token);
      // A flag that is absent becomes false, because getBoolean with a null default returns null
      // and Boolean.TRUE.equals(null) is false.
      intent.putExtra(
        "emergency",
        Boolean.TRUE.equals(call.getBoolean("emergency", null))
      );
      intent.putExtra(
        "emergencyOnly",
        Boolean.TRUE.equals(call.getBoolean("emergencyOnly", null))
      );

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ContextCompat.startForegroundService(context, intent);
      } else {
        context.startService(intent);
      }
      call.resolve();
    } catch (Exception ignored) {
      call.reject(
        "No se pudo activar el seguimiento. Abre De Reparto e inténtalo de nuevo.",
        null,
        null
      );
    }
  }

  @PluginMethod
  public void openLocationSettings(PluginCall call) {
    try {
      Context context = getContext();
      // When permission is granted the user is sent to the system location switch, and otherwise
      // to the app details page where the permission can be granted.
      Intent intent = PermissionState.GRANTED.equals(getPermissionState("location"))
        ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        : new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", context.getPackageName(), null)
        );
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception ignored) {
      call.reject(
        "No se pudieron abrir los ajustes de ubicación.",
        null,
        null
      );
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getContext().stopService(
      new Intent(getContext(), OrderTrackingService.class)
    );
    call.resolve();
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    String token = call.getString("token", "");
    OrderTrackingService service = OrderTrackingService.instance;
    // running needs the matching session, fine location permission and at least one enabled
    // provider, so a service that lost permission or location reports false.
    result.put(
      "running",
      service != null &&
        token.equals(service.sessionToken) &&
        ContextCompat.checkSelfPermission(service, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED &&
        (
          service.getSystemService(LocationManager.class).isProviderEnabled(
              LocationManager.GPS_PROVIDER
            ) ||
          service
            .getSystemService(LocationManager.class)
            .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        )
    );
    // The emergency flags are reported only to the matching session, and any other token sees
    // false.
    result.put(
      "emergency",
      service != null && token.equals(service.sessionToken) && service.emergency
    );
    result.put(
      "emergencyOnly",
      service != null &&
        token.equals(service.sessionToken) &&
        service.emergencyOnly
    );
    call.resolve(result);
  }

  @PluginMethod
  public void lastFix(PluginCall call) {
    JSObject result = new JSObject();
    String token = call.getString("token", "");
    OrderTrackingService service = OrderTrackingService.instance;
    // fix is null when no service runs, when the token differs, or when no fix has been recorded
    // for this session yet.
    result.put(
      "fix",
      service != null && token.equals(service.sessionToken)
        ? service.lastFix
        : null
    );
    call.resolve(result);
  }

  private void positionOnce(PluginCall call) {
    // Only fine location counts here, and without it the call is rejected with
    // LOCATION_PERMISSION.
    if (
      ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      call.reject(
        "Permite la ubicación precisa para actualizar las distancias.",
        "LOCATION_PERMISSION",
        null
      );
      return;
    }

    LocationManager locationManager = getContext().getSystemService(
      LocationManager.class
    );
    Handler handler = new Handler(Looper.getMainLooper());
    AtomicBoolean done = new AtomicBoolean();
    OneShotLocationListener listener = new OneShotLocationListener(
      done,
      locationManager,
      call
    );

    try {
      boolean enabled = false;
      // GPS is tried before network: a fresh cached fix resolves at once, and otherwise the
      // provider gets live updates every 1000 ms. For example, if GPS is on but stale the listener
      // is registered, and then a fresh network fix removes that listener and resolves.
      for (String provider : new String[] {
        LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER
      }) {
        if (!locationManager.isProviderEnabled(provider)) continue;
        enabled = true;
        Location current = locationManager.getLastKnownLocation(provider);
        if (OrderTrackingPlugin.isFresh(current)) {
          // done is set before resolving, so that finishPositionOnce, which checks it, treats the
          // call as already settled.
          done.set(true);
          locationManager.removeUpdates(listener);
          call.resolve(OrderTrackingPlugin.point(current));
          return;
        }
        locationManager.requestLocationUpdates(
          provider,
          1000,
          0,
          listener,
          Looper.getMainLooper()
        );
      }

      if (!enabled) {
        done.set(true);
        call.reject(
          "Activa la ubicación del teléfono para continuar.",
          "LOCATION_DISABLED",
          null
        );
        return;
      }
      // Give up if no usable fix has arrived in time
      handler.postDelayed(
        new DeferredCallRunnable(done, locationManager, listener, call, 0),
        12000
      );
    } catch (Exception ignored) {
      // Any failure, such as a SecurityException from a location call, marks the call done and
      // removes the listener so that no later update arrives.
      done.set(true);
      locationManager.removeUpdates(listener);
      call.reject("Ubicación actual no disponible.", null, null);
    }
  }

  public static void finishPositionOnce(
    AtomicBoolean done,
    LocationManager locationManager,
    OneShotLocationListener listener,
    PluginCall call
  ) {
    // compareAndSet lets only the first finisher act. If done is already true, for instance after
    // a fix has resolved, this does nothing; otherwise it sets done, stops updates and rejects.
    if (done.compareAndSet(false, true)) {
      locationManager.removeUpdates(listener);
      call.reject("Ubicación actual no disponible.", null, null);
    }
  }

  // A fix is fresh when its accuracy is 100 m or better and it is under 20 s old on the
  // elapsed-realtime clock: 60 m taken 5 s ago passes, and 60 m taken 25 s ago fails.
  public static boolean isFresh(Location location) {
    return (
      location != null &&
      location.hasAccuracy() &&
      location.getAccuracy() <= 100f &&
      SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() <
      20_000_000_000L
    );
  }

  public static JSObject point(Location location) {
    JSObject point = new JSObject();
    point.put("lat", location.getLatitude());
    point.put("lng", location.getLongitude());
    if (location.hasAccuracy()) point.put("accuracy", location.getAccuracy());
    // The age is measured on the monotonic clock, clamped at zero, converted from nanoseconds to
    // milliseconds and subtracted from wall time, so a fix 3 s old gives a capturedAt of now minus
    // 3000.
    long age =
      Math.max(
        0,
        SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
      ) /
      1_000_000;
    point.put("capturedAt", System.currentTimeMillis() - age);
    return point;
  }
}
