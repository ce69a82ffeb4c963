// Stand-in for emoji2's loader callback that shuts its executor down when loading ends.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import support.CallbackProxy;

public class k_2 extends CallbackProxy {
    public final CallbackProxy callback;
    public final ThreadPoolExecutor executor;

    public k_2(CallbackProxy callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public void onFailed(Throwable error) {
        try {
            callback.onFailed(error);
        } finally {
            executor.shutdown();
        }
    }
}
