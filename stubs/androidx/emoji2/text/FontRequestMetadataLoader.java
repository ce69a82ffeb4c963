// Stand-in for emoji2's font-request metadata loader.
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public class FontRequestMetadataLoader {
    public final Object lock = new Object();
    public Executor executor;

    public void load(ShutdownLoaderCallback callback) {
    }
}
