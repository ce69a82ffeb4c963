// Stand-in for Play services' Task: success listeners run on their executor once the result is set.
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class Task {
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private Object result;

    public Task addSuccessListener(Executor executor, SuccessListener listener) {
        Runnable call = () -> executor.execute(() -> listener.onSuccess(result));
        synchronized (this) {
            if (!complete) {
                pending.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    void complete(Object value) {
        List<Runnable> calls;
        synchronized (this) {
            // A second result is ignored, whereas Play services' setResult throws once the task is
            // complete.
            if (complete) return;
            complete = true;
            result = value;
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) call.run();
    }
}
