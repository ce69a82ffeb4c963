// Stand-in for the emoji2 config factory and the WebView support-library glue lookup.
package compat;

import android.content.Context;

import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

public final class Tasks {
    private Tasks() {}

    /** No downloadable emoji font provider is known to the stand-in. */
    public static FontRequestEmojiCompatConfig createFontProviderConfig(Context context) {
        return null;
    }

    public static InvocationHandler loadProviderFactoryHandler()
            throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> glue = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                Tasks.class.getClassLoader());
        return (InvocationHandler) glue.getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }
}
