// Stand-in for Firebase's lazy heartbeat storage, holding the app's HeartbeatLog.
package core;

import android.content.Context;

import app.components.HeartbeatLog;

public class HeartbeatStorage {
    private final Context context;
    private final String persistenceKey;
    private HeartbeatLog log;

    public HeartbeatStorage(Context context, String persistenceKey) {
        this.context = context;
        this.persistenceKey = persistenceKey;
    }

    public synchronized Object get() {
        if (log == null) {
            log = new HeartbeatLog(context, persistenceKey);
        }
        return log;
    }
}
