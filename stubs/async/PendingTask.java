// Stand-in for a Play-services Task: the result of a callable run on an executor.
package async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class PendingTask<T> extends FutureTask<T> {
    public PendingTask(Callable<T> callable) {
        super(callable);
    }
}
