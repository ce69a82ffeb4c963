/*
 * Wraps the typed extra lookup and the notification vibration attributes.
 */
package compat;

import android.content.Intent;
import android.os.VibrationAttributes;

public final class CompatHelper {
    private CompatHelper() {}

    public static Object getIntentExtra(Intent intent) {
        // This typed overload exists from API 33; it returns null when the extra is absent or not
        // an Intent.
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    public static VibrationAttributes vibrationAttributes() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION);
    }
}
