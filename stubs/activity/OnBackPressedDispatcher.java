// Stand-in for AndroidX's OnBackPressedDispatcher: the newest enabled callback handles back, else the default back.
package activity;

import app.talvirix.outbox.PredictiveBackCallback;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    private final ArrayList<PredictiveBackCallback> callbacks = new ArrayList<>();
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * The owner is ignored here; AndroidX binds the callback to the owner's lifecycle.
     */
    public void addCallback(Object owner, PredictiveBackCallback callback) {
        callbacks.add(callback);
    }

    public void onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleOnBackPressed();
                return;
            }
        }
        fallback.run();
    }
}
