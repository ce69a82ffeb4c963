// Stand-in for AndroidX's FragmentManagerViewModel.
package androidx.fragment.app;

import androidx.lifecycle.ViewModel;

public class FragmentManagerViewModel extends ViewModel {
    /**
     * Ignores the flag; AndroidX stores it.
     */
    public FragmentManagerViewModel(boolean stateAutomaticallySaved) {
    }
}
