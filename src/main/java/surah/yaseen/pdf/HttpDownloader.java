/*
 * Opens HTTP connections with optional headers, checks response content types, and streams a
 * response body to disk. saveToFile checks for a 2xx code and passes the content length to the
 * callback. It copies the body into a .part file while reporting progress, and renames that file
 * over the target only when the copy finishes without being stopped. The connection is always
 * disconnected, and the partial file is removed on any failure or stop.
 */
package surah.yaseen.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads over HttpURLConnection for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * Told the total size before the body is read, and the bytes read so far after each chunk and
     * at the end. Returning true from reportProgress stops the download.
     */
    public interface ProgressCallback {
        int getChunkSize();

        boolean reportProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a connection to url. The Accept header and the User-Agent are set only when given.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, and zero means waiting without a limit.
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's content type, without parameters and ignoring case, is one of
     * types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // For a header of audio/mpeg; charset=binary, only audio/mpeg is compared.
        String mimeType = contentType.split(";", 2)[0].trim();
        for (String type : types) {
            // Null entries in types are skipped.
            if (type != null && mimeType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. The body goes to a partial file beside it that replaces
     * file only when the whole body has arrived, so a failed or cancelled download leaves nothing
     * at file.
     */
    public static void saveToFile(HttpURLConnection connection, File file, ProgressCallback callback) throws IOException {
        try {
            int code = connection.getResponseCode();
            // Any non-2xx code, such as 404, fails before the body is read or any file is created.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that value as is.
            callback.setTotalBytes(connection.getContentLength());
            File partial = new File(file.getPath() + ".part");
            boolean saved = false;
            try {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partial);
                boolean complete;
                try {
                    complete = copy(in, out, callback);
                } finally {
                    out.close();
                    in.close();
                }
                if (complete) {
                    // Removes any older file first, so the rename does not have to replace one.
                    file.delete();
                    saved = partial.renameTo(file);
                    if (!saved) {
                        throw new IOException("Unable to rename " + partial + " to " + file);
                    }
                }
            } finally {
                // Covers a stopped copy, an exception thrown during the copy and a failed rename.
                if (!saved) {
                    partial.delete();
                }
            }
        } finally {
            // Runs even when the response code check throws.
            connection.disconnect();
        }
    }

    /**
     * Returns false when the callback stopped the copy.
     */
    private static boolean copy(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // A chunk size of 0 makes every read report progress.
        long nextReport = callback.getChunkSize();
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
            // With a chunk size of 100000 and full 8192-byte reads, the first report comes at
            // 106496 bytes and the next at 212992, the first total at or past 206496.
            if (total >= nextReport) {
                if (callback.reportProgress(total)) {
                    return false;
                }
                // The next threshold counts from the bytes actually read, not from the previous
                // threshold.
                nextReport = total + callback.getChunkSize();
            }
        }
        // A final report always follows the last read, so the callback sees the full total and can
        // still stop the download, which discards the partial file.
        return !callback.reportProgress(total);
    }
}
