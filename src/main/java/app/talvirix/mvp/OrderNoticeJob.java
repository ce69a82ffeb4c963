/*
 * Runs each scheduled job on its own named worker thread built from a JobRunnable. The thread is
 * recorded by job id so that onStopJob can find it and interrupt it.
 */
package app.talvirix.mvp;

import util.JobRunnable;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public final class OrderNoticeJob extends JobService {
  public static final int JOB_ID = 0;
  public final HashMap runningThreads = new HashMap();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public boolean onStartJob(JobParameters parameters) {
    int jobId = parameters.getJobId();

    Thread worker = new Thread(
      new JobRunnable(
        this,
        jobId,
        parameters,
        1
      ),
      "order-notices"
    );

    runningThreads.put(jobId, worker);
    worker.start();

    // Returning true tells the JobScheduler that the work goes on in the worker thread and that
    // the job stays active until it is finished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    Thread worker = (Thread) runningThreads.remove(parameters.getJobId());

    if (worker != null) {
      worker.interrupt();
    }

    return true;
  }
}
