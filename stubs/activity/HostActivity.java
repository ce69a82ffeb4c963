// Stand-in for AndroidX's ComponentActivity/AppCompatActivity: saved-state registry, context listeners, back dispatcher.
package activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import state.SavedStateController;
import state.SavedStates;

public class HostActivity extends Activity {
    public final SavedStateController stateController = new SavedStateController();
    private final ArrayList<ContextListener> contextListeners = new ArrayList<>();
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(this::defaultBack);

    public void addContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (ContextListener listener : contextListeners) listener.onContextAvailable(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((SavedStates) stateController.registry).save(outState);
    }

    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.c();
    }

    private void defaultBack() {
        super.onBackPressed();
    }
}
