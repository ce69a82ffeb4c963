// Stand-in for the data-transport library's section that persists a scheduled event.
package scheduling;

import store.CriticalSection;

public class PersistEventSection implements CriticalSection {
    public PersistEventSection(Object scheduler, Object destination, Object event, int kind) {
    }

    @Override
    public Object execute() {
        return null;
    }
}
