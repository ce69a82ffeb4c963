// Stand-in for AndroidX's FragmentManager (back-stack transition state).
package androidx.fragment.app;

public class FragmentManager {
    public BackStackRecord transitioningOp;
    public boolean handlingTransitioningOp;

    public boolean execPendingActions(boolean allowStateLoss) {
        return false;
    }

    public void forcePostponedTransactions() {
    }
}
