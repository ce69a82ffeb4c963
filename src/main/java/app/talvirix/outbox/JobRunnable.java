/*
 * A Runnable with two roles, chosen by which constructor built it. Kind 0 runs when an
 * OrderNoticeJob worker thread ends: it drops that thread's entry, reports the job finished, and
 * for job 50321 reschedules the feed job 5 seconds later when the stored origin is plain http.
 * Kind 1 makes one upload attempt for a Destination through an UploadRunner and its CriticalGuard.
 * It uploads at once when a network is connected, otherwise defers, and always runs the completion
 * runnable it was given.
 */
package app.talvirix.outbox;

import android.app.job.JobParameters;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.talvirix.mvp.OrderNoticeJob;

import java.util.HashMap;

import persistence.StoreHandle;

import callbacks.PluginRef;

import store.CriticalGuard;
import store.GuardException;

import transport.Destination;

import upload.DeferredUpload;
import upload.UploadRunner;

public final class JobRunnable implements Runnable {

    public final int kind;
    public final Object owner;
    /**
     * The meaning of number, subject and extra depends on kind. For kind 0 they are the job id,
     * worker thread and JobParameters; for kind 1 they are the attempt number, Destination and
     * completion runnable.
     */
    public final int number;
    public final Object subject;
    public final Object extra;

    public JobRunnable(OrderNoticeJob orderNoticeJob, int jobId, Thread thread, JobParameters jobParameters) {
        this.kind = 0;
        this.owner = orderNoticeJob;
        this.number = jobId;
        this.subject = thread;
        this.extra = jobParameters;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OrderNoticeJob orderNoticeJob = (OrderNoticeJob) this.owner;
                HashMap runningThreads = orderNoticeJob.runningThreads;
                int jobId = this.number;
                // An identity check: only the thread still registered for this id finishes the
                // job. A thread that has since been replaced does nothing, so jobFinished is not
                // reported for a newer run.
                if (runningThreads.get(jobId) == this.subject) {
                    runningThreads.remove(jobId);
                    orderNoticeJob.jobFinished((JobParameters) this.extra, false);
                    if (jobId == 50321) {
                        Context applicationContext = orderNoticeJob.getApplicationContext();
                        if (OrderNotices.prefs(applicationContext).getString("origin", "").startsWith("http://")) {
                            OrderNotices.scheduleFeedJob(applicationContext, 5000L);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                Destination destination = (Destination) this.subject;
                int attemptNumber = this.number;
                Runnable runnable = (Runnable) this.extra;
                UploadRunner uploadRunner = (UploadRunner) this.owner;
                CriticalGuard guard = uploadRunner.guard;
                try {
                    StoreHandle storeHandle = uploadRunner.storeHandle;
                    // This first critical section runs before the connectivity check. A
                    // GuardException from it or from the deferral section below leads to a retry
                    // instead.
                    guard.runCritical(new PluginRef(12, storeHandle));
                    NetworkInfo activeNetworkInfo = ((ConnectivityManager) uploadRunner.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    // getActiveNetworkInfo returns null when there is no active network, and that
                    // case takes the deferred path.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        uploadRunner.upload(destination, attemptNumber);
                        return;
                    }
                    DeferredUpload deferredUpload = new DeferredUpload(uploadRunner, destination, attemptNumber);
                    guard.runCritical(deferredUpload);
                    return;
                } catch (GuardException unused) {
                    // The retry uses the next attempt number. For example, attempt 2 failing in
                    // the guard schedules attempt 3.
                    uploadRunner.retryScheduler.schedule(destination, attemptNumber + 1, false);
                    return;
                } finally {
                    // Because it sits in finally, the completion runnable runs on every path:
                    // after an upload, a deferral, a retry or an unchecked exception.
                    runnable.run();
                }
        }
    }

    public JobRunnable(UploadRunner uploadRunner, Destination destination, int attemptNumber, Runnable runnable) {
        this.kind = 1;
        this.owner = uploadRunner;
        this.subject = destination;
        this.number = attemptNumber;
        this.extra = runnable;
    }
}
