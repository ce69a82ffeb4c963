/*
 * Handles push messages and token refreshes. A message whose sync data entry equals orders starts
 * an order feed sync, and each new token is passed on to OrderNotices.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.OrderNotices;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import android.util.ArrayMap;

public final class OrderNoticeMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remote) {
    // The data map is built from the raw bundle only when it is still null, and the result is
    // stored back on the message for later reads.
    if (remote.data == null) {
      // Collect the string data entries, leaving out Firebase's reserved keys
      ArrayMap<String, String> data = new ArrayMap<>(0);
      for (String key : remote.bundle.keySet()) {
        Object value = remote.bundle.get(key);
        if (!(value instanceof String)) continue;
        String text = (String) value;
        if (
          key.startsWith("google.") ||
          key.startsWith("gcm.") ||
          key.equals("from") ||
          key.equals("message_type") ||
          key.equals("collapse_key")
        ) continue;
        data.put(key, text);
      }
      remote.data = data;
    }

    // Calling equals on the literal keeps a missing sync key from throwing, and any other value is
    // ignored.
    if ("orders".equals(remote.data.get("sync"))) {
      OrderNotices.syncFeed(getApplicationContext());
    }
  }

  @Override
  public void onNewToken(String token) {
    OrderNotices.updateFirebaseToken(getApplicationContext(), token);
  }
}
