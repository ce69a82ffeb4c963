// Stand-in for AndroidX's system-bar controller on API 26 to 29: light status and navigation bars by flags.
package compat;

import android.view.View;
import android.view.Window;

public class SystemBarsApi26 extends SystemBarsBase {
    public SystemBarsApi26(Window window) {
        super(window);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
