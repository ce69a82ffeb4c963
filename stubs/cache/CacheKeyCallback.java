// Stand-in for the profile installer's skip-file callback.
package cache;

public interface CacheKeyCallback {
    boolean onSkipResult(CacheKey key);
}
