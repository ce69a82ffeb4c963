// Stand-in for AppCompat's saved-state provider; the platform theme keeps no delegate state.
package state;

import activity.HostActivity;

public final class StateProvider {
    public StateProvider(HostActivity activity) {
    }
}
