package callbacks;

import persistence.StoreHandle;

import store.CriticalSection;

/** kind 2 holds the AppUpdaterPlugin for install progress; kind 12 is the event store's clean-up section. */
public final class PluginRef implements CriticalSection {
    public final int kind;
    public final Object target;

    public PluginRef(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object execute() {
        switch (kind) {
            case 3:
                // kind 3: push-token success listener, added with the Firebase stand-ins
                return null;
            case 12:
                return ((StoreHandle) target).cleanUp();
            default:
                return null;
        }
    }
}
