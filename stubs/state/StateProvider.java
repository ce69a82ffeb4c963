// Stand-in for AppCompat's saved-state provider; the platform theme keeps no delegate state.
package state;

import android.os.Bundle;

import activity.HostActivity;

public final class StateProvider {
    public final HostActivity activity;

    public StateProvider(HostActivity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        return new Bundle();
    }
}
