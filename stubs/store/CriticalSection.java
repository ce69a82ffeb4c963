// Stand-in for the data-transport library's critical section, run under the store's guard.
package store;

public interface CriticalSection {
    Object execute();
}
