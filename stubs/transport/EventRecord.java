// Stand-in for the data-transport library's event record.
package transport;

public class EventRecord {
}
