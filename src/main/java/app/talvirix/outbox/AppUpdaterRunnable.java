/*
 * Carries one AppUpdaterPlugin operation to whichever thread runs it, together with its
 * PluginCall. kind selects the static entry point: 0 checks for a web update, 1 installs the APK,
 * 2 reports a startup error and 3 opens install settings. Any other value runs runReady.
 */
package app.talvirix.outbox;

import app.talvirix.mvp.AppUpdaterPlugin;

import com.getcapacitor.PluginCall;

public final class AppUpdaterRunnable implements Runnable {
    public final int kind;
    public final AppUpdaterPlugin plugin;
    public final PluginCall call;

    /**
     * Unlike the field order, kind is the last constructor argument.
     */
    public AppUpdaterRunnable(AppUpdaterPlugin appUpdaterPlugin, PluginCall call, int i) {
        this.kind = i;
        this.plugin = appUpdaterPlugin;
        this.call = call;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AppUpdaterPlugin.runCheckWeb(this.plugin, this.call);
                return;
            case 1:
                AppUpdaterPlugin.runInstallApk(this.plugin, this.call);
                return;
            case 2:
                AppUpdaterPlugin.runStartupError(this.plugin, this.call);
                return;
            case 3:
                AppUpdaterPlugin.runOpenInstallSettings(this.plugin, this.call);
                return;
            default:
                AppUpdaterPlugin.runReady(this.plugin, this.call);
                return;
        }
    }
}
