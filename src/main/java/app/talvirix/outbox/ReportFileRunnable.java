/*
 * Carries a plugin, a Uri and a call so that one of two ReportFilesPlugin static helpers can run
 * later. The constructor's argument order picks the helper: (plugin, call, uri) sets kind 0, which
 * writes the file, and (plugin, uri, call) sets kind 1, which remembers the destination.
 */
package app.talvirix.outbox;

import android.net.Uri;

import app.talvirix.mvp.ReportFilesPlugin;

import com.getcapacitor.PluginCall;

public final class ReportFileRunnable implements Runnable {
    public final ReportFilesPlugin plugin;
    public final Uri uri;
    public final PluginCall call;
    public final int kind;

    public ReportFileRunnable(ReportFilesPlugin plugin, Uri uri, PluginCall call) {
        kind = 1;
        this.plugin = plugin;
        this.uri = uri;
        this.call = call;
    }

    public ReportFileRunnable(ReportFilesPlugin plugin, PluginCall call, Uri uri) {
        kind = 0;
        this.plugin = plugin;
        this.call = call;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                Uri destination = this.uri;
                ReportFilesPlugin.invokeWriteFile(this.plugin, destination, this.call);
                return;
            }
            // Any kind other than 0 lands here, and only the (plugin, uri, call) constructor
            // produces one, with kind 1.
            default:
                PluginCall value = this.call;
                ReportFilesPlugin.rememberDestination(this.plugin, this.uri, value);
        }
    }
}
