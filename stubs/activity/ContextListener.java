// Stand-in for AppCompat's context-available listener; the platform theme needs no delegate set-up.
package activity;

public final class ContextListener {
    public ContextListener(HostActivity activity) {
    }
}
