/*
 * Carries a plugin, text and a call so that one of two ShareTextPlugin static helpers can run
 * later. The constructor's argument order picks the helper: (plugin, text, call) sets kind 0,
 * which shares the text, and (plugin, call, text) sets kind 1, which copies it.
 */
package app.talvirix.outbox;

import app.talvirix.mvp.ShareTextPlugin;

import com.getcapacitor.PluginCall;

public final class ShareTextRunnable implements Runnable {
    public final ShareTextPlugin plugin;
    public final String plainText;
    public final PluginCall pluginCall;
    public final int kind;

    public ShareTextRunnable(ShareTextPlugin plugin, String plainText, PluginCall pluginCall) {
        kind = 0;
        this.plugin = plugin;
        this.plainText = plainText;
        this.pluginCall = pluginCall;
    }

    public ShareTextRunnable(ShareTextPlugin plugin, PluginCall pluginCall, String plainText) {
        kind = 1;
        this.plugin = plugin;
        this.pluginCall = pluginCall;
        this.plainText = plainText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String value = this.plainText;
                PluginCall call = this.pluginCall;
                ShareTextPlugin.invokeShare(this.plugin, call, value);
                return;
            }
            // Any kind other than 0 lands here, and only the (plugin, call, text) constructor
            // produces one, with kind 1.
            default:
                String output = this.plainText;
                ShareTextPlugin.invokeCopy(this.plugin, this.pluginCall, output);
        }
    }
}
