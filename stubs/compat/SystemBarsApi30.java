// Stand-in for AndroidX's system-bar controller from API 30: the window's WindowInsetsController.
package compat;

import android.view.Window;
import android.view.WindowInsetsController;

import bars.SystemBarsController;

public class SystemBarsApi30 implements SystemBarsController {
    public final Window window;

    public SystemBarsApi30(Window window) {
        this.window = window;
    }

    private void setAppearance(int appearance, boolean on) {
        window.getInsetsController().setSystemBarsAppearance(on ? appearance : 0, appearance);
    }

    @Override
    public void setLightStatusBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light);
    }

    @Override
    public void setLightNavigationBars(boolean light) {
        setAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light);
    }
}
