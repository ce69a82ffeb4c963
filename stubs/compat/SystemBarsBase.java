// Stand-in for AndroidX's system-bar controller below API 26: only the status bar has light icons.
package compat;

import android.view.View;
import android.view.Window;

import bars.SystemBarsController;

public class SystemBarsBase implements SystemBarsController {
    public final Window window;

    public SystemBarsBase(Window window) {
        this.window = window;
    }

    public final void setFlag(int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        // AndroidX also clears FLAG_TRANSLUCENT_STATUS for light bars; here only the flag changes.
        setFlag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
    }
}
