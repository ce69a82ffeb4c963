// Stand-in for AppCompat's context-available listener; the platform theme needs no delegate set-up.
package activity;

import android.content.Context;

public final class ContextListener {
    public final HostActivity activity;

    public ContextListener(HostActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
    }
}
