/*
 * Keeps per-track download state, keyed by source uri, in an access-ordered LinkedHashMap, so
 * iteration runs from least to most recently used. Setters create the item under the map's lock
 * when it is absent. They then trim the oldest entries past maxItems and notify the status
 * listener after the lock is released, so listener code can call back into the map. write saves
 * the map and read rebuilds it, re-inserting items in file order and so restoring the recency
 * order.
 */
package surah.yaseen.pdf;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks, keyed by their source uri, least recently used first. Past maxItems the least
 * recently used item is dropped and its file deleted. The map is read and written from the worker
 * threads of the loader, saver and updater as well, so every access holds its lock; the listeners
 * are called outside it.
 */
public class AudioCacheMap {

    /**
     * Told of the deletions that the map does itself.
     */
    public interface CacheEventListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /**
     * With maxItems 0 every put is trimmed straight away, so this map never keeps an item.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Written first by write and checked first by read; a file with any other value is rejected
     * with an IOException.
     */
    private static final int FORMAT_VERSION = 1;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;
    /**
     * Both listeners are copied into a local before each call, so a concurrent change to null
     * cannot land between the check and the call.
     */
    volatile CacheListener.CacheStatusListener statusListener;
    volatile CacheEventListener eventListener;

    public AudioCacheMap(int maxItems, CacheEventListener eventListener) {
        this.maxItems = maxItems;
        this.eventListener = eventListener;
        // The third argument true selects access order: get, and put on an existing key, move that
        // entry to the end, which keeps the first entries the least recently used.
        items = new LinkedHashMap<>(16, 0.75f, true);
    }

    /**
     * Returns the live item stored in the map, or a new empty item that is not added, so changes
     * made to that empty item are lost.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * containsKey, unlike get, leaves the recency order unchanged.
     */
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The get here counts as a use and moves the item to the most recent end.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.path : "";
    }

    public String getItemFileName(String fromUri) {
        return AudioCacheService.baseName(getItemPath(fromUri));
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        synchronized (this) {
            putItem(fromUri).status = status;
        }
        // Runs after the lock is released; trim takes the lock itself and deletes files outside
        // it.
        trim();
        statusChanged(fromUri, status);
    }

    /**
     * Position and status change together under one lock, so no reader sees the new status with
     * the old position.
     */
    public void setItemStatusAt(String fromUri, int position, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = putItem(fromUri);
            item.position = position;
            item.status = status;
        }
        trim();
        statusChanged(fromUri, status);
    }

    public void setItemFlag(String fromUri, boolean cached) {
        synchronized (this) {
            putItem(fromUri).cached = cached;
        }
        trim();
    }

    /**
     * A null path is stored as "", so write's writeUTF and trim's length check get no null from
     * this setter.
     */
    public void setItemPath(String fromUri, String path) {
        synchronized (this) {
            putItem(fromUri).path = (path != null) ? path : "";
        }
        trim();
    }

    public void setItemPosition(String fromUri, int position) {
        synchronized (this) {
            putItem(fromUri).position = position;
        }
        trim();
    }

    /**
     * The folder of the audio files: the JVM's temporary folder, which Android points at the app's
     * cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A new file name in getDirectory() for a download of fromUri, with the extension of its url.
     */
    public String getTempPath(String fromUri) {
        // getFileExtensionFromUrl gives "" when the url has no recognisable extension. A url
        // ending in track.mp3 gives a random UUID name ending in .mp3; otherwise the name is a
        // bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Moves the items of other into this map. other's item wins on the same uri.
     */
    public void transferFrom(AudioCacheMap other) {
        Map<String, CacheItem> moved;
        // Copies and clears other under its own lock only, then inserts without it, so the two
        // maps' locks are never held at once.
        synchronized (other) {
            moved = new LinkedHashMap<>(other.items);
            other.items.clear();
        }
        for (Map.Entry<String, CacheItem> entry : moved.entrySet()) {
            // Each put trims, so items past maxItems are dropped and their files deleted as they
            // arrive; other's later entries end up most recent here.
            put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the items, least recently used first, in the form that read takes.
     */
    public void write(OutputStream stream) throws IOException {
        // Layout: version and item count, then per item the uri, the path, the cached boolean, the
        // status name such as DOWNLOADED, and the position int.
        DataOutputStream out = new DataOutputStream(stream);
        // The whole loop holds the lock, so the count written matches the records that follow it.
        synchronized (this) {
            out.writeInt(FORMAT_VERSION);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
            }
        }
        // Flushes but does not close the caller's stream; AudioCacheSaver.writeCache closes it.
        out.flush();
    }

    /**
     * Adds the items that write wrote to this map.
     */
    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        // Items already in the map stay, and a uri read again replaces its item. Each put trims,
        // so with maxItems 2 a file holding A, B, C keeps B and C and deletes A's file.
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, so callers treat it like any
                // other unreadable file.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.position = in.readInt();
            put(fromUri, item);
        }
    }

    private void put(String fromUri, CacheItem item) {
        synchronized (this) {
            items.put(fromUri, item);
        }
        trim();
    }

    /**
     * The item of fromUri, which is created when absent.
     */
    private CacheItem putItem(String fromUri) {
        // Callers must hold the lock; the get also marks an existing item most recently used.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private void statusChanged(String fromUri, CacheItem.CacheStatus status) {
        // Always called outside the lock.
        CacheListener.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Drops the least recently used items past maxItems, deletes their files and reports each
     * deletion.
     */
    private void trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // The iterator starts at the least recently used entry; with maxItems 2 and items A,
            // B, C, only A is removed.
            while (items.size() > maxItems && iterator.hasNext()) {
                dropped.add(iterator.next());
                iterator.remove();
            }
        }
        // Files are deleted after the lock is released, so disk work does not hold up other
        // threads using the map.
        for (Map.Entry<String, CacheItem> entry : dropped) {
            File file = new File(entry.getValue().path);
            // Items with no path or no file on disk are dropped silently, without a listener call.
            if (entry.getValue().path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                CacheEventListener listener = eventListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }
}
