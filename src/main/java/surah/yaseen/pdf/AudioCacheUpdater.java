/*
 * Marks one downloaded track in a named audio cache on a foreground worker thread and saves that
 * cache to its private file. It uses the map that AudioCacheService has registered under the name
 * when there is one, so an open cache also sees the change in memory. Otherwise it reads the file
 * into a temporary map, or starts empty when the file is missing. The reply echoes every extra of
 * the request, so the receiver can match it to the download.
 */
package surah.yaseen.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: SET_DOWNLOADED marks KEY as
 * cached at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the one in that file,
 * writes the file and replies SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("surah.yaseen.pdf.extra.KEY");
        String path = intent.getStringExtra("surah.yaseen.pdf.extra.PATH");
        String reply = "ERROR";
        // Any other action, a missing or empty file name, or a missing key or path skips the
        // update and replies ERROR.
        if ("surah.yaseen.pdf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    // Never registered; it only lives long enough to be written back.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    try {
                        AudioCacheLoader.readCache(this, fileName, map);
                    } catch (FileNotFoundException e) {
                        // a cache that was never saved starts empty
                    }
                }
                // Status is set last because only setItemStatus notifies the status listener,
                // which then finds the path and flag already in place.
                map.setItemPath(key, path);
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Writes the whole map, so any other unsaved changes in a registered map are saved
                // too.
                AudioCacheSaver.writeCache(this, fileName, map);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("surah.yaseen.pdf.AudioCacheUpdater.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including KEY and PATH, into the reply.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
