/*
 * Hosts the Capacitor bridge: onCreate registers the native plugins, records crash and ANR exits
 * once per process, chooses the web content folder and then builds the bridge in initBridge.
 * Lifecycle, intent and result callbacks are forwarded to every plugin handle and to the Cordova
 * web view, and skipped while bridge is null, which holds before initBridge finishes or when the
 * WebView layout cannot be inflated. The activity also owns a startup loading view with a timeout,
 * a delayed inspection posted while a web update is pending, and the system bar appearance, which
 * depends on the splash and on night mode.
 */
package app.talvirix.mvp;

import cordova.ConfigXmlParser;
import cordova.CordovaPreferences;
import cordova.CordovaWebView;
import cordova.PluginManager;

import bars.SystemBarsController;

import compat.InsetsHelper;
import compat.InsetsListener;
import compat.ProcessHistory;
import compat.SystemBarsApi26;
import compat.SystemBarsApi30;
import compat.SystemBarsApi35;
import compat.SystemBarsBase;

import state.SavedStates;
import state.StateProvider;

import app.talvirix.outbox.AppDiagnostics;
import app.talvirix.outbox.DiagnosticCrashHandler;
import app.talvirix.outbox.MainActivityRunnable;
import app.talvirix.outbox.OrderNotices;
import app.talvirix.outbox.PredictiveBackCallback;
import app.talvirix.outbox.StartupLoadingView;
import app.talvirix.outbox.WebUpdateManager;

import logging.Logger;

import server.ServerPath;

import webview.PluginLoader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeRunnable;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.WebViewLocalServer;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import activity.ContextListener;
import activity.HostActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Registra los plugins nativos de la app y aloja el puente de Capacitor.
 */
public class MainActivity extends HostActivity {
    public static final int SPLASH_STATE = 0;

    /**
     * Assigned only at the end of initBridge; every forwarding method returns early while it is
     * null.
     */
    public Bridge bridge;
    /**
     * Covers the content during startup; null once hideSplash has run or if it could not be
     * created.
     */
    public StartupLoadingView splashView;
    public boolean resumeReady;
    public boolean isNightMode;
    public WebUpdateManager appConfig;
    /**
     * Appended to the bridge's plugin list in initBridge, after the classes found by the plugin
     * loader.
     */
    public final ArrayList<Class<?>> extraPluginClasses = new ArrayList<>();
    /**
     * Collects the plugin classes, saved state, server path and activity that initBridge passes to
     * the Bridge constructor.
     */
    public final Bridge.Builder bootState = new Bridge.Builder();
    /**
     * Posted on the splash view with a 20 second delay and removed again by hideSplash.
     */
    public final MainActivityRunnable splashTimeoutRunnable = 
        new MainActivityRunnable(this, 0);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 28 seconds after a resume that finds a pending web version; onPause, onDestroy and
     * reloadBridge remove it, and each new post first removes the previous one.
     */
    public final MainActivityRunnable inspectionRunnable = 
        new MainActivityRunnable(this, 1);

