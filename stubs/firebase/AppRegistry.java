// Stand-in for FirebaseApp's registry: apps registered with the stand-in (none until the start or a test registers one).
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

    public static synchronized void clear() {
        APPS.clear();
    }
}
