// Stand-in for library helpers: SVG path parsing and background tasks.
package common;

import android.graphics.Path;
import android.util.PathParser;

import async.PendingTask;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class CommonUtils {
    private CommonUtils() {}

    public static Path parsePath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }

    public static <T> PendingTask<T> callInBackground(Executor executor, Callable<T> callable) {
        PendingTask<T> task = new PendingTask<>(callable);
        executor.execute(task);
        return task;
    }

    public static <T> PendingTask<T> completedTask(T value) {
        PendingTask<T> task = new PendingTask<>(() -> value);
        task.run();
        return task;
    }
}
