/*
 * Tests the delivery proof outbox against the fake backend. Enqueue stores one proof per order id,
 * list shows it, and the scheduled job (run with host.runJobs) or an explicit flush sends it and
 * drops it on success. Backend answers decide what happens next. After an unauthorized answer the
 * entry does not deliver until bind; gesture or PIN demands mark entries blocked until retry
 * supplies them; a 429 keeps the entry unblocked with a job pending. The last test uses the
 * DeliveryOutbox class lock to slip a page enqueue into a running job.
 */
package app.talvirix.mvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import app.talvirix.outbox.DeliveryOutbox;

import com.getcapacitor.JSObject;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class DeliveryOutboxTest extends RunningApp {
  @Before
  public void start() throws Exception {
    // Session t1 must exist at the backend for sends to be accepted.
    host.signIn("t1");
  }

  private boolean call(String method, String origin, String owner, String extra) throws Exception {
    return host.call("DeliveryOutbox", method, "{\"origin\":\"" + origin + "\",\"owner\":\"" + owner + "\"" + extra
      + "}").getBoolean("success");
  }

  private boolean call(String method, String extra) throws Exception {
    return call(method, host.backend.origin(), "u1", extra);
  }

  /**
   * Every enqueue carries a minimal proof, and extra adds label, status or gesture fields.
   */
  private boolean enqueue(String id, String extra) throws Exception {
    return call("enqueue", ",\"id\":\"" + id + "\",\"proof\":{\"photo\":\"p\"}" + extra);
  }

  private JSONArray list() throws Exception {
    return host.call("DeliveryOutbox", "list", "{\"origin\":\"" + host.backend.origin() + "\",\"owner\":\"u1\"}")
      .getJSONObject("data").getJSONArray("entries");
  }

  /**
   * Any pending job counts, which is how a scheduled retry is detected.
   */
  private boolean jobPending() {
    return !host.app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty();
  }

  @Test
  public void enqueuedProofIsListedThenSentByTheJob() throws Exception {
    assertTrue(enqueue("o1", ",\"label\":\"Pedido 1\""));
    JSONObject entry = list().getJSONObject(0);
    assertEquals("Pedido 1", entry.getString("label"));
    assertFalse(entry.getBoolean("blocked"));
    host.runJobs();
    assertEquals("delivered", host.backend.orderStatus("o1"));
    assertEquals(0, list().length());
  }

  @Test
  public void flushSendsAPickupWithItsGesture() throws Exception {
    assertTrue(enqueue("o1", ",\"status\":\"picked\",\"gesture\":{\"g\":1}"));
    assertTrue(call("flush", ""));
    assertEquals("picked", host.backend.orderStatus("o1"));
    assertEquals(0, list().length());
  }

  @Test
  public void rejectsInvalidOriginOwnerIdOrProof() throws Exception {
    // Rejected in turn: a foreign origin, an empty owner, an id with a space, a missing proof, and
    // a pickup status without a gesture.
    assertFalse(call("enqueue", "http://example.com", "u1", ",\"id\":\"o1\",\"proof\":{}"));
    assertFalse(call("enqueue", host.backend.origin(), "", ",\"id\":\"o1\",\"proof\":{}"));
    assertFalse(enqueue("o 1", ""));
    assertFalse(call("enqueue", ",\"id\":\"o1\""));
    assertFalse(enqueue("o1", ",\"status\":\"picked\""));
    assertEquals(0, list().length());
  }

  @Test
  public void repeatedEnqueueKeepsTheFirstRecord() throws Exception {
    enqueue("o1", ",\"label\":\"first\"");
    // The second enqueue for the same id reports success but leaves the first record and its
    // label.
    assertTrue(enqueue("o1", ",\"label\":\"second\""));
    assertEquals(1, list().length());
    assertEquals("first", list().getJSONObject(0).getString("label"));
  }

  @Test
  public void unauthorizedClearsTheTagAndBindRetags() throws Exception {
    enqueue("o1", "");
    // With the session gone, the job's send is refused. Restoring the session and flushing still
    // leaves the order without a status, and only after bind does the next job deliver.
    host.backend.removeSession("t1");
    host.runJobs();
    host.backend.addSession("t1");
    call("flush", "");
    assertNull(host.backend.orderStatus("o1"));
    assertTrue(call("bind", ""));
    host.runJobs();
    assertEquals("delivered", host.backend.orderStatus("o1"));
  }

  @Test
  public void permanentStatusBlocksAndRetryUnblocks() throws Exception {
    // o1 is set up to need a gesture and o2 a PIN, so the first job run leaves both entries
    // blocked.
    host.backend.requireGesture("o1");
    host.backend.requirePin("o2", "123456");
    enqueue("o1", ",\"gesture\":{\"g\":1}");
    enqueue("o2", "");
    host.runJobs();
    assertEquals(2, list().length());
    for (int i = 0; i < 2; i++) assertTrue(list().getJSONObject(i).getBoolean("blocked"));
    // Flushing sends nothing for blocked entries: the backend count stays at the two requests from
    // the job run.
    call("flush", "");
    assertEquals(2, host.backend.received().size());
    // Retry is refused without the gesture or with a five-digit PIN. With the right values it
    // succeeds, and the next job delivers both.
    assertFalse(call("retry", ",\"id\":\"o1\""));
    assertFalse(call("retry", ",\"id\":\"o2\",\"pin\":\"12345\""));
    assertTrue(call("retry", ",\"id\":\"o1\",\"gesture\":{\"g\":2}"));
    assertTrue(call("retry", ",\"id\":\"o2\",\"pin\":\"123456\""));
    host.runJobs();
    assertEquals("delivered", host.backend.orderStatus("o1"));
    assertEquals("delivered", host.backend.orderStatus("o2"));
  }

  @Test
  public void transientStatusesRetry() throws Exception {
    enqueue("o1", "");
    // A single 429 answer counts as transient, so the entry stays unblocked and a job remains
    // pending.
    host.backend.failNext(429);
    host.runJobs();
    assertFalse(list().getJSONObject(0).getBoolean("blocked"));
    assertTrue(jobPending());
    host.runJobs();
    assertEquals("delivered", host.backend.orderStatus("o1"));
  }

  @Test
  public void proofQueuedWhileTheJobRunsIsSentByThatRun() throws Exception {
    enqueue("o1", "");
    // The latch makes the job start only after the page thread holds the class lock.
    CountDownLatch held = new CountDownLatch(1);
    Thread page = new Thread(() -> {
      // Holds the outbox until the running job has listed its files and waits to read o1.
      synchronized (DeliveryOutbox.class) {
        held.countDown();
        while (!Thread.getAllStackTraces().keySet().stream().anyMatch(
          thread -> "delivery-outbox".equals(thread.getName()) && thread.getState() == Thread.State.BLOCKED)) {
          AppHost.sleep(1);
        }
        try {
          // Runs while the job thread waits on the lock, mid-run. The final assertion shows that
          // the same run sends o2 once the lock is released.
          DeliveryOutbox.enqueueProof(host.app, host.backend.origin(), "u1", "o2", "Pedido 2", new JSObject(), null,
            "delivered", null);
        } catch (Exception error) {
          // Wraps the checked failure so that it ends the page thread.
          throw new IllegalStateException(error);
        }
      }
    });
    page.start();
    held.await();
    host.runJobs();
    // Joined before asserting so that the page thread's enqueue has finished.
    page.join();
    assertEquals("delivered", host.backend.orderStatus("o2"));
  }
}
