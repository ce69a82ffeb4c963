// Stand-in for AndroidX's FragmentManagerViewModel.
package androidx.fragment.app;

public class L_2 extends androidx.lifecycle.L_2 {
    public L_2(boolean stateAutomaticallySaved) {
    }
}
