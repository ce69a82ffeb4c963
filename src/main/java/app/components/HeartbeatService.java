/*
 * Stores a heartbeat, or fetches the pending heartbeats payload as a task.
 */
package app.components;

import async.PendingTask;

public interface HeartbeatService {
  PendingTask getHeartbeatsPayload();

  void storeHeartbeat();
}