    /**
     * Field initializers have already run, so bootState exists here; its lists start empty for
     * registerPlugin and initBridge to fill, and its activity is this instance.
     */
    public MainActivity() {
        ((SavedStates) stateController.registry).register("androidx:appcompat", new StateProvider(this));
        addContextListener(new ContextListener(this));
        bootState.instanceState = null;
        bootState.plugins = new ArrayList<>();
        bootState.pluginInstances = new ArrayList<>();
        bootState.webViewListeners = new ArrayList<>();
        bootState.activity = this;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Registration must come before initBridge, which hands bootState.plugins to the Bridge
        // constructor; a class added later would not reach the bridge.
        registerPlugin(SessionStoragePlugin.class);
        registerPlugin(DeliveryOutboxPlugin.class);
        registerPlugin(ChatOutboxPlugin.class);
        registerPlugin(StartupScreenPlugin.class);
        registerPlugin(OrderNoticesPlugin.class);
        registerPlugin(DevicePermissionsPlugin.class);
        registerPlugin(OrderTrackingPlugin.class);
        registerPlugin(ShareTextPlugin.class);
        registerPlugin(ReportFilesPlugin.class);
        registerPlugin(BadgeCelebrationPlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(NativeDiagnosticsPlugin.class);
        // The static initialized flag, read and set under the AppDiagnostics class lock, limits
        // the exit scan and handler install to the first activity created in the process.
        synchronized (AppDiagnostics.class) {
            if (!AppDiagnostics.initialized) {
                AppDiagnostics.initialized = true;
                final Context context = getApplicationContext();
                final SharedPreferences diagnostics = context.getSharedPreferences(
                    "diagnostic_events", Context.MODE_PRIVATE
                );
                // The previous inspection time bounds which exits are new. On the first launch it
                // is 0 and the scan is skipped, since nothing marks which exits were already seen.
                final long previousInspection = diagnostics.getLong("last_inspection", 0);
                final long currentInspection = System.currentTimeMillis();
                diagnostics.edit().putLong("last_inspection", currentInspection).apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && previousInspection > 0) {
                    try {
                        final List<ApplicationExitInfo> exits = ProcessHistory.exitReasons(
                            context.getSystemService(ActivityManager.class),
                            context.getPackageName()
                        );
                        for (final ApplicationExitInfo exit : exits) {
                            // Example: with the last inspection at 1000 ms, an exit at 900 was
                            // covered by an earlier launch and is skipped, while one at 1200 is
                            // recorded.
                            if (exit.getTimestamp() < previousInspection) continue;
                            // Only native crashes, Java crashes and ANRs become events; every
                            // other exit reason maps to null and is dropped.
                            final String type = switch (exit.getReason()) {
                                case ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash";
                                case ApplicationExitInfo.REASON_CRASH -> "java_crash";
                                case ApplicationExitInfo.REASON_ANR -> "anr";
                                default -> null;
                            };
                            if (type != null) AppDiagnostics.recordEvent(context, "android", type, exit.getTimestamp());
                        }
                    } catch (final RuntimeException ignored) {
                        // Exit history is optional; startup goes on without it.
                    }
                }
                // DiagnosticCrashHandler is handed the handler that was installed before it.
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new DiagnosticCrashHandler(context, previous));
            }
        }
        // With no downloaded folder the bundled public assets are served; otherwise the folder's
        // absolute path is used.
        this.appConfig = WebUpdateManager.getInstance(this);
        AppDiagnostics.setWebVersion(this.appConfig.buildInfo().optInt("webVersion"));
        final File bootDir = this.appConfig.getCurrentDir();
        this.bootState.serverPath = bootDir == null ? new ServerPath("public", 2) :
            new ServerPath(bootDir.getAbsolutePath(), 1);
        // Masking uiMode leaves only the night bits, so isNightMode is true only for
        // UI_MODE_NIGHT_YES.
        final int currentNightMode = getApplicationContext().getResources()
            .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        this.isNightMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

