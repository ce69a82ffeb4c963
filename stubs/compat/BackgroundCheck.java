// Stand-in for AndroidX's UserManagerCompat.
package compat;

import android.content.Context;
import android.os.UserManager;

public final class BackgroundCheck {
    private BackgroundCheck() {}

    /**
     * Unlike AndroidX, there is no fallback to true below API 24.
     */
    public static boolean isUserUnlocked(Context context) {
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }
}
