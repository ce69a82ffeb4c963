// Stand-in for the data-transport library's section that reschedules an upload while offline.
package upload;

import store.CriticalSection;

import transport.Destination;

public class DeferredUpload implements CriticalSection {
    public DeferredUpload(UploadRunner runner, Destination destination, int attempt) {
    }

    @Override
    public Object execute() {
        return null;
    }
}
