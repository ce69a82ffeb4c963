// Stand-in for the data-transport library's default backend.
package defaults;

import backends.Backend;

import transport.EventRecord;

public class DefaultBackend implements Backend {
    public EventRecord prepareEvent(EventRecord event) {
        return event;
    }
}
