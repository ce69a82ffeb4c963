// Backend stand-in: in-process replacement (127.0.0.1) for the delivery server and the update server the app calls.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {
    /** One request as received: method, path with query, bearer token (null if none), JSON body (null if none). */
    public static final class Received {
        public final String method, path, token;
        public final JSONObject body;

        Received(String method, String path, String token, JSONObject body) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
        }

        @Override public String toString() {
            return method + " " + path + (token == null ? "" : " [" + token + "]") + (body == null ? "" : " " + body);
        }
    }

    public static final int PAGE = 3;
    private final Set<String> sessions = new HashSet<>();
    private final List<Received> received = new ArrayList<>();
    private final Map<String, String> status = new HashMap<>(), pickedBy = new HashMap<>(), operations = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>(), firstGesture = new HashMap<>();
    private final Set<String> gestureRequired = new HashSet<>();
    private final ArrayDeque<Integer> failures = new ArrayDeque<>();
    private final Map<String, Boolean> sos = new HashMap<>();
    private final List<String[]> events = new ArrayList<>();
    private byte[] apk;
    private long versionCode;
    private String sha256;
    private HttpServer http;
    private HttpsServer https;

    /** Starts the API server on 127.0.0.1 (free port). */
    public synchronized BackendStandIn start() throws IOException {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", ex -> serve(ex, false));
        http.start();
        return this;
    }

    /** Starts the update server on 127.0.0.1:443, with the certificate that -Dstandin.keystore names. */
    private void startUpdates() throws IOException {
        InetAddress local = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            char[] password = "changeit".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException("Update server: " + e, e);
        }
        https.createContext("/", ex -> serve(ex, true));
        https.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        http = null;
        https = null;
    }

    /** "http://127.0.0.1:port" of the API server. */
    public synchronized String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized void addSession(String token) { sessions.add(token); }
    public synchronized void removeSession(String token) { sessions.remove(token); }
    public synchronized void requireGesture(String orderId) { gestureRequired.add(orderId); }
    public synchronized void requirePin(String orderId, String pin) { pins.put(orderId, pin); }
    public synchronized void failNext(int httpStatus) { failures.add(httpStatus); }
    public synchronized void setSos(String token, boolean active) { sos.put(token, active); }
    public synchronized void addEvent(String id, String kind) { events.add(new String[] {id, kind}); }
    public synchronized List<Received> received() { return new ArrayList<>(received); }
    /** Last status the stand-in accepted for the order ("picked", "delivered"), or null. */
    public synchronized String orderStatus(String orderId) { return status.get(orderId); }

    /** Publishes a release on the update server, which starts with the first one. */
    public synchronized void setRelease(byte[] file, long version) throws IOException, java.security.NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) hex.append(String.format("%02x", b));
        if (https == null) startUpdates();
        apk = file.clone();
        versionCode = version;
        sha256 = hex.toString();
    }

    private int activeOrders(String token) {
        int n = 0;
        for (Map.Entry<String, String> e : pickedBy.entrySet())
            if (e.getValue().equals(token) && "picked".equals(status.get(e.getKey()))) n++;
        return n;
    }

    private void serve(HttpExchange ex, boolean update) throws IOException {
        try (ex) {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = new HashMap<>();
            if (query != null) for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
            }
            JSONObject body = null;
            boolean badJson = false;
            if (raw.length > 0) {
                try {
                    body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    badJson = true;
                }
            }
            Object answer;
            synchronized (this) {
                received.add(new Received(ex.getRequestMethod(), path + (query == null ? "" : "?" + query), token, body));
                answer = update ? updates(ex.getRequestMethod(), path, q)
                    : badJson ? 400 : api(ex.getRequestMethod(), path, q, token, body);
            }
            byte[] out;
            int code = 200;
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            } else {
                if (answer instanceof Integer) {
                    code = (Integer) answer;
                    answer = new JSONObject().put("ok", false).put("error", code);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String decode(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Returns an Integer status (error), a JSONObject (200) or byte[] (200, the release file). */
    private Object updates(String method, String path, Map<String, String> q) throws JSONException {
        if (!"GET".equals(method)) return 405;
        if ("/api/v1".equals(path) && "android_update".equals(q.get("action")))
            return sha256 == null ? 404 : new JSONObject().put("release",
                new JSONObject().put("versionCode", versionCode).put("size", apk.length).put("sha256", sha256));
        if (sha256 != null && path.equals("/android-releases/de-reparto-" + versionCode + "-" + sha256 + ".apk"))
            return apk;
        return 404;
    }

    private Object api(String method, String path, Map<String, String> q, String token, JSONObject body) throws JSONException {
        if (!"/api/v1".equals(path)) return 404;
        if (token == null || !sessions.contains(token)) return 401;
        String action = q.get("action");
        if ("GET".equals(method)) return "notification_feed".equals(action) ? feed(q) : 404;
        if (!"POST".equals(method)) return 405;
        if (body == null) return 400;
        JSONObject payload = body.optJSONObject("payload");
        if (payload == null) return 400;
        String kind = body.optString("action");
        if ("delivery_proof".equals(action) || action == null && "order_update".equals(kind))
            return "order_update".equals(kind) ? orderUpdate(token, payload, "delivery_proof".equals(action)) : 400;
        if (action != null) return 404;
        if ("order_location".equals(kind)) {
            if (!payload.has("lat") || !payload.has("lng")) return 400;
            Boolean s = sos.get(token);
            return new JSONObject().put("activeOrders", activeOrders(token)).put("sosActive", s != null && s);
        }
        if ("notification_device".equals(kind)) {
            if (payload.optString("token").isEmpty()) return 400;
            return new JSONObject().put("ok", true);
        }
        return 400;
    }

    private Object orderUpdate(String token, JSONObject p, boolean proofPath) throws JSONException {
        String id = p.optString("id"), st = p.optString("status");
        boolean delivered = "delivered".equals(st);
        String op = p.optString(delivered ? "deliveryOperationId" : "pickupOperationId");
        if (id.isEmpty() || op.isEmpty() || delivered != proofPath || !delivered && !"picked".equals(st)
            || delivered && p.optJSONObject("proof") == null || !p.has("expectedAssignment")) return 400;
        if (!failures.isEmpty()) return failures.poll();
        // A repeated operation (a retry whose answer was lost) gets the same answer again.
        if (st.equals(operations.get(op))) return new JSONObject().put("ok", true).put("status", st).put("id", id);
        if ("delivered".equals(status.get(id)) && !delivered) return 409;
        if (gestureRequired.contains(id)) {
            JSONObject g = p.optJSONObject("gesture");
            String seen = g == null ? "" : g.toString();
            if (!firstGesture.containsKey(id)) firstGesture.put(id, seen);
            if (g == null || seen.equals(firstGesture.get(id))) return 412;
            gestureRequired.remove(id);
        }
        String pin = pins.get(id);
        if (pin != null) {
            JSONObject proof = p.optJSONObject("proof");
            if (proof == null || !proof.has("pin")) return 422;
            if (!pin.equals(proof.optString("pin"))) return 423;
        }
        status.put(id, st);
        operations.put(op, st);
        if (!delivered) pickedBy.put(id, token);
        return new JSONObject().put("ok", true).put("status", st).put("id", id);
    }

    private Object feed(Map<String, String> q) throws JSONException {
        JSONArray page = new JSONArray();
        String cursor;
        boolean more = false;
        if ("1".equals(q.get("baseline"))) {
            cursor = events.isEmpty() ? "0" : events.get(events.size() - 1)[0];
        } else if (q.containsKey("after")) {
            cursor = q.get("after");
            int from = 0;
            for (int i = events.size() - 1; i >= 0; i--) {
                if (events.get(i)[0].equals(cursor)) {
                    from = i + 1;
                    break;
                }
            }
            for (int i = from; i < events.size(); i++) {
                if (page.length() == PAGE) {
                    more = true;
                    break;
                }
                page.put(new JSONObject().put("id", events.get(i)[0]).put("kind", events.get(i)[1]));
                cursor = events.get(i)[0];
            }
        } else {
            return 400;
        }
        return new JSONObject().put("events", page).put("cursor", cursor).put("more", more);
    }
}
