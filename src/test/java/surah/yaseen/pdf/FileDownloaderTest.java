/*
 * Runs FileDownloader through Robolectric against a local HTTP server whose path picks the answer:
 * an HTML content type, a 404, a body that stalls after 1000 bytes, or the full 300000-byte body.
 * Each test starts the service with an explicit intent and waits on the broadcasts a shared
 * recorder collects for the five downloader actions. A request counter shows which cases never
 * reach the network. Two latches let a test cancel while the slow body is half sent.
 */
package surah.yaseen.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Filled with 7 except a final 9, so a copy that loses or misplaces its last byte fails the
     * comparison.
     */
    private final byte[] body = new byte[300000];
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once the slow body has sent its first part; release lets the server finish it.
     */
    private final CountDownLatch bodyStarted = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application context;
    private TestSupport.Recorder recorder;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        body[body.length - 1] = 9;
        server = TestSupport.startServer("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                // Upper case with a charset parameter, yet a filter listing plain "text/html"
                // still rejects it below.
                exchange.getResponseHeaders().set("Content-Type", "TEXT/HTML; charset=utf-8");
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            if (path.startsWith("/missing")) {
                // 404 with no body (length -1), closed at once.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    bodyStarted.countDown();
                    // Holds back the rest of the body for up to ten seconds, until the test
                    // releases it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 1000, body.length - 1000);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        context = RuntimeEnvironment.getApplication();
        TestSupport.resetBroadcasts();
        recorder = new TestSupport.Recorder(context, FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR, FileDownloader.ACTION_CANCELLED);
        dir = Files.createTempDirectory("downloads").toFile();
    }

    @After
    public void tearDown() {
        // Frees a slow response that is still waiting, so the server can stop.
        release.countDown();
        server.stop(0);
    }

    /**
     * A null path or target leaves that extra out. The "tag" extra checks that a request's other
     * extras come back on its broadcasts.
     */
    private Intent request(String path, File to) {
        Intent intent = new Intent(context, FileDownloader.class);
        if (path != null) {
            intent.putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, path));
        }
        if (to != null) {
            intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        }
        intent.putExtra("tag", "request-tag");
        return intent;
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsToAFileAndIntoAFolderReportingEachStage() throws Exception {
        File target = new File(dir, "track.bin");
        // TO_PATH names a file, so the body is written there and the replies give its absolute
        // path.
        start(request("/files/track.mp3", target));
        Intent downloaded = recorder.await(FileDownloader.ACTION_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("request-tag", downloaded.getStringExtra("tag"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        Intent downloading = recorder.find(FileDownloader.ACTION_DOWNLOADING);
        assertEquals("request-tag", downloading.getStringExtra("tag"));
        // This progress broadcast reports all 300000 bytes against a total of 300000.
        Intent progress = recorder.find(FileDownloader.ACTION_PROGRESS);
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("request-tag", progress.getStringExtra("tag"));

        recorder.intents.clear();
        // TO_PATH names an existing folder, so the file takes the URL's last segment, book.mp3, as
        // its name.
        start(request("/files/book.mp3", dir));
        downloaded = recorder.await(FileDownloader.ACTION_DOWNLOADED);
        File guessed = new File(dir, "book.mp3");
        assertEquals(guessed.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(guessed.toPath()));
    }

    @Test
    public void refusesBadRequestsAndFailedAnswersAndKeepsAnExistingFile() throws Exception {
        // A request without TO_PATH, or without both extras, is refused with the
        // invalid-parameters message. The counter staying at zero shows no HTTP request was made.
        for (Intent invalid : new Intent[]{request("/files/a.mp3", null), new Intent(context, FileDownloader.class)}) {
            recorder.intents.clear();
            start(invalid);
            assertEquals(context.getString(R.string.error_invalid_parameters),
                    recorder.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        }
        assertEquals(0, requests.get());

        recorder.intents.clear();
        Intent html = request("/page.html", new File(dir, "page.mp3"));
        // The listed MIME type rejects the HTML answer by its content type, and no target file is
        // left.
        html.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        start(html);
        assertEquals("Unacceptable content-type.",
                recorder.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(new File(dir, "page.mp3").exists());

        recorder.intents.clear();
        start(request("/missing.mp3", new File(dir, "missing.mp3")));
        // The 404 becomes an ERROR whose message contains the status code, with no DOWNLOADED and
        // no file.
        assertTrue(recorder.await(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertNull(recorder.find(FileDownloader.ACTION_DOWNLOADED));
        assertFalse(new File(dir, "missing.mp3").exists());

        recorder.intents.clear();
        File existing = new File(dir, "existing.mp3");
        Files.write(existing.toPath(), new byte[]{1, 2});
        int before = requests.get();
        Intent keep = request("/files/existing.mp3", existing);
        // With OVERWRITE false, an existing target is reported DOWNLOADED at once, with no new
        // request and its two bytes unchanged.
        keep.putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        start(keep);
        assertEquals(existing.getAbsolutePath(),
                recorder.await(FileDownloader.ACTION_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(before, requests.get());
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void cancelOfTheRunningUrlStopsItAndLeavesNoFile() throws Exception {
        File target = new File(dir, "slow.mp3");
        Intent download = request("/slow.mp3", target);
        // A cancel must carry this same timestamp to stop the download.
        download.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        ServiceController<FileDownloader> controller = start(download);
        // Waits until the first 1000 bytes are sent, so the cancel arrives during the transfer.
        assertTrue(bodyStarted.await(10, TimeUnit.SECONDS));

        Intent stale = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        stale.putExtra(FileDownloader.EXTRA_FROM_URI, TestSupport.url(server, "/slow.mp3"));
        // Same URL but timestamp 999 instead of 1000, so it is ignored and no CANCELLED arrives.
        stale.putExtra(FileDownloader.EXTRA_TIMESTAMP, 999L);
        controller.withIntent(stale).startCommand(0, 2);
        assertNull(recorder.find(FileDownloader.ACTION_CANCELLED));

        Intent cancel = new Intent(stale);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        controller.withIntent(cancel).startCommand(0, 3);
        // A CANCEL naming no URL is sent as well, and the checks below show it adds no ERROR.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class)).startCommand(0, 4);
        // Lets the server send the rest, which the cancelled download must not keep.
        release.countDown();
        recorder.await(FileDownloader.ACTION_CANCELLED);
        // Waits for the service's worker before checking that neither the target nor its path plus
        // .part remains.
        TestSupport.idleWorker(controller.get());
        assertNull(recorder.find(FileDownloader.ACTION_ERROR));
        assertNull(recorder.find(FileDownloader.ACTION_DOWNLOADED));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
