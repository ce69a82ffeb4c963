package dispatch;

import android.app.job.JobParameters;

import app.talvirix.mvp.BadgeCelebrationPlugin;
import app.talvirix.mvp.DeliveryOutboxJob;
import app.talvirix.mvp.DeliveryOutboxPlugin;
import app.talvirix.outbox.DeliveryOutbox;

import com.getcapacitor.PluginCall;

/**
 * kind 5 stops BadgeCelebration's feedback, 6 is DeliveryOutboxJob's worker, 7 flushes the
 * delivery outbox for a page call.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;
    public final Object arg;

    public DispatchRunnable(Object target, int kind, Object arg) {
        this.target = target;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5:
                BadgeCelebrationPlugin.runStop((BadgeCelebrationPlugin) target, (PluginCall) arg);
                return;
            case 6: {
                DeliveryOutboxJob job = (DeliveryOutboxJob) target;
                // true asks the scheduler to retry what is still pending.
                job.jobFinished((JobParameters) arg, DeliveryOutbox.deliverPending(job));
                return;
            }
            default:
                DeliveryOutboxPlugin.runFlush((DeliveryOutboxPlugin) target, (PluginCall) arg);
        }
    }
}
