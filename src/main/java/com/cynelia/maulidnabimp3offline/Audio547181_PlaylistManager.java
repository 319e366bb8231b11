/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which sets the field and also persists the value to private preferences so
 * the static status helpers can read it from other components. Results go out as local broadcasts,
 * and a loaded or expanded playlist is kept in the static currentPlaylist that a later SAVE
 * writes. A CANCEL intent is acted on in onStartCommand on the main thread, flagging the loader or
 * builder the worker is using.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547181_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.SAVE";
    private static final String ACTION_PREFIX = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.";
    private static final String PREFS_NAME = "com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance; other classes read and replace it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Holds the loader of the latest LOAD or SAVE; each job replaces it, and onStartCommand and
     * onDestroy reach into it to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio547181_PlaylistManager() {
        super("Audio547181_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, which loadPlaylist treats as no age limit, so a playlist loaded
     * through this intent is never reported STALE; the one-day default applies only when the extra
     * is absent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio547181_PlaylistManager.class);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN until a job has written one, so
     * callers can query progress without binding to the service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains(SHARED_PREF_STATUS)) {
            return PlaylistStatus.UNKNOWN;
        }
        return PlaylistStatus.valueOf(preferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The stored status keeps its last value after a job ends, so this turns false once a load
     * reaches FRESH, STALE, NOT_FOUND or an error state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, before the intent is queued, because onHandleIntent processes
        // intents one by one and a cancel queued behind the running job would only be seen after
        // it finished; the queued CANCEL later matches no action in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    this.playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whichever loader or
                // builder is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, so destroying the service does not interrupt the
        // write.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
                this.playlistStore.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
            }
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistId;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAgeMilliSecs = intent.getLongExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A cancel that arrives after loadPlaylist succeeded still wins here: status
                // becomes CANCELLED_LOADING and no PLAYLIST_LOADED broadcast goes out, even though
                // AudioService.onPlaylistLoaded has already been called.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status sent comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot of the static so the whole job works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources res = getResources();
                    // All four array ids must be supplied; an id of 0 names no resource, and
                    // Resources.getStringArray throws for an unknown id.
                    int filesArrayId = intent.getIntExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off; a null filename with the flag set
                    // still tries to save, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a cancel that arrived while the
                    // job was queued skips the build entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null && res != null) {
                        this.playlistBuilder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (this.playlistBuilder != null) {
                            String[] files = res.getStringArray(filesArrayId);
                            String[] titles = res.getStringArray(titlesArrayId);
                            String[] descriptions = res.getStringArray(descriptionsArrayId);
                            String[] trackTypes = res.getStringArray(trackTypesArrayId);
                            Playlist.PlaylistBuilder builder = this.playlistBuilder;
                            // Copied so the expanded playlist keeps the source's metadata.
                            builder.creator = unexpandedPlaylist.creator;
                            builder.annotation = unexpandedPlaylist.annotation;
                            builder.info = unexpandedPlaylist.info;
                            builder.image = unexpandedPlaylist.image;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Reached after a build; isCancelled is true when a cancel hit the builder
                    // during addTracks or build, which sends the job to CANCELLED_EXPANDING below.
                    if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The broadcast that follows replaces currentPlaylist with the expanded
                            // playlist, so a later SAVE writes the expanded tracks.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving runs after the expanded broadcast, so listeners hear
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // No current playlist to expand, so the error carries neither filename nor
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever playlist the last load, expand or setCurrentPlaylist left in the
                // static; savePlaylist reports ERROR_SAVING when that is null.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Uses commit rather than apply so the value is on disk before the caller sends its broadcast,
     * letting a receiver that calls readStatus see the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it was opened and is fresh enough; every null return has
     * already set a status, except a cancel without failure, which leaves LOADING for
     * onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) {
            return null;
        }
        try {
            long startTime = System.currentTimeMillis();
            this.playlistStore.open(this, filename);
            if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
                if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is measured from when the load began; for example with a one-day limit of
            // 86,400,000 ms a file stamped two hours earlier (7,200,000 ms) is FRESH, one stamped
            // 25 hours earlier is STALE, and a timestamp in the future gives a negative age that
            // is also STALE unless the limit is non-positive.
            long age = startTime - this.playlistStore.timestamp;
            // A non-positive maximum age accepts a playlist of any age
            if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                Playlist loadedPlaylist = this.playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, then reports SAVED or
     * ERROR_SAVING depending on whether save threw an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path arrives with status EXPANDED; being in SAVING
        // also keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        boolean done = false;
        // The new loader wraps the playlist to be written and replaces any loader left from an
        // earlier job.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            done = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (done) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is read from the field, so callers set the failing status before calling
     * this; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Stored before sending so a receiver that calls getCurrentPlaylist on this broadcast
            // gets the playlist it announces.
            currentPlaylist = playlist;
            intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // As with loading, the static is updated before the broadcast, so a SAVE queued after
            // this job writes the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sent only after save returned without an IOException; the filename lets receivers tell which
     * save finished.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
