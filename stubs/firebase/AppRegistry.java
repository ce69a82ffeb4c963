// Stand-in for the push library's app registry: InitProvider registers the default app when the process starts.
package firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

public final class AppRegistry {
    private static final List<String> APPS = new ArrayList<>();

    private AppRegistry() {}

    public static synchronized List<String> apps() {
        return new ArrayList<>(APPS);
    }

    /** Registers an app and gives FirebaseMessaging the application context it keeps its token in. */
    public static synchronized void register(Context context, String name) {
        FirebaseMessaging.getInstance().context = context.getApplicationContext();
        if (!APPS.contains(name)) APPS.add(name);
    }
}
