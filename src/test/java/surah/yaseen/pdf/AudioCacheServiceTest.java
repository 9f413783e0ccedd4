/*
 * Drives the audio cache service through Robolectric against a local HTTP server that answers
 * every path with the same small audio body. Robolectric only records service starts, so the tests
 * take each queued start of the downloader, loader, saver or updater and run it themselves. They
 * then wait for the broadcasts a shared recorder collects. Named caches sit in a static registry
 * on the service, so tear-down unregisters the names the tests use. Together the tests follow a
 * track from queued to downloaded, deleted, saved, reloaded and evicted.
 */
package surah.yaseen.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions and broadcasts are this prefix plus "action." or "broadcast." and a name, so a
     * download request is PREFIX + "action.DOWNLOAD".
     */
    private static final String PREFIX = "surah.yaseen.pdf.AudioCache.";
    private static final String EXTRA = "surah.yaseen.pdf.extra.";

    /**
     * Served for every request and compared byte for byte with the cached file.
     */
    private final byte[] body = "audio bytes".getBytes();
    private HttpServer server;
    private Application app;
    private TestSupport.Recorder recorder;
    private String uri;

    @Before
    public void setUp() throws Exception {
        // The handler ignores the request path and always answers 200, with the audio content type
        // and the body length declared up front.
        server = TestSupport.startServer("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        uri = TestSupport.url(server, "/surah.mp3");
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetBroadcasts();
        // Records the eight cache broadcasts by action name, so each test can await the one it
        // expects and read its extras.
        recorder = new TestSupport.Recorder(app, PREFIX + "broadcast.DOWNLOADING", PREFIX + "broadcast.DOWNLOADED",
                PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED", PREFIX + "broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The registry outlives a single test, and clearing "a" and "b" keeps one test's cache out
        // of the next.
        for (String name : new String[]{"a", "b"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Creates a fresh instance and delivers the intent as start id 1, while later commands to the
     * same controller use ids 2 and 3.
     */
    private ServiceController<AudioCacheService> startService(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    /**
     * An explicit intent, so it reaches AudioCacheService whatever the action string is.
     */
    private static Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    private Intent download() {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Plays Android: runs the next start of a service of that class, once it comes.
     */
    private <T extends Service> void runStarted(Class<T> serviceClass) {
        // Polls for up to ten seconds, idling between checks so posted work can queue the start,
        // and fails instead of hanging if it never comes.
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        while ((intent = nextStarted(serviceClass)) == null) {
            if (System.currentTimeMillis() > end) {
                fail("no start of " + serviceClass.getSimpleName());
            }
            TestSupport.idle();
        }
        // Runs the recorded intent on a new instance, as Android would create the service for that
        // start.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * Consumes queued starts until one for the given class turns up. Starts of other classes met
     * on the way are dropped, and null means the queue held none for this class.
     */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void downloadCachesTheTrackAndASecondDownloadFindsItInTheCache() throws Exception {
        // An immutable broadcast with action "play". The check on broadcast intents below shows it
        // is sent after the autoplay download finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        ServiceController<AudioCacheService> controller = startService(download()
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        AudioCacheService service = controller.get();
        // A download request puts the service in the foreground under the download notification
        // id, and the item stays QUEUED until the downloader runs.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
        // Running the queued FileDownloader start is what performs the HTTP request.
        runStarted(FileDownloader.class);

        assertEquals(uri, recorder.await(PREFIX + "broadcast.DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = recorder.await(PREFIX + "broadcast.DOWNLOADED");
        String path = service.getItemPath(uri);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The track lands in a file inside the service's cache directory.
        assertTrue(path.startsWith(service.getCacheDirectory() + File.separator));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction())));

        // A repeat request for a cached URI answers ALREADY_IN_CACHE with the same path and leaves
        // the foreground instead of downloading again.
        controller.withIntent(download()).startCommand(0, 2);
        assertEquals(path, recorder.await(PREFIX + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A DOWNLOAD without FROM_URI also leaves the foreground and queues no downloader.
        controller.withIntent(action("DOWNLOAD")).startCommand(0, 3);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(nextStarted(FileDownloader.class));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCouldNot() throws Exception {
        AudioCacheService service = startService(action("START")).get();
        File file = new File(service.getCacheDirectory(), "delete-me.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        // Registers the hand-made file as the item's path and marks it cached without a download.
        service.currentCache.setItemPath(uri, file.getPath());
        service.setItemFlag(uri, true);

        // The DELETED reply carries the removed path, and the item drops back to READY and not
        // cached.
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        assertEquals(file.getPath(), recorder.await(PREFIX + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);

        // A non-empty directory as the item's path makes the deletion fail.
        File folder = Files.createTempDirectory("busy").toFile();
        new File(folder, "inside").createNewFile();
        service.currentCache.setItemPath(uri, folder.getPath());
        service.setItemFlag(uri, true);
        // deleteItem still returns true because the item was cached. The failure arrives only as
        // an ERROR naming the path, and the item stays cached.
        assertTrue(service.deleteItem(uri));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                recorder.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceAndMissingFilesGiveErrors() throws Exception {
        ServiceController<AudioCacheService> first = startService(action("START"));
        // Switching to "a" queues a loader; the test runs it and waits for its ERROR reply before
        // adding items.
        first.get().setActiveCache("a", false);
        runStarted(AudioCacheLoader.class);
        recorder.await(PREFIX + "broadcast.ERROR");
        // With an item downloaded and cached, SAVE_CACHE queues a saver that reports SAVED under
        // the cache's name.
        first.get().setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        first.get().setItemFlag(uri, true);
        first.withIntent(action("SAVE_CACHE")).startCommand(0, 2);
        runStarted(AudioCacheSaver.class);
        assertEquals("a", recorder.await(PREFIX + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since that save, so ONLY_IF_CHANGED queues no saver.
        first.withIntent(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 3);
        assertNull(nextStarted(AudioCacheSaver.class));
        first.destroy();

        // Dropping "a" from the registry leaves the saved file as the only source for the second
        // service.
        AudioCacheService.registerCache("a", null);
        recorder.intents.clear();
        AudioCacheService second = startService(action("START")).get();
        second.onStartCommand(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a"), 0, 2);
        String added = uri + "?added";
        // This item is set after the load request but before the loader runs, and it survives, so
        // the load merges the file into the cache.
        second.setItemStatus(added, CacheItem.CacheStatus.QUEUED);
        runStarted(AudioCacheLoader.class);
        assertEquals("a", recorder.await(PREFIX + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getItem(uri).status);
        assertTrue(second.hasItem(added));
    }

    @Test
    public void loadedReplyWithMergeAndDeleteFoldsThatFileIntoTheCurrentCache() throws Exception {
        // Capacity 10 and no delete listener; this map is only written out as cache file "b".
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFlag("other-track", true);
        AudioCacheSaver.writeCache(app, "b", other);
        AudioCacheService service = startService(action("START")).get();
        service.setActiveCache("a", false);
        service.setItemStatus(uri, CacheItem.CacheStatus.READY);

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "b")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Runs the loader directly with MERGE_AND_DELETE. The items of "b" then join the active
        // cache "a" beside its own item, and "b" leaves the registry.
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        assertEquals("b", recorder.await(PREFIX + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("other-track"));
        assertTrue(service.hasItem(uri));
        assertNull(AudioCacheService.getCache("b"));
        // The file may still exist when LOADED arrives, so the test polls for up to ten seconds
        // before asserting it is gone.
        long end = System.currentTimeMillis() + 10000;
        while (app.getFileStreamPath("b").exists() && System.currentTimeMillis() < end) {
            TestSupport.idle();
        }
        assertFalse(app.getFileStreamPath("b").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        ServiceController<AudioCacheService> controller = startService(action("START"));
        AudioCacheService service = controller.get();
        // The download is requested while "b" is active, but the downloader runs only after "a"
        // becomes active.
        service.setActiveCache("b", false);
        service.downloadItem(uri);
        Intent downloaderIntent = nextStarted(FileDownloader.class);
        service.setActiveCache("a", false);
        recorder.intents.clear();
        Robolectric.buildService(FileDownloader.class, downloaderIntent).create().startCommand(0, 1);

        // The result goes through an AudioCacheUpdater into cache "b", where it was requested. "a"
        // never gains the item, and reading file "b" into a fresh map shows the path and
        // DOWNLOADED status.
        runStarted(AudioCacheUpdater.class);
        Intent downloaded = recorder.await(PREFIX + "broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.hasItem(uri));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        AudioCacheLoader.readCache(app, "b", saved);
        assertTrue(saved.isCached(uri));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), saved.getItemPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItem(uri).status);
        // the last download ended with unsaved changes: the current cache is saved
        assertEquals("a", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void statusChangesAreBroadcastAndUnsavedChangesAreSavedOnDestroy() {
        ServiceController<AudioCacheService> controller = startService(action("START"));
        controller.get().setActiveCache("a", false);
        // Requests a save and idles so the saver start is queued before the item change that
        // follows.
        controller.withIntent(action("SAVE_CACHE")).startCommand(0, 2);
        TestSupport.idle();
        // a change while that save runs stays unsaved
        controller.get().setItemStatusAt(uri, 3, CacheItem.CacheStatus.CANCELLED);
        // Each status change is broadcast with the status name under STATUS and the URI under
        // FILE.
        Intent change = recorder.await(PREFIX + "broadcast.STATUS_CHANGE");
        assertEquals("CANCELLED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(uri, change.getStringExtra(EXTRA + "FILE"));
        runStarted(AudioCacheSaver.class);
        recorder.await(PREFIX + "broadcast.SAVED");
        // Empties the start queue so the saver found below can only come from destroy.
        shadowOf(app).clearStartedServices();
        controller.destroy();
        assertEquals("a", nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientsSetAndReadItems() {
        // Created but never started. A bound client reaches the service object through the
        // LocalServiceBinder that onBind returns.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = ((LocalServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).getService();
        assertFalse(service.hasItem(uri));
        // An unknown URI reads as absent, with an empty path rather than null.
        assertEquals("", service.getItemPath(uri));
        // Setting a status or a position on an unknown URI creates the item.
        service.setItemStatusAt(uri, 4, CacheItem.CacheStatus.ERROR);
        service.setItemPosition(uri, 7);
        assertEquals(7, service.getItem(uri).position);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
        // Deleting an uncached item returns false. downloadItem returns true, queues the item and
        // starts a downloader whose TO_PATH is the item's path.
        assertFalse(service.deleteItem(uri));
        assertTrue(service.downloadItem(uri));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);
        assertEquals(new File(service.getItemPath(uri)).getName(), service.getItemFileName(uri));
        assertEquals(service.getItemPath(uri), nextStarted(FileDownloader.class).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mapPastItsSizeDropsTheLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each file deletion as the URI plus whether it worked.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, success) -> deleted.add(fromUri + " " + success));
        File file = File.createTempFile("old", ".mp3");
        map.setItemPath("old", file.getPath());
        map.setItemFlag("unused", true);
        // Reading "old" counts as a use, leaving "unused" the least recently used.
        map.isCached("old");
        // A third item exceeds capacity 2 and evicts "unused". It had no file, so the listener is
        // not called.
        map.setItemStatus("new", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("unused"));
        assertTrue(deleted.isEmpty());
        // The order is now old, new. Adding "newer" evicts "old", deletes its file and reports
        // success true.
        map.setItemStatus("newer", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.hasItem("old"));
        assertEquals(Arrays.asList("old true"), deleted);
        assertFalse(file.exists());
    }
}
