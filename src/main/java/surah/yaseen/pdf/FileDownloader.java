/*
 * Runs queued download requests one at a time on the IntentService worker thread, saving an HTTP
 * resource to a file or directory and reporting each stage through local broadcasts.
 * onHandleIntent reads the request extras and calls downloadFile, which holds a WiFi lock,
 * announces ACTION_DOWNLOADING, opens the connection through HttpDownloader and streams it to disk
 * through a ProgressTracker that emits ACTION_PROGRESS. onStartCommand handles ACTION_CANCEL on
 * the main thread at once, matching it against the url and timestamp fields of the running request
 * and raising the volatile cancel flags that the worker and tracker read. Each outcome broadcast
 * copies the request's extras so receivers can tell requests apart.
 */
package surah.yaseen.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // actions
    public static final String ACTION_CANCEL = "surah.yaseen.pdf.FileDownloader.action.CANCEL";
    // extras
    public static final String EXTRA_FROM_URI = "surah.yaseen.pdf.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "surah.yaseen.pdf.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "surah.yaseen.pdf.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "surah.yaseen.pdf.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "surah.yaseen.pdf.extra.OVERWRITE";
    /**
     * Progress broadcasts carry these two longs; the total is whatever setTotalBytes last
     * received, and 0 before that.
     */
    public static final String EXTRA_PROGRESS_BYTES = "surah.yaseen.pdf.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "surah.yaseen.pdf.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "surah.yaseen.pdf.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "surah.yaseen.pdf.extra.TIMESTAMP";
    // broadcast actions
    public static final String ACTION_PROGRESS = "surah.yaseen.pdf.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_CANCELLED = "surah.yaseen.pdf.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "surah.yaseen.pdf.FileDownloader.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "surah.yaseen.pdf.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Written on the worker thread and read by onStartCommand on the main thread, hence volatile;
     * cancelled is raised by a matching cancel request or by onDestroy.
     */
    private volatile boolean cancelled;
    /**
     * url and timestamp describe the request being handled now, so that a cancel request can be
     * matched against them.
     */
    private volatile String url;
    private volatile long timestamp;
    LocalBroadcastManager broadcaster;
    /**
     * Replaced for each download that reaches the network; a cancel flags the current one so that
     * its next progress report returns true.
     */
    ProgressTracker tracker;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when saveTo or fromUri is null or an IOException was reported
     * as an error. An unguessable file name throws IllegalArgumentException, which is not caught
     * here.
     */
    private File downloadFile(String fromUri, String saveTo,
                              String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {

        if (fromUri != null && saveTo != null) {

            File fileToDownload = new File(saveTo);
            // When saveTo is an existing directory, the file name is guessed from the URL and the
            // file is placed inside that directory.
            if (fileToDownload.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                fileToDownload = new File(fileToDownload, filename);
            }

            // With overwrite off, an existing file is returned untouched, so onHandleIntent still
            // reports it as downloaded without any network access.
            if (!overwrite && fileToDownload.exists()) {
                return fileToDownload;
            }

            // The lock is not reference-counted, so the one release in the finally block frees it.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFile = fileToDownload.getAbsolutePath();

                // DOWNLOADING carries all of the request's extras, with the from-URI and the
                // absolute target path set over them.
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, toFile);
                broadcaster.sendBroadcast(broadcast);
                // The tracker gets its own copy of the request intent, whose extras go into every
                // progress broadcast.
                tracker = new ProgressTracker(fromUri, new Intent(sourceIntent));
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A response whose content type is in the rejected list is dropped;
                    // FileNotFoundException is an IOException, so it takes the error path below
                    // and the method returns null.
                    if (unacceptableMimeTypes != null
                            && HttpDownloader.hasContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpDownloader.saveToFile(connection, fileToDownload, tracker);
                }
                return fileToDownload;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), sourceIntent);
            } finally {
                // Runs on every exit from the try block, including the thrown content-type error,
                // so the lock is released after success and after failure alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Unlike the downloading, progress and downloaded broadcasts, this uses putExtras(Intent),
     * copying the source intent's extras before the from-URI is set.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active tracker, so a transfer still running on the worker
        // thread sees the cancel at its next progress report.
        cancelled = true;
        if (tracker != null) {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand. It is queued only so that the service stops once
        // the queue is done, and must not touch the running download's fields.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields before the download starts, so a cancel arriving on the main thread can
        // be matched against this request.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String saveTo = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // A missing source or target sends an error and skips the download entirely.
        if (url == null || saveTo == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(url, saveTo, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag is checked before the result, so a cancel wins even when a file came
        // back; a null file without a cancel needs no broadcast here because downloadFile already
        // sent the error.
        if (cancelled) {
            broadcastCancelled(url, intent);
        } else if (file != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_FROM_URI, url);
            broadcast.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcaster.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel takes effect while
        // the worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean tsOk = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A cancel without a from-URI stops whatever is running; otherwise it must name
                // the current URL and pass the time check. E.g. with a current timestamp of 500, a
                // cancel stamped 400 is ignored, while one stamped 600 or 0 cancels.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(url) && tsOk)) {
                    cancelled = true;
                    if (tracker != null) {
                        tracker.cancelled = true;
                    }
                    // The cancelled broadcast names the current URL from the field, not the one in
                    // the cancel intent.
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback handed to HttpDownloader.saveToFile; it turns progress reports into ACTION_PROGRESS
     * broadcasts and passes the cancel flag back to the caller.
     */
    final class ProgressTracker implements HttpDownloader.ProgressCallback {

        private String url;
        private long totalBytes;
        private Intent intent;
        // Set on the main thread and read on the worker thread.
        volatile boolean cancelled;

        ProgressTracker(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but no less than 2 MiB
            return Math.max((int) (.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no more progress broadcasts go out and true is returned to the
            // caller.
            if (!cancelled) {
                broadcastProgress(url, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(broadcast);
    }
}
