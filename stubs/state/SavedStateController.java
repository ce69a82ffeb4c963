// Stand-in for AndroidX's SavedStateRegistryController.
package state;

public final class SavedStateController {
    public final Object registry = new SavedStates();
}
