/*
 * Downloads a file from a URI to a local path as a queued background job and reports each stage
 * through local broadcasts: DOWNLOADING before the fetch, PROGRESS while FileFetcher streams, then
 * DOWNLOADED, ERROR or CANCELLED. Start intents are handled one at a time on the IntentService
 * worker thread. Cancel intents are matched on the main thread in onStartCommand against the
 * current job's URI and timestamp, so the two threads share the cancel flags, fromUri and
 * timestamp. Every broadcast copies the request intent's extras, so receivers can tell which
 * request it concerns.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.cynelia.maulidnabimp3offline.FileDownloader.action.CANCEL";
    public static final String BROADCAST_PROGRESS = "com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "com.cynelia.maulidnabimp3offline.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.cynelia.maulidnabimp3offline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.cynelia.maulidnabimp3offline.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.cynelia.maulidnabimp3offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.cynelia.maulidnabimp3offline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.cynelia.maulidnabimp3offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cynelia.maulidnabimp3offline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.cynelia.maulidnabimp3offline.extra.OVERWRITE";
    /**
     * Set in onCreate and used by every broadcast method.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each fetch on the worker thread and flagged from the main thread on cancel,
     * hence volatile.
     */
    volatile ProgressListener progressListener;

    /**
     * URI and timestamp of the job now being handled, written by onHandleIntent and read by
     * onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    /**
     * Once set by a cancel or by onDestroy, this is read after the fetch returns and turns the
     * outcome into a CANCELLED broadcast.
     */
    private volatile boolean cancelled;

    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Resolves the target file, fetches into it and returns it. It returns null on null input, or
     * after broadcasting ERROR for an IOException. Other exceptions, such as the one for an
     * undeterminable file name, are thrown to the caller rather than broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target is joined with a file name that URLUtil guesses from the URI.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }
        // With overwrite off, an existing file is returned without fetching, and the caller still
        // reports it as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        String toFilePath;
        WifiManager.WifiLock wifiLock = null;

        try {
            // A full Wi-Fi lock keeps the radio awake for the transfer. It is not reference
            // counted, so the single release in finally frees it, and a device that refuses the
            // acquire only loses the lock, not the download.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            toFilePath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            // DOWNLOADING goes out before the fetch, so receivers learn the resolved path even if
            // the fetch later fails.
            broadcastManager.sendBroadcast(broadcastIntent);

            // Kept in the field so a cancel arriving on the main thread can flag it mid-fetch; it
            // gets its own copy of the request intent for its progress broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Runs on every exit from the try, including a successful return and an IOException.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message comes from the exception or a string resource and can be null when the
        // exception carries none.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running fetch, so a download still in progress is told to
        // stop when the service is torn down.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is queued too (see onStartCommand); it has nothing left to do here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which any later cancel for this URI then matches.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so without the extra an existing file is fetched again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel that lands after the fetch finished still yields
        // CANCELLED instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean timestampMatch = false;

                // A cancel matches unless both timestamps are set and the cancel's is older. For
                // example, with a current job stamped 1000, a cancel stamped 1000 or 1200 matches
                // and one stamped 900 does not. The timestamp is ignored when the cancel carries
                // no URI, and an empty URI matches nothing.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    timestampMatch = true;
                }
                // A missing URI cancels whatever is downloading; otherwise it must match the current one.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch) {
                    // The worker reports CANCELLED once the fetch has stopped.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Asks the service to stop; onDestroy sets the same flags again, so the fetch
                    // is flagged either way.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed to super, so it is queued like any other and ends the
        // service's start as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts and hands the cancel flag back to the
     * fetcher.
     */
    private final class ProgressListener implements FileFetcher.DownloadListener {

        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;

        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, originalIntent);
            }
            // Hands the cancel flag back to FileFetcher on each progress call, so a cancel set
            // from another thread reaches the fetcher at its next call; no PROGRESS is sent once
            // cancelled.
            return cancelled;
        }

        @Override
        public final int getNotifyThreshold() {
            // Five percent of the total, but never below 2097152 bytes. A 100,000,000-byte file
            // gives 5,000,000; a 10,000,000-byte file gives 2,097,152, as does a total of 0 before
            // setTotalBytes is called.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both the notify threshold and the total sent with each PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                broadcastIntent.putExtras(originalIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
