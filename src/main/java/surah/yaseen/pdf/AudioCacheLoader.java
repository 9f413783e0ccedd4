/*
 * Loads a saved audio cache off the main thread and announces the outcome over a local broadcast.
 * Each request names a private file whose items are read into a fresh map. The map is handed to
 * AudioCacheService only when the whole read succeeds. The reply carries the file name and the
 * request's MERGE_AND_DELETE flag, so the receiver can decide what to do with the loaded cache.
 */
package surah.yaseen.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE
 * is sent back as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Adds the items of the app's private file of that name to map.
     */
    static void readCache(Context context, String fileName, AudioCacheMap map) throws IOException {
        // openFileInput throws FileNotFoundException when the file was never written, and
        // onHandleIntent reports that as FILE_NOT_FOUND rather than ERROR.
        FileInputStream in = context.openFileInput(fileName);
        try {
            map.read(in);
        } finally {
            // Closed even when read fails partway; the map then keeps whatever items were read
            // before the failure.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
        String reply = "LOADED";
        // A fresh map with no event listener, so files of items that trim drops while loading are
        // deleted without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            readCache(this, fileName, map);
            // Reached only after a complete read, so a partly read map is never registered.
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass of it; in the other order every
            // missing file would be reported as ERROR.
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        Intent broadcast = new Intent("surah.yaseen.pdf.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("surah.yaseen.pdf.extra.FILENAME", fileName);
        // Echoed back, and false when the request left it out.
        broadcast.putExtra("surah.yaseen.pdf.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("surah.yaseen.pdf.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
