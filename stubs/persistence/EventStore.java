// Stand-in for the data-transport library's event store, which guards its critical sections.
package persistence;

import store.CriticalGuard;
import store.CriticalSection;

public class EventStore implements CriticalGuard {
    @Override
    public synchronized Object runCritical(CriticalSection section) {
        return section.execute();
    }
}
