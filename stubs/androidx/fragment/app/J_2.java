// Stand-in for AndroidX's FragmentManager (back-stack transition state).
package androidx.fragment.app;

public class J_2 {
    public a_2 h;
    public boolean i;

    public boolean z(boolean allowStateLoss) {
        return false;
    }

    public void C() {
    }
}
