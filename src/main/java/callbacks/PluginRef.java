package callbacks;

import android.content.Context;

import app.talvirix.outbox.OrderNotices;

import persistence.StoreHandle;

import store.CriticalSection;

import tasks.SuccessListener;

/**
 * kind 2 holds the AppUpdaterPlugin for install progress; kind 3 stores a new push token; kind 12
 * is the event store's clean-up section.
 */
public final class PluginRef implements CriticalSection, SuccessListener {
    public final int kind;
    public final Object target;

    public PluginRef(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object token) {
        if (kind == 3) OrderNotices.updateFirebaseToken((Context) target, (String) token);
    }

    @Override
    public Object execute() {
        return kind == 12 ? ((StoreHandle) target).cleanUp() : null;
    }
}
