package app.components;

public interface HeartbeatSource {
  /**
   * 3 when the daily global heartbeat is due, else 1.
   */
  int getStatus();
}
