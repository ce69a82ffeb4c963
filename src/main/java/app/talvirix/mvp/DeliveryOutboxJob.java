/*
 * Runs the delivery outbox job on a background thread named "delivery-outbox". onStartJob returns
 * true to keep the job open after it returns, and onStopJob interrupts the worker and asks the
 * system to reschedule.
 */
package app.talvirix.mvp;

import dispatch.DispatchRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DeliveryOutboxJob extends JobService {
  public static final int JOB_ID = 0;
  public Thread worker;

  @Override public boolean onStartJob(JobParameters parameters) {
    worker = new Thread(new DispatchRunnable(this, 6, parameters), "delivery-outbox");
    worker.start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters parameters) {
    if (worker != null) worker.interrupt();
    worker = null;
    return true;
  }
}
