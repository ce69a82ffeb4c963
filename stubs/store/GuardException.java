// Stand-in for the data-transport library's synchronization failure.
package store;

public class GuardException extends RuntimeException {
}
