// Stand-in for Firebase's user-agent publisher.
package agent;

public interface HeartbeatInfo {
    String getUserAgent();
}
