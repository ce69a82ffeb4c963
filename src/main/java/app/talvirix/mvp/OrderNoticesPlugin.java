/*
 * Exposes notice settings to the web layer. status reports whether OrderNotices considers notices
 * enabled, and enable gets the notification permission where needed and then records the enabled
 * flag. bind registers an origin and an owner, and takeOpen hands over the order id carried by the
 * launching intent.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.OrderNotices;

import annotation.Permission;
import annotation.PermissionCallback;
import annotation.PluginName;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@PluginName(
  name = "OrderNotices",
  permissions = @Permission(
    alias = "notices",
    strings = Manifest.permission.POST_NOTIFICATIONS
  )
)
public final class OrderNoticesPlugin extends Plugin {
  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("enabled", OrderNotices.isEnabled(getContext()));
    call.resolve(result);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    // Before Android 13 notifications need no runtime permission, and an existing grant needs no
    // prompt, so both cases go straight to the callback.
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      OrderNotices.canNotify(getContext())
    ) {
      finishPermission(call);
      return;
    }

    requestPermissionForAlias("notices", call, "finishPermission");
  }

  @PermissionCallback
  private void finishPermission(PluginCall call) {
    // The flag is only ever set to true here, so a denied request leaves the stored value
    // unchanged before status reports it.
    if (OrderNotices.canNotify(getContext())) {
      OrderNotices
        .prefs(getContext())
        .edit()
        .putBoolean("enabled", true)
        .apply();
    }

    status(call);
  }

  @PluginMethod
  public void bind(PluginCall call) {
    try {
      OrderNotices.register(
        getContext(),
        call.getString("origin", ""),
        call.getString("owner", "")
      );
      status(call);
    } catch (Exception ignored) {
      call.reject("No se pudieron activar los avisos.", null, null);
    }
  }

  @PluginMethod
  public void takeOpen(PluginCall call) {
    // The extras are removed whether or not the id matched, so each opened notice is handed out at
    // most once. The pattern accepts 1 to 18 digits with no leading zero, such as 42 but not 042.
    getActivity().runOnUiThread(
      () -> {
        Intent intent = getActivity().getIntent();
        String orderId = intent.getStringExtra("talvirix.notice");
        String owner = intent.getStringExtra("talvirix.notice.owner");

        JSObject result = new JSObject();
        // Only hand out a numeric id that was opened for the same owner
        if (
          orderId != null &&
          orderId.matches("[1-9][0-9]{0,17}") &&
          call.getString("owner", "").equals(owner)
        ) {
          result.put("id", orderId);
        }

        intent.removeExtra("talvirix.notice");
        intent.removeExtra("talvirix.notice.owner");
        call.resolve(result);
      }
    );
  }
}
