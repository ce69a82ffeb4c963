// Stand-in for the profile installer's install-result listener.
package callbacks;

import cache.CacheKey;

public interface ResultListener {
    void onInstallResult(CacheKey key, boolean installed);
}
