/*
 * Back handling in two modes, fixed by the constructor. Mode 0 wraps a MainActivity, enabled from
 * the start, and lets the web page veto a back press before the native back runs. Mode 1 wraps a
 * FragmentManager, disabled from the start, and rolls back an in-progress back-stack transition
 * when a predictive back gesture is cancelled.
 */
package app.talvirix.outbox;

import android.util.Log;

import functions.Action;
import androidx.fragment.app.FragmentManager;

import app.talvirix.mvp.MainActivity;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PredictiveBackCallback {

    /**
     * Optional hook that ActivityValueCallback invokes after each change of enabled; it may be
     * null.
     */
    public Action backCallback;
    public boolean enabled;
    public Object owner;
    public final CopyOnWriteArrayList listeners;
    public int mode;

    /**
     * Only mode 1 reacts to a cancelled gesture; mode 0 ignores it.
     */
    public void handleBackCancelled() {
        switch (this.mode) {
            case 1:
                boolean loggable = Log.isLoggable("FragmentManager", Log.DEBUG);
                FragmentManager fragmentManager = (FragmentManager) this.owner;
                if (loggable) {
                    Log.d("FragmentManager", "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }
                if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition " + fragmentManager.transitioningOp);
                }
                androidx.fragment.app.BackStackRecord transition = fragmentManager.transitioningOp;
                // With no transition in progress there is nothing to roll back.
                if (transition != null) {
                    // The transition is marked uncommitted and given a task to run on commit. It
                    // is then committed again and executed immediately, including postponed
                    // transactions, while handlingTransitioningOp is true. Clearing
                    // transitioningOp afterwards makes a second cancel a no-op.
                    transition.committed = false;
                    androidx.activity.BackStackTask task = new androidx.activity.BackStackTask(4, fragmentManager);
                    // commitRunnables is created lazily on the first task added.
                    if (transition.commitRunnables == null) {
                        transition.commitRunnables = new ArrayList<>();
                    }
                    transition.commitRunnables.add(task);
                    fragmentManager.transitioningOp.commitInternal(false, true);
                    fragmentManager.handlingTransitioningOp = true;
                    fragmentManager.execPendingActions(true);
                    fragmentManager.forcePostponedTransactions();
                    fragmentManager.handlingTransitioningOp = false;
                    fragmentManager.transitioningOp = null;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The start of a back gesture triggers nothing.
     */
    public final void handleBackStarted() {
    }

    /**
     * Mode 0 asks the page first: it gets a cancelable 'de-reparto-back' event, and the native
     * back runs in ActivityValueCallback unless the page cancelled it. Without a bridge the
     * native back runs at once.
     */
    public void handleOnBackPressed() {
        ActivityValueCallback answer = new ActivityValueCallback(0, this);
        Bridge bridge = mode == 0 ? ((MainActivity) owner).bridge : null;
        if (bridge == null) {
            answer.onReceiveValue(null);
            return;
        }
        // The script returns e.defaultPrevented, which the WebView hands to answer as the string
        // "true" or "false".
        bridge.webView.evaluateJavascript(
            "(function(){var e=new Event('de-reparto-back',{cancelable:true});"
                + "window.dispatchEvent(e);return e.defaultPrevented;})()",
            answer
        );
    }

    /**
     * Mode 0: enabled starts true and owner is the activity whose bridge receives the back event.
     */
    public PredictiveBackCallback(MainActivity mainActivity) {
        this(true);
        this.mode = 0;
        this.owner = mainActivity;
    }

    public PredictiveBackCallback(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Mode 1: enabled starts false and owner is the FragmentManager that handleBackCancelled works
     * on.
     */
    public PredictiveBackCallback(FragmentManager fragmentManager) {
        this(false);
        this.mode = 1;
        this.owner = fragmentManager;
    }
}
