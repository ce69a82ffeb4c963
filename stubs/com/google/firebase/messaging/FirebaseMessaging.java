// Stand-in for Firebase's FirebaseMessaging: the token for this install is made once and kept in the app's preferences.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import proxy.ProxyPreferences;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    // The init executor: one background thread, as token work does disk I/O.
    public final Executor initExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging-Init");
        thread.setDaemon(true);
        return thread;
    });
    // Application context, set when an app is registered (firebase.AppRegistry.register).
    public volatile Context context;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The stand-in's token for this install: generated on first use, then kept. */
    public synchronized String token() {
        SharedPreferences prefs = ProxyPreferences.of(context);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "standin:" + UUID.randomUUID();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
