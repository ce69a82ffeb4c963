// Stand-in for Firebase Messaging's merged task runnable: kind 17 fetches the install's push token.
package messaging;

import com.google.firebase.messaging.FirebaseMessaging;

import tasks.CompletionSource;

public final class MessagingTask implements Runnable {
    public final FirebaseMessaging messaging;
    public final int kind;
    public final CompletionSource source;

    public MessagingTask(FirebaseMessaging messaging, int kind, CompletionSource source) {
        this.messaging = messaging;
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void run() {
        source.complete(kind == 17 ? messaging.token() : null);
    }
}
