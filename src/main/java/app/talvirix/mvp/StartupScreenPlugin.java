package app.talvirix.mvp;

import app.talvirix.outbox.MainActivityRunnable;

import annotation.PluginName;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@PluginName(name = "StartupScreen")
public final class StartupScreenPlugin extends Plugin {
  /**
   * The splash leaves once the WebView has drawn its first frame; see MainActivityRunnable kind 2.
   */
  @PluginMethod
  public void hide(PluginCall call) {
    MainActivity main = (MainActivity) getActivity();
    main.runOnUiThread(new MainActivityRunnable(main, 2));
    call.resolve();
  }
}
