/*
 * Keeps the current audio cache map, which maps download URIs (keys) to cached file paths and
 * states, and coordinates separate worker services through local broadcasts: a loader and a saver
 * for named cache files, an updater for other cache files, and a file downloader. Start commands
 * and binder calls ask for loads, saves, downloads and deletes. Four inner receivers take each
 * worker's result, update the map, the pending-download set and the foreground notification, and
 * rebroadcast the outcome under AudioCache.broadcast actions. A static registry holds maps by
 * filename. lastChangeTime against lastSaveTime decides whether a save is needed, and
 * activeDownloads holds the service in the foreground until it drops to zero.
 */
package com.cynelia.maulidnabimp3offline;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so the maps stay reachable after this service instance is destroyed; it is reached
     * through putCacheMap and the public getCacheMap. It stays null until the first putCacheMap
     * call with a non-empty name.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * A null map removes the entry, and a null or empty filename does nothing. The
     * ConcurrentHashMap is created on first use, so putCacheMap("a", null) on a fresh registry
     * creates an empty registry and removes nothing.
     */
    public static void putCacheMap(@Nullable String filename, @Nullable AudioCacheMap map) {
        if(filename  != null && filename.length() > 0) {
            if (AudioCacheService.cacheRegistry == null) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheRegistry != null) {
                if (map == null) {
                    AudioCacheService.cacheRegistry.remove(filename);
                } else {
                    AudioCacheService.cacheRegistry.put(filename, map);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(@Nullable String filename) {
        if(filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Acts only on results for savingFilename, the save now in flight, and ignores results for any
     * other name. Each of the three outcomes clears savingFilename so that the same file can be
     * saved again, and then loads nextFilename if that names a file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on SAVED, to the time the save started, so changes
                    // made while it ran still count as unsaved. After CANCELLED or ERROR,
                    // hasUnsavedChanges stays true and the next save request still writes.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadFile already clears nextFilename when it starts that load. The next line
                    // also clears it when loadFile skips the load because the same name is already
                    // loading.
                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }  else if ("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader results in two modes. In the plain mode the loader filled the map for
     * currentFilename. In merge mode (MERGE_AND_DELETE, started by mergeAndDeleteCache) another
     * cache file was loaded so that its items could be folded into the current map, after which
     * that file is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.MERGE_AND_DELETE", false);
                    boolean doBroadcast = false;
                    if(mergeAndDelete) {
                        // Merge mode never merges a file into itself; a result for the current
                        // file falls through with doBroadcast still false, so nothing is
                        // announced.
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
                            if (otherMap != null) {
                                if(otherMap != null) {
                                    // The loaded map becomes the live map, so it needs this
                                    // instance's listeners. Otherwise deletions and state changes
                                    // on it would reach no one.
                                    otherMap.mapListener = mapListener;
                                    otherMap.statusListener = mapStatusListener;
                                    if (otherMap != cacheMap && cacheMap != null) {
                                        // The map in use is merged into the loaded one, and the
                                        // loaded one is then kept under currentFilename. The
                                        // merged result therefore carries the current file's name,
                                        // and the other file's entry is dropped from the registry
                                        // below.
                                        otherMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = otherMap;
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                                // The merged file is removed from disk in the background. The
                                // empty callback means a failed delete is not reported.
                                File curFile = getFileStreamPath(filename);
                                final String filePath = curFile.getAbsolutePath();
                                if (curFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(filePath);
                                }
                                // Marking the file as not found makes later mergeAndDeleteCache
                                // calls for it skip the loader, so it is merged only once.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    AudioCacheService.cacheRegistry.remove(filename);
                                }
                                doBroadcast = true;
                            }
                        }
                        if(doBroadcast) {
                            // The merge changed the map, so the change time moves forward and the
                            // next saveCurrentCache writes the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // switchToFile merges the map in use into the one the loader
                            // registered, so items set while loading carry over. If no map is
                            // registered, switchToFile creates one and calls loadFile, which does
                            // nothing because loadingFilename still equals filename until the line
                            // below clears it.
                            switchToFile(filename, true);
                            if(filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.MERGE_AND_DELETE", false);
                // A missing merge source is recorded so it is not requested again. loadingFilename
                // is untouched because merge loads never set it.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without a broadcast. The file is not marked as not
                // found, so a later mergeAndDeleteCache call tries it again.
                if(!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * made on behalf of a cache file that is not current. A key counts against activeDownloads
     * only if this instance holds it as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // If the autoplay target is gone, the CanceledException is ignored
                                // and the download still counts as done.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Removing the key before the counter drops keeps the set and the counter in
                    // step. A null set stands for an empty one, so the set is dropped once its
                    // last key goes.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // At zero the counter is clamped so it never goes negative. Any changes
                        // are saved and the service leaves the foreground, removing the download
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Keys this instance never tracked are still announced as DOWNLOADED, but
                        // the counter is untouched.
                        broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.KEY");
                // CANCELLED and ERROR from the updater send no broadcast of their own; they only
                // release the pending key and its count.
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.KEY");
                if(key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles downloader events. isMyDownload is true when the request named currentFilename.
     * Events for other cache files are handled only if the current map already has that URI, so a
     * shared URI updates both files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String requestFilename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isMyDownload = (requestFilename != null && requestFilename.equals(currentFilename));

            if ("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI");
                // Marks the item as DOWNLOADING and records it as pending, so later DOWNLOADED,
                // CANCELLED or ERROR events for it count against activeDownloads.
                if(fromUri != null && fromUri.length() > 0 && (isMyDownload || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if(isMyDownload || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH");
                        // The downloaded flag is set before the state change, so the listener
                        // broadcast for DOWNLOADED already sees the flag.
                        cacheMap.setDownloadedFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This reduces to isMyDownload or isPendingDownload(fromUri). It must be
                        // read before the removal below, because once the key is gone
                        // isPendingDownload would return false and the counter would never drop.
                        boolean activeDownload = (!isMyDownload && isPendingDownload(fromUri)) || isMyDownload;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the updater gets a copy of all the downloader's
                    // extras plus the file, key and path, so that file's record is updated even
                    // though it is not loaded. This runs even when the current map also held the
                    // URI.
                    if(!isMyDownload) {
                        String path = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH");
                        if (requestFilename != null && !requestFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty() ) {

                            Intent updaterIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // intent is the received broadcast and is already used above, so this
                            // check always passes.
                            if(intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUDIO_CACHE_FILENAME", requestFilename);
                            updaterIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                // Each handled action returns so no later branch runs. DOWNLOADING needs no return
                // because none of the later actions can match it.
                return;
            }

            if ("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isMyDownload || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.cynelia.maulidnabimp3offline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cynelia.maulidnabimp3offline.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH");
                    // Shows just the file name: the part after the last '/' or, when there is
                    // none, after the last '\'. For example "/files/audio_cache/a.mp3" gives
                    // "a.mp3", and "song.mp3" stays whole.
                    String name = "";
                    if (toPath != null) {
                        name = toPath;
                        int idx = name.lastIndexOf('/');
                        if (idx < 0) {
                            idx = name.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            name = name.substring(idx + 1);
                        }
                    }
                    // Reuses the single builder and posts under the same id that startForeground
                    // used, so the progress bar replaces the foreground notification instead of
                    // adding a new one.
                    Notification n = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, n);

                }
                return;
            }

            if ("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isMyDownload || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Only downloads from the current file, or ones recorded as pending, hold a
                    // count. Other cancellations change the item state only.
                    if (isMyDownload || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isMyDownload || cacheMap.hasItem(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE");
                    // The downloader's message goes out in the FILE extra. Without one,
                    // broadcastError sends an empty FILE.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isMyDownload || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the map's file-deletion results and turns them into a DELETED broadcast or, on
     * failure, an error carrying a localized message with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(@NonNull String key, @NonNull String path, boolean success) {
                if (success) {
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
        }
    };

    /**
     * The map for currentFilename. switchToFile and the merge path replace it, and onDestroy sets
     * it to null, which is why the public accessors check for null. It is built here before
     * mapStatusListener is assigned, so its status listener is attached in onCreate.
     */
    AudioCacheMap cacheMap  = new AudioCacheMap(mapListener);

    /**
     * Start time of the last save that reported SAVED. It is compared with lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Start time of the save now in flight. It is copied into lastSaveTime when that save
     * succeeds.
     */
    private long savingTime;
    /**
     * Updated on every map status change, merge and load, so any of these marks the cache unsaved.
     */
    private long lastChangeTime;
    /**
     * Empty until a file is chosen. startSaver and loadFile ignore empty names, so until then
     * nothing is written or read.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or "" when none. It stays null until onCreate registers the
     * saver receiver.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, or "" when none. Merge loads do not set it.
     */
    private String loadingFilename;
    private String nextFilename = "";

    /*
     * Manage the notification shown by the audio cache service
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once, on the "audio_cache" channel that onCreate creates for Android O and later.
     * setOnlyAlertOnce keeps the repeated progress updates from alerting again. The builder is
     * shared, so text set for one notification stays until a caller resets it, as downloadFile
     * does with "".
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private AudioCacheApi.StatusListener externalStatusListener;

    /**
     * Every state change on the map counts as an unsaved change, is broadcast as STATUS_CHANGE,
     * and is passed to the external listener when one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state);
            if(externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Writes only when something changed since the last successful save. Before a file is chosen,
     * startSaver ignores the empty name.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Stores the flag in the private "AudioCacheService" preferences under "notfound_" plus the
     * filename, which mergeAndDeleteCache reads. apply writes to disk in the background.
     */
    private static void markNotFound(@Nullable Context context, @Nullable String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_"  + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap map) {
        // A second request for the file already being saved is dropped, and no new savingTime is
        // taken.
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, so it is in the
            // registry by the time the saver runs. On Android O and later
            // ContextCompat.startForegroundService starts the saver as a foreground service, and
            // on older versions it uses startService.
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Adopts the map registered under filename, or creates an empty one and asks the loader to
     * fill it. With mergeCurrent true, the items of the map in use are merged into the adopted
     * map.
     */
    private void switchToFile(@Nullable String filename, boolean mergeCurrent) {
        AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
        if (otherMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // A registered map may have had its listeners removed by the onDestroy of an earlier
            // instance, so they are attached again before it becomes live.
            otherMap.mapListener = mapListener;
            otherMap.statusListener = mapStatusListener;
            if (mergeCurrent && cacheMap != null && otherMap != cacheMap) {
                otherMap.mergeFrom(cacheMap);
            }
            cacheMap = otherMap;
        }
        currentFilename = filename;
    }

    /**
     * For example, a save that starts at 100 ms while a change lands at 150 ms sets lastSaveTime
     * to 100 on SAVED, so 150 > 100 and the cache still counts as unsaved.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ServiceBinder for this instance on each bind. Returning true from onUnbind
        // below makes Android call onRebind on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any receiver is registered below or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads go to a folder in the app's files; the maps read it through getDirectory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance channel that is hidden on the lock screen and has no badge, lights
            // or vibration, so download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared AudioCacheMap.EMPTY placeholder so this instance never writes into
        // it.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // mapStatusListener is declared after cacheMap, so it was still null when the field
        // initializer built the map. It is attached here instead.
        cacheMap.statusListener = mapStatusListener;

        if(downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.cynelia.maulidnabimp3offline.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // The in-flight markers are reset to "" together with registration, so names left
                // by a previous instance cannot block new saves or loads.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.cynelia.maulidnabimp3offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are removed first so no late result touches state during teardown. The
        // final save below is still started, but its result will not reach this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map in use is registered under currentFilename in the static registry.
        saveCurrentCache();
        if(cacheMap != null) {
            // The map can outlive this instance in the static registry, so its listeners are
            // removed to stop callbacks into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only start the service and do nothing else here.
        if ("com.cynelia.maulidnabimp3offline.AudioCache.action.START".equals(action)) {
        } else if ("com.cynelia.maulidnabimp3offline.AudioCache.action.SAVE_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
            // A save or load request with no name falls back to the current file. If neither
            // exists, the empty name makes startSaver or loadFile do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed. Without it, the
            // current map is written even if unchanged.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if ("com.cynelia.maulidnabimp3offline.AudioCache.action.LOAD_CACHE".equals(action)) {
            String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if ("com.cynelia.maulidnabimp3offline.AudioCache.action.SET_ITEM".equals(action)) {
        } else if ("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD".equals(action)) {
            downloadFile(intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT"));
        } else if ("com.cynelia.maulidnabimp3offline.AudioCache.action.DELETE".equals(action)) {
            deleteCache(intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it while no
        // start command is pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean requestDownload(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already on disk, or is handed to the
     * downloader. It returns false when there is no map, the key is empty, or CachePolicy is
     * disabled.
     */
    public boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A key that is already pending returns before the counter is raised, so one download is
        // never counted twice.
        if(isPendingDownload(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter goes up and the service enters the foreground before the cache and policy
        // checks, so every path through here runs with the download notification shown. The paths
        // that start no download take the count back down.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if(cacheMap != null && key != null && key.length() > 0) {
            // A cached entry counts only if its file still exists. A missing file falls through
            // and is downloaded again.
            if(!overwrite && cacheMap.contains(key)) {
                String path = cacheMap.getPath(key);
                File existingFile = new File(path);
                if(existingFile.exists()) {
                    // The counter raised above is given back right away, since no download is
                    // started for a cached file.
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key,path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Counting example: queuing A takes activeDownloads from 0 to 1 and queuing B takes it
            // to 2. A finishing gives 1, and B finishing gives 0, which saves the cache and ends
            // the foreground state.
            if(CachePolicy.isEnabled()) {
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The temporary path is stored in the map before the downloader starts, so the
                // TO_PATH sent below and the map agree.
                String path = cacheMap.getTempPath(key);

                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request. The downloader receiver compares
                // it with currentFilename to decide isMyDownload.
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false, whatever the caller passed. The caller's flag
                // only controlled the already-cached check above.
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cynelia.maulidnabimp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }

        // Reached when no download started, so the count taken at entry is returned and the
        // foreground state is ended if it was the last one.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground(true);
        }
        return false;
    }

    public boolean deleteCache(String key) {
        // Returns true once the policy is enabled and the key is cached, even if the path is empty
        // or the delete has not finished. The outcome arrives later as a DELETED or ERROR
        // broadcast.
        if(cacheMap != null && key != null && key.length() > 0 && CachePolicy.isEnabled() && cacheMap.contains(key)) {
            final String path = cacheMap.getPath(key);
            if(path != null && path.length() > 0) {
                File existingFile = new File(path);
                if(existingFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // Runs when the background delete finishes. It works on whatever
                                // map is in cacheMap at that moment.
                                cacheMap.setDownloadedFlag(key, false);
                                cacheMap.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                } else {
                    // If the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloadedFlag(key, false);
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the loader for another cache file in merge mode. The merge itself happens in
     * AudioCacheLoaderReceiver. Files marked as not found and the current file are skipped.
     * loadingFilename is not set, so this can run alongside a plain load.
     */
    public void mergeAndDeleteCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void saveCacheFile(String filename) {
        startSaver(filename, cacheMap);
    }

    final void loadFile(String filename) {
        // A repeat request for the file already loading is dropped. loadingFilename is set before
        // the service starts, so a second call made right after also sees it.
        if(filename != null && filename.length() > 0  && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if(filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * There are three cases. The same name does nothing. With no current file yet, the in-memory
     * map is merged into the new file's map, so items added before any file was chosen carry over.
     * Otherwise the old map is saved under its own name first, then the switch happens without
     * merging.
     */
    public void setCurrentCache(@Nullable String filename) {
        if(filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // The old map is registered even if startSaver skips because a save of that name
                // is already running, so switching back later finds the map in memory instead of
                // reloading it.
                putCacheMap(currentFilename, cacheMap);
                // Writes the old file whether or not it changed, since the switch below replaces
                // the map in use.
                saveCacheFile(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * After onDestroy there is no map, and callers get CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean containsItem(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    /**
     * Delegates to contains, which downloadFile and deleteCache treat as "cached", while
     * containsItem uses hasItem.
     */
    public boolean isCached(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }
    /**
     * Returns "" when there is no map.
     */
    public String getCachePath(@Nullable String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }
    public void setDownloaded(@Nullable String key,boolean downloaded) {
        if(cacheMap != null) {
            cacheMap.setDownloadedFlag(key, downloaded);
        }
    }
    public void setItemStatus(@Nullable String key, @Nullable CacheItem.CacheState status) {
        if(cacheMap != null){
            cacheMap.setState(key, status);
        }
    }

    public void setProgress(@Nullable String key, int progress) {
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Only QUEUED and DOWNLOADING items are cancelled. The pending set and the counter are updated
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String key) {
        if(cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if(state ==  CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.cynelia.maulidnabimp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Keys of downloads this instance tracks. It is null whenever empty and is created again on
     * the next add.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe: a null set or a null key returns false.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Number of downloads holding the foreground notification. Every decrement is clamped at zero,
     * and reaching zero saves the cache and ends the foreground state.
     */
    private int activeDownloads;

    // Send broadcasts
    LocalBroadcastManager broadcastManager;

    /**
     * All broadcasts are local to the app and carry CATEGORY_DEFAULT. This one tells listeners
     * that no download was needed because the file is on disk at path.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum name string in STATUS, and the key goes in FILE.
     */
    final void broadcastStatusChanged(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.STATUS", state.name());
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so the action alone does not say which
     * operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an empty FILE extra and no ERROR_MESSAGE, for failures that come with no key or text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The message goes in ERROR_MESSAGE and the key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

}
