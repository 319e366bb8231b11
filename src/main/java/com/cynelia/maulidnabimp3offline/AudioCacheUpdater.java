/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread, and answers
 * every request, accepted or not, with exactly one local broadcast. onStartCommand puts the
 * service in the foreground before passing the intent on to the queue. onHandleIntent then finds
 * or loads the cache map, marks the item, saves it and reports. The only state shared across
 * threads is cacheTask: the worker sets it for each request and onDestroy cancels it, so a load or
 * save in progress stops and the request ends as CANCELLED.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one. The request
 * (SET_DOWNLOADED, started as a foreground service) names the file in AUDIO_CACHE_FILENAME and the item in KEY and
 * PATH. The file's map is the one registered with AudioCacheService, or else the file as it is on disk (a missing
 * file starts empty). The item is marked downloaded with that path and the file is written. The result is a local
 * broadcast SAVED, CANCELLED or ERROR with the request's extras (so AUTOPLAY and AUTOPLAY_INTENT come back), KEY and
 * PATH.
 */
public class AudioCacheUpdater extends IntentService {

    static public final String ACTION_SET_DOWNLOADED
        = "com.cynelia.maulidnabimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED";

    static public final String EXTRA_AUDIO_CACHE_FILENAME
        = "com.cynelia.maulidnabimp3offline.extra.AUDIO_CACHE_FILENAME";
    static public final String EXTRA_KEY
        = "com.cynelia.maulidnabimp3offline.extra.KEY";
    static public final String EXTRA_PATH
        = "com.cynelia.maulidnabimp3offline.extra.PATH";

    static public final String BROADCAST_SAVED
        = "com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.SAVED";
    static public final String BROADCAST_CANCELLED
        = "com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.CANCELLED";
    static public final String BROADCAST_ERROR
        = "com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.ERROR";

    /** Set on the worker thread, cancelled from onDestroy on the main thread. */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        // The superclass queues the intent for onHandleIntent and stops the service once the queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the null check and the cancel see the same task even if the
        // worker replaces it meanwhile.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // Stays ERROR for a wrong action, a missing or empty extra, or an IOException from load or
        // save.
        String result = BROADCAST_ERROR;
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())
                && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
            // A fresh task for each request; load and save poll it, so a cancel from onDestroy
            // cuts only the current request short.
            CacheTask task = new CancelFlag();
            cacheTask = task;
            try {
                // A map AudioCacheService already holds for this file is edited in place, so the
                // saved file and the map in memory agree.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(null);
                    try {
                        cacheMap.load(this, filename, task);
                    } catch (FileNotFoundException notFound) {
                        // No file yet: it is written with this item alone.
                    }
                }
                // A cancel during load leaves the map unchanged and unsaved.
                if (!task.isCancelled()) {
                    cacheMap.setDownloadedFlag(key, true);
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                    cacheMap.setPath(key, path);
                    cacheMap.save(this, filename, task);
                }
                // Checked again after save, so a cancel at any point reports CANCELLED rather than
                // SAVED.
                result = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            // The request's extras are copied first; KEY and PATH are then put explicitly, and
            // they are null when the request lacked them.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_KEY, key);
        broadcastIntent.putExtra(EXTRA_PATH, path);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
