/*
 * Checks under Robolectric that two stores on one day record a single date, and that the status
 * reports the global heartbeat due only on its first check that day. It also checks that the
 * payload is URL-safe Base64 of gzipped JSON, and that taking the payload leaves the log empty.
 */
package app.components;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import agent.HeartbeatInfo;
import container.DependencyContainer;
import core.AppInstance;
import injection.ExecutorQualifier;
import providers.HeartbeatProvider;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {
    @Test
    public void recordsOncePerDayAndDrainsPayload() throws Exception {
        // The one agent string every heartbeat is recorded under.
        HeartbeatInfo info = () -> "app/1.0";
        // The container answers AppInstance with a fixed instance and any other class with the
        // application; its executor runs tasks inline, so every step finishes before the next
        // line.
        DependencyContainer container = new DependencyContainer() {
            public Object get(Class type) {
                return type == AppInstance.class ? new AppInstance("key") : RuntimeEnvironment.getApplication();
            }
            public Set getAll(Class type) { return Collections.singleton(new ProfileInstallerCallback()); }
            public HeartbeatProvider getProvider(Class type) { return () -> info; }
            public Object getQualified(ExecutorQualifier qualifier) { return (Executor) Runnable::run; }
        };
        HeartbeatController controller = (HeartbeatController) new ComponentFactory(new ExecutorQualifier(), 0).create(container);
        controller.storeHeartbeat();
        // Same UTC day, so no second date is added.
        controller.storeHeartbeat();
        // The first check of the day finds the global heartbeat due; the second sees it already
        // taken.
        assertEquals(3, controller.getStatus());
        assertEquals(1, controller.getStatus());

        // The payload is undone in reverse: URL-safe Base64, then gzip, then UTF-8 JSON.
        byte[] zipped = Base64.decode((String) controller.getHeartbeatsPayload().get(), Base64.URL_SAFE);
        JSONObject payload = new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(zipped)).readAllBytes(), "UTF-8"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2", payload.getString("version"));
        // Both stores went under one agent, so there is one entry.
        assertEquals(1, payload.getJSONArray("heartbeats").length());
        JSONObject entry = payload.getJSONArray("heartbeats").getJSONObject(0);
        assertEquals("app/1.0", entry.getString("agent"));
        // A single date, today's UTC day, formatted the way HeartbeatLog stores it.
        assertEquals("[\"" + day.format(new Date()) + "\"]", entry.getJSONArray("dates").toString());
        // Taking the payload empties the log.
        assertEquals(0, ((HeartbeatLog) controller.storage.get()).getEntries().size());
    }
}
