package app.cache2;

/**
 * Told by CacheManager2 after a scan verdict for a package is stored (offline records excepted).
 */
public interface CacheUpdateListener {
    void onCacheUpdated(String packageName);
}
