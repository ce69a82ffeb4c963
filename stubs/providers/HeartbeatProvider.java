// Stand-in for Firebase components' Provider.
package providers;

public interface HeartbeatProvider {
    Object get();
}
