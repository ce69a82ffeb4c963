/*
 * Keeps order notifications in step with a server event feed. register stores the owner, the
 * normalized origin and a tag of the session token in the "order-notices" preferences. It then
 * schedules an immediate feed job (id 50321) and a periodic one (id 50322), both for
 * OrderNoticeJob, while unregister clears that state and cancels both jobs. syncFeed pages through
 * the feed from the stored cursor and shows one notification per event while the app is in the
 * background, then registers the messaging token with the server. register, unregister and
 * syncFeed are synchronized on the class, so they never interleave on the shared preference keys.
 */
package app.talvirix.outbox;

import callbacks.PluginRef;

import channels.NoticeChannels;

import firebase.AppRegistry;

import messaging.MessagingTask;

import notifications.NotificationAccess;

import tasks.CallbackExecutors;
import tasks.CompletionSource;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.talvirix.mvp.MainActivity;
import app.talvirix.mvp.OrderNoticeJob;
import app.talvirix.mvp.R;
import app.talvirix.mvp.SessionStoragePlugin;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OrderNotices {
    /**
     * When true, syncFeed still advances the cursor but shows no notifications, so events seen
     * while in the foreground are not shown later.
     */
    public static volatile boolean appInForeground;

    /**
     * Does nothing unless notices are enabled, a session exists, and owner is 1 to 100 characters
     * long. Throws whatever the session lookup or origin normalization throws.
     */
    public static synchronized void register(Context context, String origin, String owner)
            throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String session = SessionStoragePlugin.currentToken(context);
        // For example, an owner of 101 characters returns here before any preference or job
        // changes.
        if (!isEnabled(context) || session == null || owner.isEmpty() || owner.length() > 100) return;
        origin = DeliveryOutbox.normalizeOrigin(context, origin);
        SharedPreferences sp = prefs(context);
        SharedPreferences.Editor edit = sp.edit();
        // A different owner or server invalidates the stored feed position and device registration.
        if (!owner.equals(sp.getString("owner", "")) || !origin.equals(sp.getString("origin", ""))) {
            // Removing cursor makes the next sync request a baseline instead of continuing after
            // an id from the old feed. Removing registered forces the messaging token to be sent
            // again.
            edit.remove("cursor").remove("registered");
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            if (notifications != null) notifications.cancelAll();
        }
        // syncFeed compares this tag with the current session's tag and returns without fetching
        // when they differ.
        edit.putString("tag", DeliveryOutbox.tokenTag(session)).putString("owner", owner).putString("origin", origin).apply();
        scheduleFeedJob(context, 0);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            boolean scheduled = false;
            // The periodic job is scheduled only if it is not already pending, so repeated
            // register calls keep its existing timing instead of replacing it.
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == 50322) {
                    scheduled = true;
                    break;
                }
            }
            if (!scheduled) {
                JobInfo job = new JobInfo.Builder(50322, new ComponentName(context, OrderNoticeJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15 * 60_000L).setPersisted(true).build();
                scheduler.schedule(job);
            }
        }
        // The messaging task runs only when at least one Firebase app exists, and its result is
        // delivered to a PluginRef listener on the main thread.
        if (!AppRegistry.apps().isEmpty()) {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
            CompletionSource source = new CompletionSource();
            firebaseMessaging.initExecutor.execute(new MessagingTask(firebaseMessaging, 17, source));
            source.task.addSuccessListener(CallbackExecutors.mainThread, new PluginRef(3, context));
        }
    }

    public static synchronized void unregister(Context context) {
        // Clearing tag makes scheduleFeedJob and syncFeed return early until register runs again.
        // The stored firebase token and the enabled flag are kept.
        prefs(context).edit().remove("owner").remove("origin").remove("tag").remove("cursor")
                .remove("registered").apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) {
            scheduler.cancel(50321);
            scheduler.cancel(50322);
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications != null) notifications.cancelAll();
    }

    public static boolean isEnabled(Context context) {
        // Both the stored opt-in flag, which defaults to false, and the system's notification
        // permission must hold.
        return prefs(context).getBoolean("enabled", false) && canNotify(context);
    }

    public static boolean canNotify(Context context) {
        // Below Android 13 there is no runtime notification permission, so only the
        // NotificationAccess check applies there.
        return new NotificationAccess(context).enabled() &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED);
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("order-notices", Context.MODE_PRIVATE);
    }

    /**
     * Sends a POST with a JSON body when payload is non-null, otherwise a GET, both carrying the
     * bearer token. Returns the parsed body of a 200 response, or null for any other status or for
     * a body over 32000 bytes. I/O and JSON errors propagate to the caller.
     */
    public static JSONObject requestJson(String url, String token, JSONObject payload) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx response returns null rather than being chased to
        // another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(4000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (payload != null) {
                byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sends exactly the byte count of the UTF-8 body.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // Oversized responses are dropped.
                    if (bytes.size() + read > 32000) return null;
                    bytes.write(buffer, 0, read);
                }
                return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // disconnect runs on every path, including the early null returns and exceptions.
            connection.disconnect();
        }
    }

    public static void updateFirebaseToken(Context context, String token) {
        SharedPreferences sp = prefs(context);
        // An unchanged token does nothing. A new token clears registered, so the next sync posts
        // it to the server again.
        if (token.equals(sp.getString("firebase", ""))) return;
        sp.edit().putString("firebase", token).remove("registered").apply();
        scheduleFeedJob(context, 0);
    }

    public static void scheduleFeedJob(Context context, long delayMillis) {
        // Requires notices to be enabled and a tag to be stored, which holds only after register
        // has run since the last unregister.
        if (!isEnabled(context) ||
                !context.getSharedPreferences("order-notices", Context.MODE_PRIVATE).contains("tag")) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        // An immediate request is skipped while a feed job is already pending.
        if (delayMillis == 0) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == 50321) return;
            }
        }
        // Scheduling id 50321 replaces any pending feed job, so a delayed request resets its
        // timing. A delay of 0 sets no minimum latency.
        JobInfo job = new JobInfo.Builder(50321, new ComponentName(context, OrderNoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayMillis).build();
        scheduler.schedule(job);
    }

    public static void showNotice(Context context, String owner, String id, String kind) {
        String title;
        // An unknown kind returns without posting a notification.
        switch (kind) {
            case "offer": title = "Hay un pedido disponible"; break;
            case "accepted": title = "Aceptaron tu pedido"; break;
            case "address": title = "Propusieron otra dirección"; break;
            case "returning": title = "Iniciaron una devolución"; break;
            case "returned": title = "Confirmaron la devolución"; break;
            case "delivered": title = "El pedido fue entregado"; break;
            case "cancelled": title = "El pedido fue cancelado"; break;
            case "chat": title = "Tienes un mensaje nuevo"; break;
            case "scheduled_rate": title = "Cambió la tarifa de un pedido programado"; break;
            default: return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        if (notifications == null || !canNotify(context)) return;
        // The channel is created on every notice. Creating a channel with an existing id does not
        // reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NoticeChannels.newChannel();
            NoticeChannels.configure(channel);
            notifications.createNotificationChannel(channel);
        }
        Intent launchIntent = new Intent(context, MainActivity.class)
                .setData(Uri.parse("talvirix://notice/" + id))
                .putExtra("talvirix.notice", id)
                .putExtra("talvirix.notice.owner", owner)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id in the data URI makes each notice's PendingIntent distinct despite the shared
        // request code 0, so FLAG_UPDATE_CURRENT only refreshes the extras for the same id.
        PendingIntent launch = PendingIntent.getActivity(
                context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NoticeChannels.newBuilder(context) : new Notification.Builder(context)).setSmallIcon(R.drawable.ic_stat_delivery);
        // Generic version shown on the lock screen instead of the private details.
        Notification publicSummary = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NoticeChannels.newBuilder(context) : new Notification.Builder(context)).setSmallIcon(R.drawable.ic_stat_delivery)
                .setContentTitle("De Reparto").setContentText("Tienes un aviso nuevo.").build();
        // The tag "order:" plus the id, together with the fixed notification id 1, means a
        // repeated event id replaces its earlier notification. setOnlyAlertOnce keeps that update
        // from alerting again.
        notifications.notify("order:" + id, 1, builder
                .setContentTitle(title).setContentText("Toca para ver el pedido.")
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicSummary).setContentIntent(launch).build());
    }

    /**
     * Every failure, such as a network error, a non-200 reply or a missing JSON field, is
     * swallowed silently, and cursor progress committed before the failure is kept.
     */
    public static synchronized void syncFeed(Context context) {
        try {
            SharedPreferences sp = prefs(context);
            String session = SessionStoragePlugin.currentToken(context);
            // A session whose tag differs from the one stored by register ends the sync before any
            // request.
            if (!isEnabled(context) || session == null ||
                    !DeliveryOutbox.tokenTag(session).equals(sp.getString("tag", ""))) return;
            String owner = sp.getString("owner", "");
            String base = sp.getString("origin", "");
            String after = sp.getString("cursor", "");
            // A run reads at most two pages. If more events remain after the second page, the next
            // run continues from the stored cursor.
            for (int page = 0; page < 2; page++) {
                JSONObject body = requestJson(
                        base + "/api/v1?action=notification_feed" +
                                (after.isEmpty() ? "&baseline=1" : "&after=" + after), session, null);
                if (body == null) return;
                JSONArray events = body.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    String id = event.getString("id");
                    // Ids must be 1 to 18 digits with no leading zero. Any other id is skipped and
                    // does not move the cursor.
                    if (!id.matches("[1-9][0-9]{0,17}")) continue;
                    if (!appInForeground) showNotice(context, owner, id, event.getString("kind"));
                    // commit writes synchronously after each event, so a crash mid-page does not
                    // replay events that were already shown.
                    sp.edit().putString("cursor", id).commit();
                }
                after = body.getString("cursor");
                // A malformed server cursor ends the sync without saving it and without
                // registering the token.
                if (!after.matches("[0-9]{1,18}")) return;
                sp.edit().putString("cursor", after).commit();
                if (!body.getBoolean("more")) break;
            }
            // Register the messaging token with the server once per session and token pair.
            String firebase = sp.getString("firebase", "");
            // Combining session and token in one tag means that either a new session or a new
            // token changes the value and triggers registration.
            String registration = DeliveryOutbox.tokenTag(session + "\n" + firebase);
            if (firebase.isEmpty() || registration.equals(sp.getString("registered", ""))) return;
            // The latest cursor is sent along with the token.
            JSONObject payload = new JSONObject().put("token", firebase).put("after", after);
            JSONObject body = new JSONObject().put("action", "notification_device")
                    .put("payload", payload);
            body = requestJson(base + "/api/v1", session, body);
            // registered is saved only on an ok reply, so a failed registration is retried on the
            // next sync.
            if (body != null && body.optBoolean("ok"))
                sp.edit().putString("registered", registration).apply();
        } catch (Exception ignored) { }
    }
}
