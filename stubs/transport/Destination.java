// Stand-in for the data-transport library's event destination.
package transport;

public class Destination {
    public String backendName;
}
