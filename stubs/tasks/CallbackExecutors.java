// Stand-in for Play services' TaskExecutors: MAIN_THREAD posts to the main looper.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class CallbackExecutors {
    public static final Executor mainThread = runnable -> new Handler(Looper.getMainLooper()).post(runnable);

    private CallbackExecutors() {}
}
