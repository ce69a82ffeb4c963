// Stand-in for the data-transport library's transport backend.
package backends;

public interface Backend {
}
