/*
 * Groups the callback through which an AudioCacheMap reports each item's new status.
 */
package surah.yaseen.pdf;

/**
 * Implemented by the owner of an AudioCacheMap, which is told of its items' status changes.
 */
public interface CacheListener {

    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
