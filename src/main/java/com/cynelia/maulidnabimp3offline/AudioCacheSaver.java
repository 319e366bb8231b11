/*
 * Saves one registered cache map to its file on IntentService's worker thread and reports the
 * outcome to local receivers. Each request enters the foreground first, looks up the map by file
 * name, saves it with a fresh cancel flag, and broadcasts SAVED, CANCELLED or ERROR. onDestroy
 * cancels the flag of the save in progress, which makes that save stop and leave the old file.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map to its cache file on a worker thread. AudioCacheService registers the map under the file's name
 * (AudioCacheService.putCacheMap) and starts this service, as a foreground service, with that name in FILENAME. The
 * result is a local broadcast SAVED, CANCELLED (the service was destroyed while writing) or ERROR, with the request's
 * extras and FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static public final String EXTRA_FILENAME
        = "com.cynelia.maulidnabimp3offline.extra.FILENAME";

    static public final String BROADCAST_SAVED
        = "com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.SAVED";
    static public final String BROADCAST_CANCELLED
        = "com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.CANCELLED";
    static public final String BROADCAST_ERROR
        = "com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.ERROR";

    /** Set on the worker thread, cancelled from onDestroy on the main thread. */
    private volatile CacheTask cacheTask;
    /**
     * Set in onCreate, before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on the "audio_cache" channel that AudioCacheService makes
     * before it starts them.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        // The IntentService superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The volatile field is read once, so the task cancelled is the one the null check saw.
        CacheTask task = cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A file name with no registered map, or a missing name, is reported as ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;
        if (cacheMap != null) {
            // Each request gets its own flag, so a cancel from onDestroy affects only the save in
            // progress.
            CacheTask task = new CancelFlag();
            cacheTask = task;
            try {
                cacheMap.save(this, filename, task);
                // save returns normally when cancelled, so the flag is what tells CANCELLED from
                // SAVED.
                result = task.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the broadcast to their request.
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        // Set after the copied extras, so the name reported is always the one this request saved.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
