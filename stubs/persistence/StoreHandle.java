// Stand-in for the data-transport library's event store handle.
package persistence;

public class StoreHandle {
    public int cleanUp() {
        return 0;
    }
}
