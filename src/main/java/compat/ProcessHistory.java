package compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

public final class ProcessHistory {
    private ProcessHistory() {}

    // pid 0 and maxNum 0: every recorded exit of the package.
    public static List<ApplicationExitInfo> exitReasons(ActivityManager am, String pkg) {
        return am.getHistoricalProcessExitReasons(pkg, 0, 0);
    }
}
