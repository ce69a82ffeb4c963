/*
 * Records a java_crash diagnostic event of type "android" for an uncaught exception. It then
 * passes the same thread and throwable on to the handler it replaced.
 */
package app.talvirix.outbox;

import android.content.Context;

public final class DiagnosticCrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public DiagnosticCrashHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override // java.lang.Thread.UncaughtExceptionHandler
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A RuntimeException while recording is swallowed. The finally block still forwards to the
        // previous handler; with a null previous handler nothing further runs.
        try {
            AppDiagnostics.recordEvent(context, "android", AppDiagnostics.JAVA_CRASH, System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            // Never hide the original crash with a diagnostics failure.
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
