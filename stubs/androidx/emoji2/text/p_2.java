// Stand-in for emoji2's font-request metadata loader.
package androidx.emoji2.text;

import java.util.concurrent.Executor;

public class p_2 {
    public final Object d = new Object();
    public Executor f;

    public void a(k_2 callback) {
    }
}
