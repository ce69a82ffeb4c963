// Stand-in for AndroidX's ViewCompat.setOnApplyWindowInsetsListener.
package compat;

import android.view.View;

public final class InsetsHelper {
    public static void setOnApplyWindowInsetsListener(View view, InsetsListener listener) {
        view.setOnApplyWindowInsetsListener(listener);
    }
}
