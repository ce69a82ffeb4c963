/*
 * Saves page-supplied text to a document the user creates through the system picker. save builds
 * an ACTION_CREATE_DOCUMENT intent, titled with the "name" option, and posts a TaskRunnable to the
 * UI thread. runSave starts the picker with the call saved for the result. handleOnActivityResult
 * takes that call back, rejects on cancel or a missing uri, and hands the uri to a
 * ReportFileRunnable. invokeWriteFile writes the "text" option as UTF-8 and resolves with the uri.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.ReportFileRunnable;
import app.talvirix.outbox.TaskRunnable;

import annotation.PluginName;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a text report where the user picks: the system file picker, then the write off the UI
 * thread.
 */
@PluginName(name = "ReportFiles")
public final class ReportFilesPlugin extends Plugin {
  /**
   * A single thread, so writes queued here run one at a time, in submission order.
   */
  private final ExecutorService writer = Executors.newSingleThreadExecutor();
  /**
   * The file picked last; the write goes there.
   */
  private Uri destination;

  public static void runSave(ReportFilesPlugin plugin, PluginCall call, Intent intent) {
    try {
      // Passing the call saves it for handleOnActivityResult; a RuntimeException such as
      // ActivityNotFoundException, when no app handles the intent, rejects instead.
      plugin.startActivityForResult(call, intent);
    } catch (RuntimeException error) {
      call.reject("No se pudo abrir el selector de archivos.");
    }
  }

  public static void rememberDestination(ReportFilesPlugin plugin, Uri uri, PluginCall call) {
    plugin.destination = uri;
    plugin.writer.execute(new ReportFileRunnable(plugin, call, plugin.destination));
  }

  public static void invokeWriteFile(ReportFilesPlugin plugin, Uri uri, PluginCall call) {
    // Mode "wt" truncates, so a shorter report leaves no tail of older content; a missing "text"
    // option writes an empty file.
    try (OutputStream output = plugin.getContext().getContentResolver().openOutputStream(uri, "wt")) {
      output.write(call.getString("text", "").getBytes(StandardCharsets.UTF_8));
    } catch (Exception error) {
      call.reject("No se pudo guardar el reporte.");
      return;
    }
    // Resolved once the stream is closed: a provider may report a write error at close.
    JSObject result = new JSObject();
    result.put("uri", uri.toString());
    call.resolve(result);
  }

  @PluginMethod
  public void save(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("text/plain")
      .putExtra(Intent.EXTRA_TITLE, call.getString("name", "reporte.txt"));
    getActivity().runOnUiThread(new TaskRunnable(this, call, intent));
  }

  @Override
  public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    PluginCall call = getSavedCall();
    // No saved call means there is no pending save to answer.
    if (call == null) return;
    freeSavedCall();
    Uri uri = data == null ? null : data.getData();
    // A cancelled picker gives RESULT_CANCELED, or no data uri.
    if (resultCode != Activity.RESULT_OK || uri == null) {
      call.reject("Se canceló el guardado del reporte.");
      return;
    }
    new ReportFileRunnable(this, uri, call).run();
  }

  @Override
  public void handleOnDestroy() {
    // shutdown lets queued writes finish but accepts no new ones.
    writer.shutdown();
  }
}
