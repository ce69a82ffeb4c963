// Stand-in for AndroidX's SavedStateRegistry.
package state;

public final class SavedStates {
    public void register(String key, StateProvider provider) {
    }
}
