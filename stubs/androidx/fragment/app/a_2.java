// Stand-in for AndroidX's BackStackRecord.
package androidx.fragment.app;

import java.util.ArrayList;

public class a_2 {
    public boolean r;
    public ArrayList<Runnable> p;

    public int d(boolean allowStateLoss, boolean now) {
        return -1;
    }
}
