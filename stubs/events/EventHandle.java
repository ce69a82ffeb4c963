// Stand-in for the data-transport library's event completion handle.
package events;

public class EventHandle {
}
