/*
 * Keeps the active audio cache map for a bound and started Android service, downloads items into
 * it, and loads or saves it through separate worker services. Start actions and bound callers
 * reach the same methods: downloads go to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and finished downloads for a cache that is no longer current go to
 * AudioCacheUpdater. Each worker reports back through local broadcasts that the four inner
 * receivers handle. The code shares currentCache and currentFileName, a static registry of maps by
 * file name, the loading and saving names that stop duplicate workers, the set of pending
 * downloads, and a counter that keeps one download notification in the foreground. Status changes
 * and loads stamp lastModified, so persistCurrent saves only when something changed since the last
 * successful save.
 */
package surah.yaseen.pdf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public item methods forward to currentCache and return an empty item, an empty string or false
 * when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Set in onCreate, and every outgoing broadcast and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map that the item methods and the download handlers act on; setActiveCache and mergeCache
     * replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache;
    /**
     * Name of the cache file currentCache belongs to, or empty when none has been chosen;
     * SAVE_CACHE and LOAD_CACHE use it when their intent names no file.
     */
    String currentFileName = "";
    /**
     * Name of the file a loader was last started for, or empty. loadAudio will not start a second
     * loader for the same name, and the loader receiver applies a plain LOADED only for this name
     * or currentFileName.
     */
    private String loadingFileName;
    /**
     * Name being saved right now, or empty; startSaver refuses another save of that name until the
     * saver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFileName;
    /**
     * hasPendingChanges compares these two values. lastModified is bumped on status changes and
     * loads, and lastSavedTime only on a matching SAVED, to the time that save started
     * (savingStartTime). For example, a change at 1000 ms after a save started at 900 ms counts as
     * pending, even when that save's SAVED comes later.
     */
    private long lastSavedTime;
    private long lastModified;
    /**
     * Time at which startSaver launched the running save; it becomes lastSavedTime only if that
     * save reports SAVED.
     */
    private long savingStartTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Uris with a download in flight. Created on first add and set back to null once the last uri
     * is removed, so null means none.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Open foreground holds; startForegroundNotification raises it, releaseForeground lowers it,
     * and the notification is removed only when it reaches zero.
     */
    private int foregroundCount;
    /**
     * A load held back until the running save ends; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadAudio clears it once that name has been started.
     */
    private String pendingLoadFileName = "";
    /**
     * Static, so registered maps outlive any single service instance and any caller of getCache
     * sees them; registerCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Turns a map's delete results into DELETED or ERROR broadcasts; attached to each map this
     * service creates, and reattached when setActiveCache or mergeCache selects a registered map.
     */
    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener() {

        @Override
        public void onDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private CacheListener.CacheStatusListener statusListener; // external listener, if any
    // Internal status listener that broadcasts STATUS_CHANGE
    private CacheListener.CacheStatusListener cacheStatusListener = new CacheListener.CacheStatusListener() {

        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // mark modified so autosave triggers
            lastModified = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent();
            // Clients get the status as its enum name in STATUS and the item uri in FILE.
            intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("surah.yaseen.pdf.extra.STATUS", status.name());
            intent.putExtra("surah.yaseen.pdf.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            // forward to external listener if set
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };


    /**
     * The map is built here without a status listener because that listener broadcasts through
     * broadcastManager, which exists only after onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalServiceBinder around this instance, so bound clients reach
        // the public methods on the service itself.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later a channel must exist before a notification can be posted on it.
        // Low importance, with lights, vibration, badge and lockscreen display off, keeps the
        // download notification quiet. The id matches the one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or EMPTY_MAP with a fresh one before the status listener is attached
        // to it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // listen for cache status changes to update UI/broadcasts
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null, so one instance never registers the same receiver
        // twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("surah.yaseen.pdf.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("surah.yaseen.pdf.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("surah.yaseen.pdf.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("surah.yaseen.pdf.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Registering the saver receiver also resets the saving name, so no leftover name
            // keeps startSaver from running.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("surah.yaseen.pdf.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        // Updater results refer to downloads that startUpdater passed on for a cache other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("surah.yaseen.pdf.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("surah.yaseen.pdf.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result is handled while the service is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves before currentCache is cleared below, because persistCurrent reads currentFileName
        // and currentCache.
        persistCurrent();
        // The map stays in the static registry, so its listeners are detached to stop it from
        // calling back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM take no action here; the start
        // request still starts the service.
        final String action = intent.getAction();
        if (action.equals("surah.yaseen.pdf.AudioCache.action.START")) {
        } else if (action.equals("surah.yaseen.pdf.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used. If that is empty too, saveCache
            // receives null or an empty name, and startSaver ignores it.
            String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true the save runs only while hasPendingChanges holds, so a
            // periodic autosave does nothing after an interval with no changes.
            boolean onlyIfChanged = intent.getBooleanExtra("surah.yaseen.pdf.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("surah.yaseen.pdf.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // An empty name reaches loadAudio, which ignores it.
            loadAudio(fileName);
        } else if (action.equals("surah.yaseen.pdf.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("surah.yaseen.pdf.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("surah.yaseen.pdf.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("surah.yaseen.pdf.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT may be absent; the null is passed on, and startDownload then leaves
            // the extra out of the downloader intent.
            PendingIntent autoplayIntent = intent.getParcelableExtra("surah.yaseen.pdf.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("surah.yaseen.pdf.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // further start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * An unregistered name gets a fresh empty map, which is registered at once and filled by a
     * loader whose LOADED result calls back here with mergeIfEmpty true. A registered map is
     * rebound to this service's listeners and, when mergeIfEmpty is true and it differs from
     * currentCache, receives the previous map's entries through transferFrom.
     */
    final void setActiveCache(String filename, boolean mergeIfEmpty) {
        // Switch current cache map to the one associated with filename
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // create an empty cache for this filename
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            // ensure new cache listens to status changes so we can update UI/state
            currentCache.statusListener = cacheStatusListener;
            // register the new cache under this filename
            registerCache(filename, currentCache);
            // ask loader to populate cache for this filename; avoid duplicate loads
            loadAudio(filename);
        } else {
            // rebind listeners
            map.eventListener = cacheListener;
            map.statusListener = cacheStatusListener;
            // if requested, move entries from the previous current cache into the selected cache
            if (mergeIfEmpty && currentCache != null && map != currentCache) {
                map.transferFrom(currentCache);
            }
            currentCache = map;
        }
        // Set last in both branches, so currentFileName names the map that has just become
        // current.
        currentFileName = filename;
    }

    /**
     * Saves only if something changed since the last successful save; called from onDestroy and
     * when the last foreground hold is released.
     */
    private void persistCurrent() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    private boolean hasPendingChanges() {
        // Both fields start at zero, so a fresh instance has nothing pending until a status
        // change, load or merge stamps lastModified.
        return lastModified > lastSavedTime;
    }

    /**
     * Saves whether or not anything changed, unlike persistCurrent, though startSaver still skips
     * a name that is already being saved.
     */
    final void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    final void loadAudio(String filename) {
        // avoid starting duplicate loaders for the same filename
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("surah.yaseen.pdf.extra.FILENAME", filename);
            // record active loading filename so receivers can filter
            this.loadingFileName = filename;
            startService(intent);
            // The deferred load for this name is now running, so it no longer needs to wait in
            // pendingLoadFileName.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Handles a LOADED result flagged MERGE_AND_DELETE. The map loaded for mergeFrom takes in the
     * entries of currentCache and becomes currentCache under the current file name. The file of
     * mergeFrom, its registry entry and its name are then retired. Returns false and changes
     * nothing when mergeFrom is empty, equals currentFileName or has no registered map.
     */
    final boolean mergeCache(String mergeFrom) {
        if (mergeFrom != null && mergeFrom.length() > 0 && !mergeFrom.equals(currentFileName)) {
            AudioCacheMap mergeMap = getCache(mergeFrom);
            if (mergeMap != null) {
                mergeMap.eventListener = cacheListener;
                mergeMap.statusListener = cacheStatusListener;
                if (mergeMap != currentCache && currentCache != null) {
                    mergeMap.transferFrom(currentCache);
                }
                currentCache = mergeMap;
                // Registered under currentFileName rather than mergeFrom, so the merged entries
                // are saved to the current file.
                registerCache(currentFileName, currentCache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = AudioCacheService.this.getFileStreamPath(mergeFrom);
                String mergePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleter.FileDeleteCallback callback = new FileDeleter.FileDeleteCallback() {

                        @Override
                        public void onDeleted(boolean success) {
                            // the result of deleting the merged file is not used
                        }
                    };
                    // delete the merged cache file
                    new FileDeleter(callback).execute(mergePath);
                }
                // Records mergeFrom as not found in preferences, even when there was no file to
                // delete.
                markNotFound(this, mergeFrom);
                // remove cache altogether for deleted file
                if (caches != null) {
                    caches.remove(mergeFrom);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These broadcast helpers send on broadcastManager with CATEGORY_DEFAULT, the same category
     * the service's own filters add, and differ only in action and extras.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.yaseen.pdf.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.yaseen.pdf.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.yaseen.pdf.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message; broadcastErrorMessage sends the same action
     * with both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.ERROR_MESSAGE", message);
        intent.putExtra("surah.yaseen.pdf.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("surah.yaseen.pdf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.yaseen.pdf.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null uri, and whenever the set is null, which is the state removePendingDownload
     * leaves once the set empties.
     */
    final boolean isDownloading(String fromUri) {
        return (pendingDownloads != null && fromUri != null) ? pendingDownloads.contains(fromUri) : false;
    }

    /**
     * Each call posts under the same notification id, so concurrent downloads share one
     * notification while the count tracks how many holds are open.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamps at zero, so an extra release, such as a DOWNLOADED for the current file whose hold
     * this instance never took, cannot drive the count negative. When the count reaches zero it
     * saves pending changes and removes the notification.
     */
    private void releaseForeground() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            persistCurrent();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the uri is already downloading, already cached with its file present, or
     * newly queued. Returns false for an empty uri, no current cache, or no network. The
     * foreground count is raised before those checks run, and each of them that queues no download
     * gives it back.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download that is already running returns before a hold is taken, so it is not counted
        // twice.
        if (isDownloading(fromUri)) {
            return true;
        }
        // The shared builder keeps the text of the last progress update, so the text is cleared
        // before posting.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (!overwrite && currentCache.isCached(fromUri)) {
                    String path = currentCache.getItemPath(fromUri);
                    // A cached entry whose file is gone falls through and is downloaded again.
                    if (new File(path).exists()) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        releaseForeground();
                        return true;
                    }
                }
                if (NetworkUtil.isAvailable() == false) {
                    releaseForeground();
                    return false;
                }
                // The item is queued and pointed at a temporary path before the downloader starts;
                // TO_PATH carries that path.
                currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                String tempPath = currentCache.getTempPath(fromUri);
                currentCache.setItemPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("surah.yaseen.pdf.extra.FROM_URI", fromUri);
                intent.putExtra("surah.yaseen.pdf.extra.TO_PATH", currentCache.getItemPath(fromUri));
                intent.putExtra("surah.yaseen.pdf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("surah.yaseen.pdf.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download. When the result arrives the
                // receivers compare it with currentFileName, and a result for a file that is no
                // longer current is passed to AudioCacheUpdater.
                intent.putExtra("surah.yaseen.pdf.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("surah.yaseen.pdf.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("surah.yaseen.pdf.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("surah.yaseen.pdf.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("surah.yaseen.pdf.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                AudioCacheService.this.startService(intent);
                // Recorded after the downloader is started; the downloader or updater receiver
                // releases the matching hold when the download ends.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached for a null current cache or an empty uri, and gives back the hold taken above.
        releaseForeground();
        return false;
    }

    /**
     * For a cached item, clears its flag and sets it to READY, deleting its file first when that
     * file exists. Returns true before the asynchronous delete finishes, and a failed delete
     * arrives as an ERROR broadcast.
     */
    public boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && currentCache.isCached(fromUri)) {
            final String path = currentCache.getItemPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback runs after the delete finishes and acts on whatever
                    // currentCache is at that moment.
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {

                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                currentCache.setItemFlag(fromUri, false);
                                currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // There is no file to delete, so the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setItemFlag(fromUri, false);
                    currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            // Also true when the cached entry has no path, in which case nothing changes.
            return true;
        }
        return false;
    }

    /**
     * Passes a finished download to AudioCacheUpdater for a cache that is not current; nothing
     * starts unless the cache name, key and path are all non-empty. The source intent's extras are
     * copied first, including AUTOPLAY and AUTOPLAY_INTENT, and the cache name, key and path are
     * then set over them.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent src) {
        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {

            Intent intent = new Intent("surah.yaseen.pdf.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (src != null) {
                intent.putExtras(src.getExtras());
            }
            intent.putExtra("surah.yaseen.pdf.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("surah.yaseen.pdf.extra.KEY", key);
            intent.putExtra("surah.yaseen.pdf.extra.PATH", path);
            // ContextCompat calls startForegroundService on Android 8.0 and later and startService
            // on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // don't start concurrent savers for the same filename
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // ensure cache is registered so saver can find it if needed
            registerCache(filename, cache);
            intent.putExtra("surah.yaseen.pdf.extra.FILENAME", filename);
            // The name blocks further saves of the same file, and the start time later becomes
            // lastSavedTime if this save reports SAVED.
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Local helper to mark a download as pending
    private void addPendingDownload(String fromUri) {
        // Adding a uri that is already present leaves one entry, so repeated DOWNLOADING results
        // do not grow the set.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Local helper to remove a pending download
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Downloads without overwrite or autoplay and returns startDownload's result.
     */
    public boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public CacheItem getItem(String fromUri) {
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public boolean hasItem(String fromUri) {
        return (currentCache != null) ? currentCache.hasItem(fromUri) : false;
    }

    public boolean isCached(String fromUri) {
        return (currentCache != null) ? currentCache.isCached(fromUri) : false;
    }

    public String getItemPath(String fromUri) {
        return (currentCache != null) ? currentCache.getItemPath(fromUri) : "";
    }

    public String getItemFileName(String fromUri) {
        return (currentCache != null) ? currentCache.getItemFileName(fromUri) : "";
    }

    public void setItemStatus(String fromUri, CacheItem.CacheStatus status) {
        // proxy to cache (notification handled by currentCache status listener)
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    public void setItemFlag(String fromUri, boolean flag) {
        // proxy to cache
        if (currentCache != null) {
            currentCache.setItemFlag(fromUri, flag);
        }
    }

    public void setItemPosition(String fromUri, int position) {
        // proxy to cache
        if (currentCache != null) {
            currentCache.setItemPosition(fromUri, position);
        }
    }

    public void setItemStatusAt(String fromUri, int position, CacheItem.CacheStatus status) {
        // proxy to cache
        if (currentCache != null) {
            currentCache.setItemStatusAt(fromUri, position, status);
        }
    }

    public String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * Handles AudioCacheLoader results. A plain LOADED is applied only for the current or loading
     * name, so a load that ends after the user has moved to another file is dropped. Results
     * flagged MERGE_AND_DELETE go to mergeCache or markNotFound instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("surah.yaseen.pdf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("surah.yaseen.pdf.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(fileName)) {
                            // mark modified so autosave triggers and broadcast to clients
                            lastModified = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                        // With mergeIfEmpty true, whatever currentCache gathered while the load
                        // ran moves into the loaded map, when that map is a different one.
                        setActiveCache(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        // mark modified so autosave triggers and broadcast to clients
                        lastModified = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so loadAudio accepts this name again.
                        loadingFileName = "";
                    }
                }
            } else if ("surah.yaseen.pdf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("surah.yaseen.pdf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                // A missing merge source is recorded as not found, and nothing is broadcast.
                if (intent.getBooleanExtra("surah.yaseen.pdf.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("surah.yaseen.pdf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                // A failed merge load is ignored, and currentCache stays as it was.
                if (intent.getBooleanExtra("surah.yaseen.pdf.extra.MERGE_AND_DELETE", false)) {
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each result for the name being saved clears savingFileName, so the next save can start, and
     * then runs any deferred load. Results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("surah.yaseen.pdf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only SAVED moves lastSavedTime forward, to when this save started, so
                    // changes made while it ran stay pending. After CANCELLED or ERROR,
                    // hasPendingChanges stays true and a later persistCurrent tries again.
                    lastSavedTime = savingStartTime;
                    // broadcast saved event
                    Intent i = new Intent();
                    i.setAction("surah.yaseen.pdf.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("surah.yaseen.pdf.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                    // reset saving state and process any pending loads
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadAudio(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("surah.yaseen.pdf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadAudio(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("surah.yaseen.pdf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("surah.yaseen.pdf.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadAudio(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by item uri. A key still in pendingDownloads is
     * removed and its foreground hold released; on SAVED the DOWNLOADED broadcast goes out either
     * way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("surah.yaseen.pdf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("surah.yaseen.pdf.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("surah.yaseen.pdf.extra.PATH");
                    // trigger autoplay if requested
                    if (intent.getBooleanExtra("surah.yaseen.pdf.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("surah.yaseen.pdf.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped without notice, and the
                                // DOWNLOADED broadcast still follows.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // update pending downloads state
                    if (isDownloading(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        releaseForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("surah.yaseen.pdf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("surah.yaseen.pdf.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            } else if ("surah.yaseen.pdf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("surah.yaseen.pdf.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingDownload(key);
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. isCurrent tells whether the download was started for the
     * file that is current now. Otherwise a result is still applied to currentCache when that map
     * holds the uri, and a finished download is also passed to AudioCacheUpdater for the cache it
     * was meant for.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("surah.yaseen.pdf.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current and finishing after a switch to
            // "b" carries AUDIO_CACHE_FILENAME "a", so isCurrent is false.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));
            if ("surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // allow updating live currentCache even if cache filename mismatches
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String filename = intent.getStringExtra("surah.yaseen.pdf.extra.TO_PATH");
                        // update cache so subscribers notified and persisted
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download seen here joins the pending set without taking a foreground
                        // hold.
                        addPendingDownload(fromUri);
                        // broadcast downloading
                        Intent ib = new Intent();
                        ib.setAction("surah.yaseen.pdf.AudioCache.broadcast.DOWNLOADING");
                        ib.addCategory(Intent.CATEGORY_DEFAULT);
                        ib.putExtra("surah.yaseen.pdf.extra.FROM_URI", fromUri);
                        ib.putExtra("surah.yaseen.pdf.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(ib);
                    }
                }
            }
            if ("surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String filename = intent.getStringExtra("surah.yaseen.pdf.extra.TO_PATH");
                        // The flag is set true on download, and deleteItem sets it false again
                        // after removing the file.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("surah.yaseen.pdf.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("surah.yaseen.pdf.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePendingDownload, which would make isDownloading false.
                        // A download for the current file releases a hold even if it was never
                        // recorded here, and the clamp in releaseForeground absorbs that.
                        boolean releaseForeground = isCurrent || isDownloading(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, filename);
                        if (releaseForeground) {
                            releaseForeground();
                        }
                    }
                    // Runs even when the block above updated currentCache, so the result is also
                    // written into the cache file named in the intent.
                    if (!isCurrent) {
                        String filename = intent.getStringExtra("surah.yaseen.pdf.extra.TO_PATH");
                        startUpdater(cacheFileName, fromUri, filename, intent);
                    }
                }
            } else if ("surah.yaseen.pdf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // Missing byte counts default to 0. setProgress takes ints, so the longs
                        // are narrowed: 3,000,000 of 12,000,000 bytes shows as a bar one quarter
                        // full.
                        long progress = intent.getLongExtra("surah.yaseen.pdf.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("surah.yaseen.pdf.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("surah.yaseen.pdf.extra.TO_PATH");
                        if (filename != null) {
                            // Only the last path segment is shown, for example
                            // "/cache/x/track.mp3" becomes "track.mp3".
                            filename = AudioCacheService.baseName(filename);
                        } else {
                            filename = "";
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(filename).
                                setProgress((int) total, (int) progress, false).
                                build();
                        // Posted under the foreground notification id, so it updates that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("surah.yaseen.pdf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // A cancelled or failed download keeps its entry with the new status; only
                        // the hold and the pending mark are dropped.
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    }
                }
            } else if ("surah.yaseen.pdf.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("surah.yaseen.pdf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        // The worker's message is forwarded when present, but with no FILE extra,
                        // unlike broadcastErrorMessage.
                        String errorMessage = intent.getStringExtra("surah.yaseen.pdf.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // broadcast the error message
                            Intent b = new Intent();
                            b.setAction("surah.yaseen.pdf.AudioCache.broadcast.ERROR");
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            b.putExtra("surah.yaseen.pdf.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(b);
                        } else {
                            // broadcast a generic error
                            broadcastError();
                        }
                        if (isCurrent || isDownloading(fromUri)) {
                            removePendingDownload(fromUri);
                            releaseForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' only when there is no '/'. For
     * example "a/b.mp3" gives "b.mp3" and "C:\x\y.mp3" gives "y.mp3", while a trailing slash or
     * null gives "".
     */
    static String baseName(String pathOrUrl) {
        if (pathOrUrl == null) return "";
        int lastSlash = pathOrUrl.lastIndexOf('/');
        if (lastSlash < 0) {
            lastSlash = pathOrUrl.lastIndexOf('\\');
        }
        if (lastSlash >= 0) {
            return pathOrUrl.substring(lastSlash + 1);
        }
        return pathOrUrl;
    }

    /**
     * Built once and reused, so title, icon and ongoing flag are set once and callers change only
     * text and progress; its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(Notification.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null map removes the name, and a null or empty name is ignored. put replaces any map
     * already registered under the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Null when the name is empty, the registry was never created, or nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ?
                caches.get(filename) : null;
    }

    /**
     * Stores a "notfound_" flag for each file name in the private AudioCacheService preferences;
     * apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


}
