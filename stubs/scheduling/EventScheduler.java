// Stand-in for the data-transport library's default event scheduler.
package scheduling;

import backends.Backend;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import store.CriticalGuard;

public class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("TransportRuntime");
    public final Map<String, Backend> backendRegistry = new HashMap<>();
    public CriticalGuard guard;
}
