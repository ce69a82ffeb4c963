/*
 * Syncs the order-notice feed with the job's application context. It then posts a follow-up to the
 * job's main handler, carrying the job, its id and parameters, and the thread that ran the sync.
 * The post sits in finally, so it happens even when the sync throws.
 */
package util;

import android.app.job.JobParameters;

import app.talvirix.mvp.OrderNoticeJob;
import app.talvirix.outbox.OrderNotices;

/**
 * kind 1: OrderNoticeJob's worker, syncs the notice feed and then finishes the job on the main
 * thread.
 */
public final class JobRunnable implements Runnable {
    public final OrderNoticeJob job;
    public final int jobId;
    public final JobParameters params;
    public final int kind;

    public JobRunnable(OrderNoticeJob job, int jobId, JobParameters params, int kind) {
        this.job = job;
        this.jobId = jobId;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            OrderNotices.syncFeed(job.getApplicationContext());
        } finally {
            job.mainHandler.post(new app.talvirix.outbox.JobRunnable(job, jobId, Thread.currentThread(), params));
        }
    }
}
