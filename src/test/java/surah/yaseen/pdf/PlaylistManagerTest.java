/*
 * Runs the playlist manager service through Robolectric and checks its load, expand, save and
 * cancel requests. It judges them by the recorded broadcasts and by the static current playlist
 * and status the manager keeps. Requests go through reply, which clears the recorder first, and
 * setUp clears the static current playlist. The cancel tests stall a load on a named pipe and an
 * expansion inside a resource lookup. They then check that nothing reaches the player, the current
 * playlist or a file.
 */
package surah.yaseen.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The action prefix comes from the manager itself, while extra names are spelled out in full.
     */
    private static final String PREFIX = Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "surah.yaseen.pdf.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private Application app;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.resetBroadcasts();
        recorder = new TestSupport.Recorder(app, LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        // The current playlist outlives a test, so each test starts with none.
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager.setCurrentPlaylist(null);
    }

    private ServiceController<Audioplayer_1622296517_ad5f8f460e_PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.class, intent)
                .create().startCommand(0, 1);
    }

    private Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1622296517_ad5f8f460e_PlaylistManager.class);
    }

    /**
     * Starts the request and returns its reply, and nothing else that came meanwhile.
     */
    private Intent reply(Intent request, String action) {
        recorder.intents.clear();
        start(request);
        return recorder.await(action);
    }

    private Intent expand(String filename) {
        // Files come from phoneTypes and titles from emailAddressTypes, which the expand test
        // reads back for comparison. SAVE_AFTER_EXPANDING also saves the result under the given
        // name.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Uses the file names as titles too, with no descriptions, a single "audio" track type and
     * artist "reciter".
     */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Yaseen");
        expander.artist = "reciter";
        return expander.expand(files, files, new String[0], new String[]{"audio"}).toPlaylist();
    }

    /**
     * Reads the status through a separate ContextWrapper, as a component other than the service
     * would.
     */
    private PlaylistStatus status() {
        return Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getStatus(new ContextWrapper(app));
    }

    @Test
    public void loadReadsASavedPlaylistOrSaysWhyNot() throws Exception {
        new Playlist.PlaylistLoader(playlist("p1", "1.mp3", "2.mp3")).save(app, "list");
        Intent loaded = reply(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.createLoadIntent(app, "list"), LOADED);
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.tracks.size());
        assertEquals("2.mp3", current.tracks.get(1).file);
        assertEquals("reciter", current.artist);
        // A load within its age limit ends FRESH.
        assertEquals(PlaylistStatus.FRESH, status());

        // Sleeps 5 ms so the file is older than the 1 ms MAX_AGE_MILLISECS below, which makes that
        // load answer NOT_LOADED with STALE.
        Thread.sleep(5);
        Intent stale = request("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", reply(stale, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        // A missing file answers NOT_FOUND and unreadable bytes answer ERROR_LOADING, both as
        // NOT_LOADED, while an empty name gives an ERROR broadcast instead.
        Intent missing = request("LOAD").putExtra(EXTRA + "FILENAME", "missing");
        assertEquals("NOT_FOUND", reply(missing, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        Files.write(app.getFileStreamPath("broken").toPath(), new byte[]{0, 0, 0, 1, 2});
        Intent broken = request("LOAD").putExtra(EXTRA + "FILENAME", "broken");
        assertEquals("ERROR_LOADING", reply(broken, NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        Intent unnamed = request("LOAD").putExtra(EXTRA + "FILENAME", "");
        assertEquals("ERROR_LOADING", reply(unnamed, ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTracksFromStringArraysAndSavesWhenAsked() {
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // An EXPAND without resource ids or a current playlist answers ERROR with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", reply(request("EXPAND"), ERROR).getStringExtra(EXTRA + "STATUS"));

        // p2 has no tracks. Expanding it keeps its id and artist and builds one track per entry of
        // the files array, titled by the same index of the titles array.
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager.setCurrentPlaylist(playlist("p2"));
        assertEquals("p2", reply(expand("expanded"), EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, current.tracks.size());
        assertEquals(files[1], current.tracks.get(1).file);
        assertEquals(titles[1], current.tracks.get(1).title);
        assertEquals("reciter", current.artist);
        // The expanded playlist is the same object handed to AudioService.
        assertSame(current, AudioService.playlist);
        assertEquals("expanded", recorder.await(SAVED).getStringExtra(EXTRA + "FILENAME"));
        // Because the expansion also saved, the last status is SAVED rather than EXPANDED.
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadGivesBack() {
        // SAVE with no current playlist and no filename fails with ERROR_SAVING.
        assertEquals("ERROR_SAVING", reply(request("SAVE"), ERROR).getStringExtra(EXTRA + "STATUS"));
        Playlist saved = playlist("p3", "a.mp3", "b.mp3", "c.mp3");
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("saved", reply(request("SAVE").putExtra(EXTRA + "FILENAME", "saved"), SAVED)
                .getStringExtra(EXTRA + "FILENAME"));
        // Clearing the current playlist means the loaded one can only come from the file.
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager.setCurrentPlaylist(null);
        reply(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.createLoadIntent(app, "saved"), LOADED);
        Playlist loaded = Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.artist, loaded.artist);
        // The missing songwriter comes back null. The third track, beyond the single type given,
        // has an empty type and its file name as title.
        assertNull(loaded.songwriter);
        assertEquals(3, loaded.tracks.size());
        assertEquals("c.mp3", loaded.tracks.get(2).title);
        assertEquals("", loaded.tracks.get(2).trackType);
    }

    @Test
    public void cancelEndsARunningLoadAndOthersReadTheStatus() throws Exception {
        ContextWrapper other = new ContextWrapper(app);
        // No request has run yet in this test, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // a load from a pipe runs until the test writes a playlist into it, in one write
        File pipe = app.getFileStreamPath("pipe");
        pipe.getParentFile().mkdirs();
        // Needs the mkfifo command. A read of the pipe blocks until a writer opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<Audioplayer_1622296517_ad5f8f460e_PlaylistManager> controller =
                start(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.createLoadIntent(app, "pipe"));
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds until the load is under way.
        while (status() != PlaylistStatus.LOADING && System.currentTimeMillis() < end) {
            TestSupport.idle();
        }
        // The running load is visible from another Context, and only as loading.
        assertTrue(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.isLoading(other));
        assertFalse(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.isExpanding(other));
        assertFalse(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.isSavingOrExpanding(other));

        // The cancel comes first. A complete saved playlist is then written into the pipe, so the
        // load reads valid bytes yet must still end CANCELLED_LOADING.
        controller.withIntent(request("CANCEL")).startCommand(0, 2);
        new Playlist.PlaylistLoader(playlist("p4", "1.mp3")).save(app, "p4");
        Files.write(pipe.toPath(), Files.readAllBytes(app.getFileStreamPath("p4").toPath()));
        assertEquals("CANCELLED_LOADING", recorder.await(ERROR).getStringExtra(EXTRA + "STATUS"));
        // No LOADED, no current playlist, and the manager no longer reports loading.
        assertNull(recorder.find(LOADED));
        assertNull(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.getCurrentPlaylist());
        assertFalse(Audioplayer_1622296517_ad5f8f460e_PlaylistManager.isLoading(other));
    }

    @Test
    public void cancelBeforeOrWhileAnExpansionRunsReachesNeitherThePlayerNorAFile() {
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager.setCurrentPlaylist(playlist("p5"));
        // Cleared so the final check shows a cancelled expansion never hands a playlist to the
        // player.
        AudioService.playlist = null;
        Resources resources = app.getResources();
        // a cancel before the expansion starts, then one while the manager reads the arrays
        Audioplayer_1622296517_ad5f8f460e_PlaylistManager cancelledWhileReading = new Audioplayer_1622296517_ad5f8f460e_PlaylistManager() {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        onStartCommand(request("CANCEL"), 0, 2);
                        return resources.getStringArray(id);
                    }
                };
            }
        };
        // The first controller gets CANCEL as its starting intent; the second is the overriding
        // instance, created without a start.
        for (ServiceController<Audioplayer_1622296517_ad5f8f460e_PlaylistManager> controller : Arrays.asList(
                start(request("CANCEL")), ServiceController.of(cancelledWhileReading, null).create())) {
            recorder.intents.clear();
            controller.withIntent(expand("cancelled")).startCommand(0, 3);
            // Runs the worker and the main loop until empty, so every broadcast of the expansion
            // has arrived.
            TestSupport.idleWorker(controller.get());
            TestSupport.idle();
            // Exactly one broadcast, carrying CANCELLED_EXPANDING, so no EXPANDED or SAVED
            // followed the cancel.
            assertEquals(Arrays.asList("CANCELLED_EXPANDING"), recorder.intents.stream()
                    .map(intent -> intent.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList()));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        }
        assertNull(AudioService.playlist);
        // SAVE_AFTER_EXPANDING was set, yet no file "cancelled" was written.
        assertFalse(app.getFileStreamPath("cancelled").exists());
    }
}
