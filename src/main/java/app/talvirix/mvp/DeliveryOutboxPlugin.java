/*
 * Exposes the delivery proof outbox to the web layer. Every method except flush normalizes the
 * origin and passes it, with the owner, to DeliveryOutbox. Any exception becomes a rejection with
 * a fixed message. flush runs on a per-instance single-thread executor, which is shut down when
 * the plugin is destroyed. flushNow schedules a later flush whenever deliverPending returns true.
 */
package app.talvirix.mvp;

import dispatch.DispatchRunnable;

import app.talvirix.outbox.DeliveryOutbox;

import annotation.PluginName;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@PluginName(name = "DeliveryOutbox")
public final class DeliveryOutboxPlugin extends Plugin {
  /**
   * A single thread runs queued flushes one at a time.
   */
  private final ExecutorService sender = Executors.newSingleThreadExecutor();

  // Entry point used by the shared dispatch runnable.
  public static void runFlush(DeliveryOutboxPlugin plugin, PluginCall call) {
    plugin.flushNow(call);
  }

  @Override
  public void handleOnDestroy() {
    // Interrupts a running flush and drops queued ones.
    sender.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void enqueue(PluginCall call) {
    try {
      String origin = DeliveryOutbox.normalizeOrigin(getContext(), call.getString("origin", ""));
      // Missing values default to label "Pedido" and status "delivered"; proof, assignment and
      // gesture default to null.
      DeliveryOutbox.enqueueProof(getContext(), origin, call.getString("owner", ""),
        call.getString("id", ""), call.getString("label", "Pedido"),
        call.getObject("proof", null), call.getString("assignment", null), call.getString("status", "delivered"),
        call.getObject("gesture", null));
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo guardar el comprobante en el teléfono.");
    }
  }

  @PluginMethod
  public void list(PluginCall call) {
    try {
      String origin = DeliveryOutbox.normalizeOrigin(getContext(), call.getString("origin", ""));
      JSObject result = new JSObject();
      result.put("entries",
        DeliveryOutbox.listEntries(getContext(), origin, call.getString("owner", "")));
      call.resolve(result);
    } catch (Exception error) {
      call.reject("No se pudieron consultar los comprobantes pendientes.");
    }
  }

  @PluginMethod
  public void bind(PluginCall call) {
    try {
      String origin = DeliveryOutbox.normalizeOrigin(getContext(), call.getString("origin", ""));
      DeliveryOutbox.retagMatching(getContext(), origin, call.getString("owner", ""));
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo preparar el envío pendiente.");
    }
  }

  @PluginMethod
  public void retry(PluginCall call) {
    try {
      String origin = DeliveryOutbox.normalizeOrigin(getContext(), call.getString("origin", ""));
      DeliveryOutbox.resubmitWithProof(getContext(), origin, call.getString("owner", ""),
        call.getString("id", ""), call.getString("pin", null),
        call.getObject("gesture", null));
      call.resolve();
    } catch (Exception error) {
      call.reject("No se pudo reintentar el envío.");
    }
  }

  @PluginMethod
  public void flush(PluginCall call) {
    sender.execute(new DispatchRunnable(this, 7, call));
  }

  private void flushNow(PluginCall call) {
    // The call resolves with no data whether or not a follow-up flush is scheduled.
    if (DeliveryOutbox.deliverPending(getContext())) {
      DeliveryOutbox.scheduleFlush(getContext());
    }
    call.resolve();
  }
}
