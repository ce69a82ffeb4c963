// Stand-in for the data-transport library's upload work scheduler.
package scheduling;

import transport.Destination;

public interface WorkScheduler {
    void schedule(Destination destination, int attempt, boolean force);
}
