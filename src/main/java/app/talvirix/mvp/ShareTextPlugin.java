/*
 * Lets the page share text through the system chooser or copy it to the clipboard. Each plugin
 * method reads the "text" option, empty when missing, and posts a ShareTextRunnable to the UI
 * thread. The static invoke methods do the work and settle the call.
 */
package app.talvirix.mvp;

import app.talvirix.outbox.ShareTextRunnable;

import annotation.PluginName;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@PluginName(name = "ShareText")
public final class ShareTextPlugin extends Plugin {
  // Entry points used by ShareTextRunnable on the UI thread.
  public static void invokeShare(ShareTextPlugin plugin, PluginCall call, String text) {
    try {
      Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
      // A null title gives the chooser's default heading.
      plugin.getActivity().startActivity(Intent.createChooser(send, null));
      // Resolves once the chooser opens, not when the user picks a target.
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("No se pudo compartir el texto.");
    }
  }

  public static void invokeCopy(ShareTextPlugin plugin, PluginCall call, String text) {
    try {
      ClipboardManager clipboard = plugin.getContext().getSystemService(ClipboardManager.class);
      // The label describes the clip; the copied content is text alone.
      clipboard.setPrimaryClip(ClipData.newPlainText("De Reparto", text));
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("No se pudo copiar el texto.");
    }
  }

  @PluginMethod
  public void share(PluginCall call) {
    getActivity().runOnUiThread(new ShareTextRunnable(this, call.getString("text", ""), call));
  }

  @PluginMethod
  public void copy(PluginCall call) {
    getActivity().runOnUiThread(new ShareTextRunnable(this, call, call.getString("text", "")));
  }
}
