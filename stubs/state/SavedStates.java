// Stand-in for AndroidX's SavedStateRegistry: each provider's state is saved under its key.
package state;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStates {
    private final LinkedHashMap<String, StateProvider> providers = new LinkedHashMap<>();

    public void register(String key, StateProvider provider) {
        providers.put(key, provider);
    }

    public void save(Bundle outState) {
        for (Map.Entry<String, StateProvider> entry : providers.entrySet()) {
            outState.putBundle(entry.getKey(), entry.getValue().saveState());
        }
    }
}
