// Stand-in for AndroidX's BackStackRecord.
package androidx.fragment.app;

import java.util.ArrayList;

public class BackStackRecord {
    public boolean committed;
    public ArrayList<Runnable> commitRunnables;

    /**
     * Commits nothing, unlike AndroidX; returns -1.
     */
    public int commitInternal(boolean allowStateLoss, boolean now) {
        return -1;
    }
}
