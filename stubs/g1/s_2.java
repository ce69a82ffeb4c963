// Stand-in for Firebase's RemoteMessage: the push intent's extras, and the data map the app fills lazily.
package g1;

import android.os.Bundle;

import java.util.Map;

public final class s_2 {
    public final Bundle a;
    public Map<String, String> b;

    public s_2(Bundle extras) {
        this.a = extras;
    }
}
