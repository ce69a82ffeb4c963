/*
 * Keeps a per-app heartbeat log in HeartbeatStorage and hands work on it to an executor as
 * HeartbeatCallable tasks. storeHeartbeat queues a record of the current user agent,
 * getHeartbeatsPayload queues the drain-and-encode job, and getStatus reads the log directly. All
 * three touch the log under this object's monitor. On API 24 and above, work is skipped while the
 * user has not unlocked the device.
 */
package app.components;

import compat.BackgroundCheck;
import common.CommonUtils;
import async.PendingTask;
import core.HeartbeatStorage;
import providers.HeartbeatProvider;

import android.content.Context;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.Executor;

public final class HeartbeatController implements HeartbeatService, HeartbeatSource {

  public final HeartbeatStorage storage;
  public final Set userAgents;
  public final Executor executor;
  public final HeartbeatProvider heartbeatProvider;
  public final Context context;

  public HeartbeatController(Context context, String persistenceKey, Set userAgents, HeartbeatProvider heartbeatInfo, Executor executor) {
    this.storage=new HeartbeatStorage(context, persistenceKey);
    this.userAgents=userAgents;
    this.executor=executor;
    this.heartbeatProvider=heartbeatInfo;
    this.context=context;
  }

  public synchronized int getStatus() {
    long now=System.currentTimeMillis();
                HeartbeatLog log=(HeartbeatLog)storage.get();
                // The log is pruned only on the path that returns 3. The path that returns 1
                // leaves it untouched.
                if(log.shouldSendGlobal(now)) {
                    log.cleanUp();
                    return 3;
                }else {
            return 1;
        }
  }

  public PendingTask getHeartbeatsPayload() {
    // On API 24 and above, before the user unlocks the device, this returns an already completed
    // task holding an empty string and does not touch storage. Below API 24 the check always
    // passes.
    return !(Build.VERSION.SDK_INT>=24?(!BackgroundCheck.isUserUnlocked(context)):false)?
            CommonUtils.callInBackground(executor, new HeartbeatCallable(0, this)):
            CommonUtils.completedTask("");
  }

  public void storeHeartbeat() {
    // Nothing is recorded when the injected user-agent set is empty.
    if(userAgents.size()<=0) {
      CommonUtils.completedTask(null);
        }else {
            if(Build.VERSION.SDK_INT>=24?(!BackgroundCheck.isUserUnlocked(context)):false) {
                CommonUtils.completedTask(null);
            }else{
                CommonUtils.callInBackground(executor, new HeartbeatCallable(1, this));
            }
        }
  }
}
