/*
 * Saves a registered audio cache map to the app's private storage as a foreground service, then
 * broadcasts SAVED or ERROR with the file name. The map is looked up in AudioCacheService by the
 * requested name, so it must be registered there, for example by AudioCacheLoader, before the
 * request is handled. The file also supplies the shared notification and the write helper that
 * AudioCacheUpdater uses.
 */
package surah.yaseen.pdf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name and replies SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run, since both are started
     * with startForegroundService.
     */
    static Notification foregroundNotification(Context context) {
        // Ongoing, so the user cannot swipe it away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /**
     * Writes map to the app's private file of that name.
     */
    static void writeCache(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file, so the file afterwards holds only this map's
        // items.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Closed even when write throws, which can leave a partly written file.
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, so the service enters the foreground promptly after
        // startForegroundService, as Android requires.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or the write fails.
        String reply = "ERROR";
        if (map != null) {
            try {
                writeCache(this, fileName, map);
                reply = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("surah.yaseen.pdf.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("surah.yaseen.pdf.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
