/*
 * Downloads one URL into a file with HttpURLConnection. It checks the status and the content type
 * before opening the file, then streams the body in 16 KB chunks and reports progress every
 * threshold bytes to a listener. The listener can stop the read by returning true from onProgress.
 * A cancel or a failed copy deletes the target, and the connection is disconnected on every path.
 */
package com.cynelia.maulidnabimp3offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL over HTTP(S) into a file, reporting progress to a listener that can cancel it. */
public final class FileFetcher {

    public interface DownloadListener {
        /** Called with the bytes fetched so far; returning true stops the fetch. */
        boolean onProgress(long bytes);

        /** The number of bytes between two progress reports. */
        int getNotifyThreshold();

        void setTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    /**
     * Fetches fromUri into toFile. A reply whose content type is one of unacceptableMimeTypes, or whose status is not
     * 2xx, fails with an IOException and leaves no file. A cancel (onProgress returning true) returns normally, also
     * leaving no file.
     */
    public static void fetch(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Allows 15 s to connect and 30 s between reads; the default of 0 would wait without
            // end on a stalled server.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before toFile is opened, so this method writes
            // nothing for it.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops the parameters and the case before the lookup: "Text/HTML; charset=UTF-8"
                // becomes "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            if (listener != null) {
                // An unknown length, reported by the connection as -1, reaches the listener as 0.
                listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            }
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                long total = 0;
                // With no listener the first mark is Long.MAX_VALUE, which total never reaches, so
                // the loop never calls into a null listener.
                long nextReport = listener != null ? listener.getNotifyThreshold() : Long.MAX_VALUE;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (total >= nextReport) {
                        // The next mark is one threshold past the bytes actually read, not past
                        // the old mark. With a threshold of 4096, a first 16384-byte read reports
                        // 16384, and the next report comes at 20480 or later.
                        nextReport = total + listener.getNotifyThreshold();
                        if (listener.onProgress(total)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
                // A last report with the full count, so the listener sees the final total even
                // when it falls between two marks.
                if (!cancelled && listener != null) {
                    listener.onProgress(total);
                }
            } catch (IOException e) {
                // A failed read or write leaves a partial file, which is removed before the
                // exception goes on.
                toFile.delete();
                throw e;
            }
            if (cancelled) {
                // A part-fetched file is not kept: a later fetch that finds the file would take it as complete.
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
