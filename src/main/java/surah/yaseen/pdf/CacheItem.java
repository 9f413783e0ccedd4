/*
 * A mutable record for one cached track, whose public fields AudioCacheMap reads and writes under
 * its lock and saves field by field.
 */
package surah.yaseen.pdf;

/**
 * One track of an AudioCacheMap: the file it is cached at, whether that file holds the whole
 * track, its status and its position.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    /**
     * A new item starts READY, not cached, at position 0 with an empty path.
     */
    public CacheStatus status = CacheStatus.READY;
    public int position;

    /**
     * A new item that is not cached and has no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
