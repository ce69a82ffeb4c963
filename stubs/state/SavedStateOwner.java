// Stand-in for a library clock used with saved state.
package state;

public interface SavedStateOwner {
    long elapsedRealtime();
}
