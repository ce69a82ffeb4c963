// Stand-in for a library intent handler run off the main thread.
package intents;

import android.content.Intent;

public interface IntentHandler {
    void handleIntent(Intent intent);
}
