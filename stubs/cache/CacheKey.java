// Stand-in for the profile installer's cache key.
package cache;

public class CacheKey {
}
