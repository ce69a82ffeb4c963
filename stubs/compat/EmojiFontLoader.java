// Stand-in for emoji2's default font loader (holds the context it loads for).
package compat;

import android.content.Context;

public class EmojiFontLoader {
    public final Context context;

    public EmojiFontLoader(Context context) {
        this.context = context.getApplicationContext();
    }
}
