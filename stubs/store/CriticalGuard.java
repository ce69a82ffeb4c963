// Stand-in for the data-transport library's synchronization guard.
package store;

public interface CriticalGuard {
    Object runCritical(CriticalSection section);
}
