// Stand-in for Play services' TaskCompletionSource.
package tasks;

public final class CompletionSource {
    public final Task task = new Task();

    public void complete(Object result) {
        task.complete(result);
    }
}
