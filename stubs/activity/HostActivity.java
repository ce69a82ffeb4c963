// Stand-in for AndroidX's ComponentActivity/AppCompatActivity: saved-state registry, context listeners, back dispatcher.
package activity;

import android.app.Activity;

import state.SavedStateController;

public class HostActivity extends Activity {
    public final SavedStateController stateController = new SavedStateController();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(this::defaultBack);

    /**
     * The listener is dropped here; AndroidX calls each one once the activity has a context.
     */
    public void addContextListener(ContextListener listener) {
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    private void defaultBack() {
        super.onBackPressed();
    }
}
