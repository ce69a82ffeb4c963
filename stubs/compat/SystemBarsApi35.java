// Stand-in for AndroidX's system-bar controller from API 35; bars are set as from API 30.
package compat;

import android.view.Window;

public class SystemBarsApi35 extends SystemBarsApi30 {
    public SystemBarsApi35(Window window) {
        super(window);
    }
}
