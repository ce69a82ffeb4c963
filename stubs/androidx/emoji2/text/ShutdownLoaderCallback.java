// Stand-in for emoji2's loader callback that shuts its executor down when loading ends.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import support.CallbackProxy;

public class ShutdownLoaderCallback {
    public ShutdownLoaderCallback(CallbackProxy callback, ThreadPoolExecutor executor) {
    }
}
