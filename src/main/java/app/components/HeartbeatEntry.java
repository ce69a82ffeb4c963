package app.components;

import java.util.List;

/**
 * The days one user agent sent a heartbeat on.
 */
public final class HeartbeatEntry {
  public final String userAgent;
  public final List<String> dates;

  public HeartbeatEntry(String userAgent, List<String> dates) {
    this.userAgent = userAgent;
    this.dates = dates;
  }
}
