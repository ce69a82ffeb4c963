// Stand-in for the data-transport library's section that reschedules an upload while offline.
package upload;

import store.CriticalSection;

import transport.Destination;

public class DeferredUpload implements CriticalSection {
    private final UploadRunner runner;
    private final Destination destination;
    private final int attempt;

    public DeferredUpload(UploadRunner runner, Destination destination, int attempt) {
        this.runner = runner;
        this.destination = destination;
        this.attempt = attempt;
    }

    @Override
    public Object execute() {
        runner.retryScheduler.schedule(destination, attempt + 1, false);
        return null;
    }
}
