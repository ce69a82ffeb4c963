// Stand-in for the data-transport library's uploader.
package upload;

import android.content.Context;

import persistence.StoreHandle;

import scheduling.WorkScheduler;

import store.CriticalGuard;

import transport.Destination;

public class UploadRunner {
    public Context context;
    public CriticalGuard guard;
    public StoreHandle storeHandle;
    public WorkScheduler retryScheduler;

    /**
     * The body is empty, so nothing is uploaded, unlike the library's uploader.
     */
    public void upload(Destination destination, int attempt) {
    }
}
