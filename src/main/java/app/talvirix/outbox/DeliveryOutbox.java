/*
 * Keeps pickup and delivery status updates in an encrypted on-disk outbox, sends them to their
 * origin server from a scheduled background job, and separately downloads, verifies and installs
 * an APK update. Each record is a JSON object encrypted through SessionStoragePlugin, stored in
 * one file per origin, owner and order id, and stamped with a hash of the session token that may
 * send it. enqueueProof writes a record and calls scheduleFlush, deliverPending posts each
 * sendable record and deletes, untags, retries or blocks it by HTTP status, and resubmitWithProof
 * unblocks a record and retags it. Static synchronized methods share the class monitor for file
 * access, while deliverPending also holds lock for its whole run and takes the class monitor only
 * around reads and writes.
 */
package app.talvirix.outbox;

import compat.PackageSessionCompat;

import callbacks.PluginRef;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;

import app.talvirix.mvp.ApkUpdateResult;
import app.talvirix.mvp.AppUpdaterPlugin;
import app.talvirix.mvp.DeliveryOutboxJob;
import app.talvirix.mvp.SessionStoragePlugin;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeliveryOutbox {
    /**
     * Upper bound on the UTF-8 length of the serialized request object, checked in enqueueProof
     * before anything is written.
     */
    private static final int MAX_PROOF_BYTES = 950000;
    /**
     * The only job id the flush uses, so scheduleFlush can find an existing flush among the
     * pending jobs.
     */
    private static final int JOB_ID = 41728;
    /**
     * deliverPending holds this for a whole run, so two flush runs never post the same file at
     * once.
     */
    public static final Object lock = new Object();
    /**
     * Set by scheduleFlush while a flush job is pending and cleared at the start of each
     * deliverPending run; volatile because it is written under the class monitor but read under
     * lock.
     */
    private static volatile boolean flushAgain;

    /**
     * Stamps every readable, unblocked record of this origin and owner with the current token's
     * tag, so records untagged after a 401 or written under an earlier session become sendable
     * again. Without a session nothing changes, and a flush is scheduled whenever at least one
     * matching record exists, even if every tag was already current.
     */
    public static synchronized void retagMatching(Context ctx, String origin, String owner) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String token = SessionStoragePlugin.currentToken(ctx);
        if (token == null) return;
        String tag = tokenTag(token);
        boolean found = false;
        for (AtomicFile file : listOutboxFiles(ctx)) {
            JSONObject record;
            // An unreadable or undecryptable file is skipped so one bad file does not stop the
            // others being retagged.
            try { record = readRecord(file); } catch (Exception e) { continue; }
            if (!matchesOwner(origin, owner, record) || record.optBoolean("blocked")) continue;
            found = true;
            // Rewrites only when the tag differs, so records already carrying the current tag are
            // left untouched on disk.
            if (!tag.equals(record.optString("tokenTag")))
                writeRecord(file, record.put("tokenTag", tag));
        }
        if (found) scheduleFlush(ctx);
    }

    // URL-safe Base64 of the SHA-256 hash, without padding or line breaks
    public static String tokenTag(String token) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
            .digest(token.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    /**
     * Wraps phase, written and size in a JS object and forwards it to the plugin held by ref; size
     * is negative when the download length is unknown, and a target that is not an
     * AppUpdaterPlugin fails the cast.
     */
    public static void reportProgress(PluginRef ref, String phase, long written, long size) {
        JSObject args = new JSObject();
        args.put("phase", phase);
        args.put("written", written);
        args.put("size", size);
        AppUpdaterPlugin.runForwardProgress(((AppUpdaterPlugin) ref.target), args);
    }

    public static synchronized void enqueueProof(
        Context ctx, String origin, String owner, String id, String name,
        JSObject proof, String assignment, String action, JSObject gesture
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Only two shapes pass: "delivered" with or without a gesture, and "picked" with a
        // gesture. For example "picked" with a null gesture, an empty owner, or an id of 101
        // characters are all rejected.
        if (owner.isEmpty() || !id.matches("[A-Za-z0-9._:-]{1,100}") || proof == null
            || (!"delivered".equals(action) && (!"picked".equals(action) || gesture == null)))
            throw new IllegalArgumentException("Invalid proof");
        String token = SessionStoragePlugin.currentToken(ctx);
        if (token == null) throw new IllegalStateException("No session");
        AtomicFile file = outboxFile(ctx, origin, owner, id);
        // A file or its AtomicFile ".bak" backup means this proof is already queued, so it is not
        // overwritten and the stored operation id stays the one first generated; only a flush is
        // requested.
        if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()) {
            scheduleFlush(ctx);
            return;
        }
        // JSONObject.NULL keeps the key as an explicit JSON null, since putting a Java null would
        // drop the key.
        JSONObject payload = new JSONObject()
            .put("id", id)
            .put("status", action)
            .put("expectedAssignment", assignment == null ? JSONObject.NULL : assignment);
        // The operation id is generated once here and stored with the record, so every retry
        // resends the same id.
        if ("delivered".equals(action)) {
            payload.put("proof", proof)
                .put("deliveryOperationId", UUID.randomUUID().toString());
        } else {
            payload.put("pickupOperationId", UUID.randomUUID().toString());
        }
        if (gesture != null) payload.put("gesture", gesture);
        JSONObject request = new JSONObject()
            .put("action", "order_update")
            .put("payload", payload);
        // Only the request sent to the server is measured, not the wrapper fields stored around
        // it.
        if (request.toString().getBytes(StandardCharsets.UTF_8).length > MAX_PROOF_BYTES)
            throw new IllegalArgumentException("Proof too large");
        JSONObject record = new JSONObject()
            .put("origin", origin)
            .put("owner", owner)
            .put("id", id)
            .put("label", name)
            .put("tokenTag", tokenTag(token))
            .put("request", request);
        // Written before scheduling so the flush job can already list this file.
        writeRecord(file, record);
        scheduleFlush(ctx);
    }

    public static AtomicFile outboxFile(Context ctx, String origin, String owner, String id)
            throws NoSuchAlgorithmException {
        // Files live in the no-backup directory, so queued records are not restored onto another
        // device.
        File dir = new File(ctx.getNoBackupFilesDir(), "delivery-outbox");
        // mkdirs can fail because another thread created the directory first, so the check is
        // repeated before giving up.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
            throw new IllegalStateException("Cannot create outbox");
        // Hashing origin, owner and id together maps the same triple to the same file every time;
        // the newline keeps owner "ab" with id "c" distinct from owner "a" with id "bc".
        String key = tokenTag(origin + "\n" + owner + "\n" + id);
        return new AtomicFile(new File(dir, key + ".box"));
    }

    /**
     * A record may exist only as its AtomicFile backup during or after an interrupted write, so
     * "k.box" and "k.box.bak" both collapse to one AtomicFile for "k.box". A missing directory
     * makes list return null and yields an empty list.
     */
    public static ArrayList<AtomicFile> listOutboxFiles(Context ctx) {
        ArrayList<AtomicFile> files = new ArrayList<>();
        File dir = new File(ctx.getNoBackupFilesDir(), "delivery-outbox");
        String[] listed = dir.list(new BoxFileFilter());
        if (listed == null) return files;
        HashSet<String> bases = new HashSet<>();
        for (String name : listed) {
            if (name.endsWith(".bak")) name = name.substring(0, name.length() - 4);
            bases.add(name);
        }
        for (String base : bases) files.add(new AtomicFile(new File(dir, base)));
        return files;
    }

    public static boolean deliverPending(Context ctx) {
        synchronized (lock) {
            boolean retry = false;
            // Cleared before listing, so only scheduleFlush calls made during this run trigger a
            // second pass.
            flushAgain = false;
            for (AtomicFile file : listOutboxFiles(ctx)) {
                // An interrupted run stops early and reports true, asking for a retry.
                if (Thread.currentThread().isInterrupted()) return true;
                try {
                    // Read for every file so a logout mid-run stops sending; false is returned
                    // because nothing can be posted without a session.
                    String token = SessionStoragePlugin.currentToken(ctx);
                    if (token == null) return false;
                    JSONObject record;
                    // The class monitor is held only around file access, not the network post, so
                    // enqueueProof and resubmitWithProof are not blocked by a slow server.
                    synchronized (DeliveryOutbox.class) {
                        record = readRecord(file);
                    }
                    // Blocked records and records whose tag is missing or belongs to another token
                    // are left for a later run.
                    if (record.optBoolean("blocked")
                        || !tokenTag(token).equals(record.optString("tokenTag"))) continue;
                    int status = postRecord(ctx, record, token);
                    synchronized (DeliveryOutbox.class) {
                        // Re-read after posting because retagMatching or resubmitWithProof may
                        // have changed the file meanwhile; a file removed in the meantime raises
                        // FileNotFoundException and is skipped.
                        JSONObject current = readRecord(file);
                        // Outcomes: 200 deletes the record, 401 untags it, 408, 425, 429 and any
                        // 5xx ask for a retry, and every other status such as 400 or 412 blocks it
                        // with that status stored as its reason for resubmitWithProof.
                        if (status == 200) {
                            file.delete();
                        } else if (status == 401) {
                            // The tag is cleared only if it is still the one used for this post,
                            // so a record retagged for a new session during the post stays
                            // sendable.
                            if (current.optString("tokenTag")
                                .equals(record.optString("tokenTag"))) {
                                current.remove("tokenTag");
                                writeRecord(file, current);
                            }
                        } else if (status == 408 || status == 429 || status == 425
                            || status >= 500) {
                            // transient failure, try again later
                            retry = true;
                        } else {
                            // permanent failure, kept until resubmitted
                            writeRecord(file, current.put("blocked", true).put("reason", status));
                        }
                    }
                } catch (FileNotFoundException ignored) {
                } catch (Exception e) {
                    // Any other failure, including network, decryption or invalid-origin errors,
                    // is treated as transient and leaves the record unchanged.
                    retry = true;
                }
            }
            // A record queued after the listing above found this run's job still pending and
            // scheduled nothing, so the outbox is listed again.
            return flushAgain ? deliverPending(ctx) || retry : retry;
        }
    }

    public static void downloadAndInstallUpdate(Context ctx, PluginRef ref)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException,
            JSONException {
        // Fails before any network traffic when the app may not request package installs.
        if (!canInstallPackages(ctx)) throw new IOException("Install not authorized");
        HttpURLConnection probe = AppDiagnostics.openUpdateConnection("/api/v1?action=android_update");
        JSONObject manifest;
        try {
            if (probe.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Update unavailable");
            try (InputStream in = probe.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1;) {
                    // The manifest is capped at 40960 bytes, checked before each chunk is
                    // appended.
                    if (out.size() + n > 40960) throw new IOException("Update manifest exceeds limit");
                    out.write(chunk, 0, n);
                }
                manifest = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            probe.disconnect();
        }
        JSONObject release = manifest.optJSONObject("release");
        if (release == null) throw new IOException("No release");
        // Only integral JSON numbers pass; a versionCode given as the string "5" or as 5.0 is
        // rejected.
        Object rawCode = release.get("versionCode");
        if (!(rawCode instanceof Integer) && !(rawCode instanceof Long))
            throw new IOException("Invalid version");
        long version = ((Number) rawCode).longValue();
        String expectedHash = release.optString("sha256");
        // The hash must be exactly 64 lowercase hex characters, because it is compared against
        // lowercase output and also embedded in the download path.
        if (version <= 4L || version > 2100000000L
            || !expectedHash.matches("[a-f0-9]{64}"))
            throw new IOException("Invalid release");
        // The same cache file is overwritten on every attempt.
        File target = new File(ctx.getCacheDir(), "android-update.apk");
        HttpURLConnection connection = AppDiagnostics.openUpdateConnection(
            "/android-releases/de-reparto-" + version + "-" + expectedHash + ".apk");
        long copied = 0;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("APK unavailable");
            // a negative length means the size is not known in advance
            long expectedSize = connection.getContentLength();
            long maxApkBytes = 180L * 1024L * 1024L;
            // Zero is rejected outright, while an unknown length of -1 passes and is bounded only
            // by maxApkBytes during the copy.
            if (expectedSize == 0 || expectedSize > maxApkBytes)
                throw new IOException("Invalid APK size");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long reportedAt = -1;
            reportProgress(ref, "download", 0, expectedSize);
            try (InputStream in = connection.getInputStream();
                    FileOutputStream out = new FileOutputStream(target)) {
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) != -1;) {
                    copied += n;
                    // With a declared length of 1000000, a stream yielding 1000001 bytes fails
                    // here before that chunk is written.
                    if (copied > maxApkBytes || expectedSize > 0 && copied > expectedSize)
                        throw new IOException("APK exceeds limit");
                    digest.update(chunk, 0, n);
                    out.write(chunk, 0, n);
                    // Because reportedAt starts at -1, the first report comes once copied reaches
                    // 524287 bytes, then roughly every 512 KiB after the last report.
                    if (copied - reportedAt >= 512 * 1024L) {
                        reportProgress(ref, "download", copied, expectedSize);
                        reportedAt = copied;
                    }
                }
                // Flushes the file to storage before it is parsed and copied into the install
                // session.
                out.getFD().sync();
            }
            // The file must be non-empty, match the declared length when one was given, and hash
            // to the manifest's value.
            if (copied == 0 || expectedSize > 0 && copied != expectedSize
                || !AppDiagnostics.toHex(digest.digest()).equals(expectedHash))
                throw new IOException("APK integrity failure");
            // Uses copied as the size, so an unknown-length download also ends with written equal
            // to size.
            reportProgress(ref, "download", copied, copied);
        } finally {
            connection.disconnect();
        }
        PackageManager packageManager = ctx.getPackageManager();
        int signatureFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo apk = packageManager.getPackageArchiveInfo(target.getAbsolutePath(), signatureFlags);
        PackageInfo installed = packageManager.getPackageInfo(ctx.getPackageName(), signatureFlags);
        // A null archive yields 0, and the following check then fails on the null test first.
        long archiveVersion = apk == null ? 0
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? apk.getLongVersionCode() : apk.versionCode;
        // The APK must carry this app's package name, exactly the manifest version, and a
        // non-empty signer set equal to the installed app's; the sets ignore signer order.
        if (apk == null || !ctx.getPackageName().equals(apk.packageName)
            || archiveVersion != version
            || signingCertHashes(apk).isEmpty()
            || !signingCertHashes(installed).equals(signingCertHashes(apk)))
            throw new IOException("APK identity does not match");

        reportProgress(ref, "installing", copied, copied);
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        // The session is told the exact verified length, which is also the length written below.
        params.setSize(copied);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PackageSessionCompat.configureForApi31(params);
        }
        int sessionId = installer.createSession(params);
        boolean committed = false;
        // If anything throws before commit succeeds, the finally block abandons the session so it
        // does not linger.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // all session streams must be closed before committing
            try (InputStream in = new FileInputStream(target);
                    OutputStream out = session.openWrite("base.apk", 0, copied)) {
                byte[] chunk = new byte[65536];
                for (int n; (n = in.read(chunk)) != -1;) out.write(chunk, 0, n);
                session.fsync(out);
            }
            Intent callback = new Intent(ctx, ApkUpdateResult.class);
            callback.setAction(ctx.getPackageName() + ".APK_UPDATE");
            // On Android 12 and later a PendingIntent must declare its mutability, and a mutable
            // one lets the installer fill in its status extras.
            int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingFlags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using the session id as request code keeps the pending intents of different sessions
            // apart.
            PendingIntent result = PendingIntent.getBroadcast(ctx, sessionId, callback,
                pendingFlags);
            session.commit(result.getIntentSender());
            committed = true;
        } finally {
            if (!committed) installer.abandonSession(sessionId);
        }
    }

    /**
     * Summarizes this origin and owner's records for display, skipping unreadable files. Status
     * falls back to "delivered", reason is 0 for unblocked records, and a record missing id or
     * label throws.
     */
    public static synchronized JSONArray listEntries(Context ctx, String origin, String owner) throws JSONException {
        JSONArray entries = new JSONArray();
        JSONObject item;
        for (AtomicFile file : listOutboxFiles(ctx)) {
            try {
                item = readRecord(file);
            } catch (Exception e) {
                continue;
            }
            if (!matchesOwner(origin, owner, item)) continue;
            entries.put(new JSONObject()
                .put("id", item.getString("id"))
                .put("label", item.getString("label"))
                .put("status", item.getJSONObject("request").getJSONObject("payload")
                    .optString("status", "delivered"))
                .put("blocked", item.optBoolean("blocked"))
                .put("reason", item.optInt("reason")));
        }
        return entries;
    }

    public static boolean matchesOwner(String origin, String owner, JSONObject item) {
        // A record missing either field reads as an empty string and so never matches a non-empty
        // origin or owner.
        return origin.equals(item.optString("origin")) && owner.equals(item.optString("owner"));
    }

    public static String normalizeOrigin(Context ctx, String value)
            throws URISyntaxException {
        URI uri = new URI(value);
        String host = uri.getHost();
        boolean debuggable = (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean emulator = "127.0.0.1".equals(host) || "10.0.2.2".equals(host);
        if (host == null || uri.getUserInfo() != null
            || uri.getRawQuery() != null || uri.getRawFragment() != null
            || !uri.getPath().isEmpty() && !"/".equals(uri.getPath())
            || (!"https".equals(uri.getScheme())
                && (!debuggable || !emulator || !"http".equals(uri.getScheme())))) {
            throw new IllegalArgumentException("Invalid origin");
        }
        return uri.getScheme() + "://" + uri.getRawAuthority();
    }

    public static boolean canInstallPackages(Context ctx) {
        // Before Android 8.0 there is no per-app install permission to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || ctx.getPackageManager().canRequestPackageInstalls();
    }

    public static JSONObject readRecord(AtomicFile file)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The whole file is decrypted and parsed; a file that no longer exists fails with
        // FileNotFoundException.
        return new JSONObject(new String(SessionStoragePlugin.decrypt(file.readFully()),
            StandardCharsets.UTF_8));
    }

    /**
     * Unblocks one record, adding a new gesture when its reason is 412 or a six-digit PIN inside
     * the proof when it is 422 or 423; other reasons are unblocked unchanged. A PIN reason on a
     * record without a proof object throws JSONException.
     */
    public static synchronized void resubmitWithProof(Context ctx, String origin, String owner, String id,
            String pin, JSObject gesture) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        AtomicFile file = outboxFile(ctx, origin, owner, id);
        JSONObject record = readRecord(file);
        if (!matchesOwner(origin, owner, record)) return;
        int reason = record.optInt("reason");
        if (reason == 412) {
            if (gesture == null) throw new IllegalArgumentException("A new gesture is required");
            record.getJSONObject("request").getJSONObject("payload").put("gesture", gesture);
        }
        if (reason == 422 || reason == 423) {
            if (pin == null || !pin.matches("[0-9]{6}"))
                throw new IllegalArgumentException("Invalid PIN");
            record.getJSONObject("request").getJSONObject("payload").getJSONObject("proof")
                .put("pin", pin);
        }
        // The block must be removed first, because retagMatching skips blocked records and
        // schedules the flush.
        record.remove("blocked");
        record.remove("reason");
        writeRecord(file, record);
        retagMatching(ctx, origin, owner);
    }

    public static synchronized void scheduleFlush(Context ctx) {
        JobScheduler jobs = ctx.getSystemService(JobScheduler.class);
        // Without a scheduler service nothing is scheduled and records wait for the next call.
        if (jobs == null) return;
        // Scheduling the same id again would replace the pending job, so an existing one is left
        // alone. One job id means at most one pending flush. A running job is still pending and
        // has listed its files already, so it is asked to list them again.
        for (android.app.job.JobInfo job : jobs.getAllPendingJobs())
            if (job.getId() == JOB_ID) {
                flushAgain = true;
                return;
            }
        // The job needs any network, survives reboots, and backs off exponentially from 15 seconds
        // when a retry is requested.
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(ctx, DeliveryOutboxJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setBackoffCriteria(15000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .setPersisted(true)
            .build();
        jobs.schedule(job);
    }

    public static HashSet<String> signingCertHashes(PackageInfo info)
            throws NoSuchAlgorithmException {
        // On Android 9 and later the current signers come from signingInfo, otherwise from the
        // legacy signatures field; each certificate becomes a SHA-256 hex string, and no signers
        // yield an empty set.
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && info.signingInfo != null
            ? info.signingInfo.getApkContentsSigners() : info.signatures;
        HashSet<String> hashes = new HashSet<>();
        if (signatures == null) return hashes;
        for (Signature signature : signatures)
            hashes.add(AppDiagnostics.toHex(MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())));
        return hashes;
    }

    public static int postRecord(Context ctx, JSONObject record, String token)
            throws IOException, URISyntaxException, JSONException {
        String action = record.getJSONObject("request").getJSONObject("payload")
            .optString("status", "delivered");
        // Pickup updates go to the base API path and delivery proofs to the delivery_proof action,
        // both on the record's own origin.
        String path = "picked".equals(action) ? "/api/v1" : "/api/v1?action=delivery_proof";
        URL endpoint = new URL(normalizeOrigin(ctx, record.getString("origin")) + path);
        HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
        try {
            connection.setRequestMethod("POST");
            // Redirects are not followed, so the bearer token goes only to the stored origin; a
            // 302 comes back as its status and ends up blocking the record.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            byte[] body = record.getJSONObject("request").toString()
                .getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so it is streamed with a fixed length instead of
            // being buffered by the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) return status;
            // a 200 only counts when the server confirms the requested status
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[512];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    // A response over 8192 bytes is reported as 502, which deliverPending treats
                    // as a retry.
                    if (out.size() + n > 8192) return 502;
                    out.write(chunk, 0, n);
                }
                JSONObject response = new JSONObject(new String(out.toByteArray(),
                    StandardCharsets.UTF_8));
                // For example a "picked" request answered with ok true but status "delivered"
                // returns 502, and a body that is not JSON throws JSONException, which also leads
                // to a retry.
                return response.optBoolean("ok") && action.equals(response.optString("status"))
                    ? HttpURLConnection.HTTP_OK : 502;
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void writeRecord(AtomicFile file, JSONObject record) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The serialized record is encrypted and written through SessionStoragePlugin, which
        // receives the AtomicFile itself.
        SessionStoragePlugin.writeEncrypted(file, record.toString().getBytes(StandardCharsets.UTF_8));
    }
}