        // initBridge runs the superclass onCreate, so the content view, splash and bridge exist
        // before the bar appearance and back callback are set.
        initBridge(savedInstanceState);
        // true marks the splash as showing, which keeps light bars off until hideSplash passes
        // false.
        applySystemBarAppearance(true);
        getOnBackPressedDispatcher().addCallback(
            this,
            new PredictiveBackCallback(this)
        );
    }

    @Override
    public final void onPause() {
        OrderNotices.appInForeground = false;
        // The shared weak reference is cleared only while it still points at this activity, so a
        // newer instance that registered itself is left in place.
        if (ApkUpdateResult.activityRef.get() == this) {
            ApkUpdateResult.activityRef.clear();
        }
        // The inspection is cancelled while the activity is in the background; onResume posts it
        // again if a version is still pending.
        mainHandler.removeCallbacks(inspectionRunnable);
        OrderNotices.scheduleFeedJob(this, 0L);
        forwardPause();
    }

    @Override
    public final void onResume() {
        // Plugins and the Cordova view are resumed before the foreground flag and the
        // update-result reference are set.
        forwardResume();
        OrderNotices.appInForeground = true;
        ApkUpdateResult.activityRef = new WeakReference<>(this);
        ApkUpdateResult.launchPendingIntent();
        final WebUpdateManager manager = this.appConfig;
        boolean hasPendingVersion;
        if (manager != null) {
            // pendingVersion is read under the manager's own lock; an empty value means no update
            // is waiting.
            synchronized (manager) {
                hasPendingVersion = !manager.pendingVersion.isEmpty();
            }
            if (hasPendingVersion) {
                mainHandler.removeCallbacks(inspectionRunnable);
                // Removing first keeps a single queued inspection when the activity resumes
                // several times within 28 seconds.
                mainHandler.postDelayed(inspectionRunnable, 28_000L);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // The delayed inspection and the splash are cleared before plugins and Cordova are
        // destroyed in shutdownBridge.
        mainHandler.removeCallbacks(inspectionRunnable);
        hideSplash();
        shutdownBridge();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge b = bridge;
        if (b == null) {
            return;
        }
        Logger.debug("Saving instance state!");

        // State is written only when a plugin call waits for an activity result and its plugin
        // returns a non-null bundle; initBridge reads these four keys back after recreation.
        PluginCall savedCall = b.pluginCallForLastActivityResult;
        if (savedCall == null) {
            return;
        }

        String pluginId = savedCall.pluginId;
        PluginHandle plugin = b.plugins.get(pluginId);
        if (plugin == null) {
            return;
        }

        Bundle pluginSaveState = plugin.instance.saveInstanceState();
        String methodName = savedCall.methodName;
        if (pluginSaveState != null) {
            outState.putString("capacitorLastActivityPluginId", pluginId);
            outState.putString("capacitorLastActivityPluginMethod", methodName);
            outState.putString("capacitorLastPluginCallOptions", savedCall.data.toString());
            outState.putBundle("capacitorLastPluginCallBundle", pluginSaveState);
        } else {
            Logger.warn("Couldn't save last " + pluginId + "'s Plugin " + methodName + " call");
        }
    }

    @Override
    public final void onNewIntent(final Intent intent) {
        forwardNewIntent(intent);
        // setIntent makes getIntent return this newest intent.
        setIntent(intent);
        // An intent with the talvirix.notice extra sends the page an order-notice-open event;
        // initBridge calls this method with the launch intent, so a cold start from a notice
        // dispatches it too.
        if (intent.hasExtra("talvirix.notice") && bridge != null) {
            bridge.webView.evaluateJavascript(
                "window.dispatchEvent(new Event('order-notice-open'))",
                null
            );
        }
    }

    public int startedCount = 0;

    @Override
    public final void onStart() {
        super.onStart();
        // Counted even before the bridge exists; onStop lowers it only after its bridge null check
        // and never below zero.
        startedCount++;

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnStart();
        }

        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            appListener.handleStart();
        }

        Logger.debug("App started");
    }

    @Override
    public final void onStop() {
        super.onStop();

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        startedCount = Math.max(0, startedCount - 1);
        if (startedCount == 0) {
            b.app.getClass();
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnStop();
        }

        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            appListener.handleStop();
        }

        Logger.debug("App stopped");
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        WebView webView = b.webView;
        // Child views are removed before the WebView is destroyed once the window is detached.
        webView.removeAllViews();
        webView.destroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bridge b = bridge;
        if (b == null) {
            return;
        }

        // Request codes owned by a Capacitor plugin go to that plugin, others to the Cordova
        // interface; the superclass sees the result only when neither handled it.
        PluginHandle plugin = b.getPluginWithRequestCode(requestCode);
        boolean acted = false;

        if (plugin == null || plugin.instance == null) {
            Logger.debug(
                "Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode
            );
            acted = b.cordovaInterface.onActivityResult(requestCode, resultCode, data);
        } else {
            // After recreation the plugin has no saved call, so the call restored in initBridge is
            // attached before the result is delivered, then cleared so it is not reused.
            if (plugin.instance.getSavedCall() == null) {
                PluginCall savedCall = b.pluginCallForLastActivityResult;
                if (savedCall != null) {
                    plugin.instance.saveCall(savedCall);
                }
            }
            plugin.instance.handleOnActivityResult(requestCode, resultCode, data);
            b.pluginCallForLastActivityResult = null;
            acted = true;
        }

        if (!acted) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bridge b = bridge;
        if (b == null) {
            return;
        }

        boolean acted = false;

        PluginHandle plugin = b.getPluginWithRequestCode(requestCode);
        if (plugin == null) {
            Logger.debug(
                "Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode
            );
            try {
                // A JSONException from Cordova is logged and leaves acted false, so the superclass
                // gets the result.
                acted = b.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException exception) {
                Logger.debug("Error on Cordova plugin permissions request " + exception.getMessage());
            }
        } else {
            plugin.instance.handleRequestPermissionsResult(requestCode, permissions, grantResults);
            acted = true;
        }

        if (!acted) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        Bridge b = bridge;
        if (b == null) {
            return;
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnRestart();
        }
        Logger.debug("App restarted");
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Plugins receive the new configuration before the page gets the de-reparto-system-theme
        // event.
        propagateConfigurationChanged(newConfig);
        final Bridge b = bridge;
        if (b != null) {
            b.webView.evaluateJavascript(
                "window.dispatchEvent(new Event('de-reparto-system-theme'))",
                null
            );
        }
    }

    public final void reloadBridge() {
        mainHandler.removeCallbacks(inspectionRunnable);
        // Does nothing while the bridge is missing or the activity is destroyed, but the
        // inspection is cancelled in every case.
        if (bridge == null || isDestroyed()) {
            return;
        }
        AppDiagnostics.setWebVersion(this.appConfig.buildInfo().optInt("webVersion"));
        final File updateServer = this.appConfig.getCurrentDir();
        // Mirrors the choice in onCreate: without a downloaded folder the local server is pointed
        // back at the bundled public assets and a BridgeRunnable is posted to the WebView;
        // otherwise the bridge serves the update folder.
        if (updateServer == null) {
            Bridge currentBridge = bridge;
            WebViewLocalServer localServer = currentBridge.localServer;
            localServer.isAsset = true;
            localServer.basePath = "public";
            localServer.hostBasePath();
            BridgeRunnable serverChange = new BridgeRunnable(currentBridge, 1);
            currentBridge.webView.post(serverChange);
        } else {
            this.bridge.setServerBasePath(updateServer.getAbsolutePath());
        }
    }

    public final void propagateConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bridge b = bridge;
        if (b == null) {
            return;
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnConfigurationChanged(newConfig);
        }
    }

    public final void hideSplash() {
        // Clearing the field first makes repeated calls return at once.
        final View splash = splashView; splashView = null;
        // Only the bar appearance depends on isDestroyed; the timeout callback is removed and the
        // view detached in either case.
        if (splash == null) return; if (!isDestroyed())
            applySystemBarAppearance(false); splash.removeCallbacks(splashTimeoutRunnable);
        ViewParent parent = splash.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(splash);
        }
    }

    public final void initBridge(final Bundle savedInstanceState) {
        // The superclass onCreate runs here, after the plugins are registered and the server path
        // is chosen in onCreate.
        super.onCreate(savedInstanceState);

        Bridge.Builder boot = bootState;
        boot.instanceState = savedInstanceState;

        getApplication().setTheme(R.style.AppTheme);
        setTheme(R.style.AppTheme);
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception ex) {
            setContentView(R.layout.no_webview);
            return;
        }

        AssetManager assets = getAssets();

        // Classes found in the assets are added after those registered in onCreate; a loading
        // failure is logged and the registered plugins are still used.
        PluginLoader pluginLoader = new PluginLoader(12, assets);
        try {
            ArrayList<Class<?>> pluginClasses = pluginLoader.load();
            for (Class<?> pc : pluginClasses) {
                boot.plugins.add(pc);
            }
        } catch (PluginLoadException e) {
            Logger.error("Error loading plugins.", e);
        }

        try {
            // The splash is laid over the whole content and the timeout runnable is posted for 20
            // seconds later; any failure is recorded as a boot_errors event and startup continues
            // without a splash.
            splashView = new StartupLoadingView(this); addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            splashView.postDelayed(splashTimeoutRunnable, 20_000L);
        } catch (Exception e) {
            AppDiagnostics.recordEvent(this, "startup", "boot_errors", System.currentTimeMillis());
            Log.w("TalviRix", "Startup animation could not be loaded", e);
        }

        Logger.debug("Starting BridgeActivity");

        for (Class<?> pluginClass : extraPluginClasses) {
            boot.plugins.add(pluginClass);
        }

        ConfigXmlParser cordovaBuilder = new ConfigXmlParser();
        MainActivity activity = (MainActivity) boot.activity;
        cordovaBuilder.parse(activity.getApplicationContext());

        CordovaPreferences cordovaConfig = cordovaBuilder.preferences;
        activity.getIntent().getExtras();
        cordovaConfig.getClass();
        ArrayList initialCordovaPlugins = cordovaBuilder.pluginEntries;

        PluginManager cordovaPluginManager;
        WebView webView;

        // The Cordova interface receives the saved state before the Cordova web view is
        // initialised with it and with the plugins and preferences parsed from config.xml.
        MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);
        Bundle savedState = (Bundle) boot.instanceState;
        if (savedState != null) {
            cordovaInterface.restoreInstanceState(savedState);
        }

        webView = activity.findViewById(R.id.webview);

        Context appContext = activity.getApplicationContext();
        MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(appContext);
        cordovaWebView.init(cordovaInterface, initialCordovaPlugins, cordovaConfig, webView);
        cordovaPluginManager = cordovaWebView.getPluginManager();
        cordovaInterface.onCordovaInit(cordovaPluginManager);

        Bridge newBridge = new Bridge(
            (MainActivity) boot.activity,
            (ServerPath) boot.serverPath,
            webView,
            boot.plugins,
            boot.pluginInstances,
            cordovaInterface,
            cordovaPluginManager,
            cordovaConfig
        );

        if (webView instanceof CapacitorWebView) {
            CapacitorWebView capWebView = (CapacitorWebView) webView;
            capWebView.setBridge(newBridge);

            // disable installs no insets listener, force always does, and auto does only on API 35
            // and above when the theme does not opt out. Example: auto on API 35 with the opt-out
            // attribute unresolved or zero overlays the WebView; below API 35 only force does.
            String edgeToEdgeBehavior = newBridge.config.adjustMarginsForEdgeToEdge;
            if (!edgeToEdgeBehavior.equals("disable")) {
                boolean shouldOverlayWebView = edgeToEdgeBehavior.equals("force");

                if (!shouldOverlayWebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    boolean isAutoEdgeToEdgeOverlay = edgeToEdgeBehavior.equals("auto");
                    if (isAutoEdgeToEdgeOverlay) {
                        TypedValue outValue = new TypedValue();
                        boolean attributeResolved = capWebView.getContext().getTheme().resolveAttribute(
                            android.R.attr.windowOptOutEdgeToEdgeEnforcement,
                            outValue,
                            true
                        ); boolean optedOut = outValue.data != 0;
                        shouldOverlayWebView = !attributeResolved || !optedOut;
                    }
                }

                if (shouldOverlayWebView) {
                    InsetsHelper.setOnApplyWindowInsetsListener(capWebView, new InsetsListener(15));
                }
            }
        }

        newBridge.cordovaWebView = cordovaWebView;
        newBridge.webViewListeners = boot.webViewListeners;

        // Check if there was a plugin waiting for a result in onActivityResult before the state change
        Bundle state = (Bundle) boot.instanceState;
        if (state != null) {
            String lastPluginId = state.getString("capacitorLastActivityPluginId");
            String lastPluginCallOptionsString = state.getString("capacitorLastPluginCallOptions");
            String pluginCallbackMethod = state.getString("capacitorLastActivityPluginMethod");

            if (lastPluginId != null) {
                if (lastPluginCallOptionsString != null) {
                    try {
                        JSObject options = new JSObject(lastPluginCallOptionsString);
                        MessageHandler bridgeCallbacks = newBridge.msgHandler;
                        // The restored call uses callback id -1 and waits in
                        // pluginCallForLastActivityResult until onActivityResult attaches it to
                        // the plugin.
                        newBridge.pluginCallForLastActivityResult = new PluginCall(bridgeCallbacks, lastPluginId, "-1", pluginCallbackMethod, options);
                    } catch (JSONException e) {
                        Logger.error("Unable to restore plugin call, unable to parse persisted JSON object", e);
                    }
                }

                Bundle bundle = state.getBundle("capacitorLastPluginCallBundle");
                PluginHandle plugin = newBridge.plugins.get(lastPluginId);
                // Plugin state is restored only when both the bundle and the plugin handle exist;
                // otherwise a warning is logged.
                if (bundle != null && plugin != null) {
                    plugin.instance.restoreState(bundle);
                } else {
                    Logger.warn("Unable to restore last plugin call");
                }
            }
        }
        // Published only after state is restored, so callbacks arriving earlier skip forwarding.
        bridge = newBridge;

        newBridge.preferences.getBoolean("KeepRunning", true);

        // Sends the launch intent through the same path as later intents, now that bridge is set.
        onNewIntent(getIntent());
    }

    public final void shutdownBridge() {
        super.onDestroy();

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        // Plugins are destroyed before the handler thread stops; quitSafely lets messages already
        // due run before the thread exits.
        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnDestroy();
        }
        b.handlerThread.quitSafely();
        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            appListener.handleDestroy();
        }
        Logger.debug("App destroyed");
    }

    public final void forwardNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnNewIntent(intent);
        }

        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            appListener.onNewIntent(intent);
        }
    }

    public final void forwardPause() {
        super.onPause();

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnPause();
        }

        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            // The Cordova view keeps running when the KeepRunning preference is true, its default,
            // or while a Cordova activity result callback is pending.
            boolean keepRunning = b.preferences.getBoolean("KeepRunning", true) || b.cordovaInterface.getActivityResultCallback() != null;
            appListener.handlePause(keepRunning);
        }
        Logger.debug("App paused");
    }

    public final void forwardResume() {
        super.onResume();

        Bridge b = bridge;
        if (b == null) {
            return;
        }

        b.app.getClass();

        b = bridge;
        for (PluginHandle plugin : b.plugins.values()) {
            plugin.instance.handleOnResume();
        }

        CordovaWebView appListener = b.cordovaWebView;
        if (appListener != null) {
            appListener.handleResume(b.preferences.getBoolean("KeepRunning", true));
        }

        Logger.debug("App resumed");
    }

    /**
     * Only takes effect before initBridge builds the bridge from bootState.plugins.
     */
    public final void registerPlugin(final Class<?> plugin) {
        bootState.plugins.add(plugin);
    }

    /**
     * Sets the appearance of the status and navigation bars.
     *
     * @param systemDecisionChanged true while the startup screen is shown; the light
     * appearance is then turned off.
     */
    public final void applySystemBarAppearance(boolean systemDecisionChanged) {
        final Window window = getWindow();
        getWindow().getDecorView();
        // The controller is chosen by API level: 35 and up, 30 and up, 26 and up, else the base
        // one.
        final SystemBarsController controller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ?
            new SystemBarsApi35(window) :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
            new SystemBarsApi30(window) :
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            new SystemBarsApi26(window) :
            new SystemBarsBase(window);

        // Light bars only once the startup screen is gone and the system is not in night mode.
        final boolean useSystemIcons = !systemDecisionChanged && !isNightMode;
        controller.setLightStatusBars(useSystemIcons);
        controller.setLightNavigationBars(useSystemIcons);
    }
}
