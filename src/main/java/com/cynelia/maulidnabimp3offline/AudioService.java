/*
 * Owns the single MediaPlayer and the playback state, and keeps the bound screens, the
 * notification and the playlist's playerState in step through setState. Commands arrive through
 * onStartCommand; play and playTrack pick and prepare a track, and the MediaPlayer callbacks move
 * on, retry or fail. A player is always released before a new one is made, and each callback
 * checks that it came from the current player. The static instance lets playlist managers on other
 * threads reach the service, and they post their work to its main-thread handler.
 */
package com.cynelia.maulidnabimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist, one at a time, with a MediaPlayer. The
 * screens bind it (action START) and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it tells them
 * what happens through local broadcasts (category DEFAULT).
 *
 * A PLAY intent that names a playlist the service does not hold (a download finished while no screen was on it)
 * sends the playlist's LOAD intent and plays the track when the manager hands the loaded playlist over through
 * onPlaylistLoaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is also the state before the
     * first track.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String PREFIX = "com.cynelia.maulidnabimp3offline.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The launch extra a screen reads when it is opened from the playback notification. */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_service";
    /** How many times a remote track that fails is prepared again before the service gives up on it. */
    static final int MAX_RETRIES = 3;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** How many times the current remote track has been prepared again after an error; 0 for a new track. */
    int retryCount;

    /**
     * Returned for every bind.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so work posted by the playlist managers' worker threads runs on
     * the same thread as the service's lifecycle callbacks.
     */
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next release; guards the MediaPlayer calls that need a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Taken from the binding or starting intent and echoed in each state broadcast; kept when an
     * intent lacks the extra.
     */
    private int playerType;
    private String nowPlayingText = "";
    /** Play the pending track as soon as its playlist is handed over (see onPlaylistLoaded). */
    private boolean autoPlay;
    /**
     * What a PLAY intent for another playlist asked for, kept until that playlist is handed over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The old value is the default, so a bind without the extra keeps the last type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Each explicit command starts the track's retry budget at zero.
                retryCount = 0;
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    retryCount = 0;
                    // playTrack always starts the track from the beginning, even when the index
                    // did not change.
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    retryCount = 0;
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    playTrack(playlist.getCurrentIndex());
                }
            }
        }
        // If the process is killed, the system does not recreate the service; only a new command
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        // Drops posted playPendingTrack and reload work, so none of it runs on a destroyed
        // service.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /** Called by a playlist manager (on its worker thread) when it has read a playlist from its file. */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = instance;
        if (service != null && loadedPlaylist != null) {
            // The checks run on the main thread, where autoPlay and the pending fields are
            // changed.
            service.handler.post(() -> service.playPendingTrack(loadedPlaylist));
        }
    }

    /**
     * Called by a playlist manager when the playlist's file was missing and it built the playlist from the template
     * instead. The manager saves the result after expanding, so a pending play request loads it again, once: a
     * playlist that can't be saved is not expanded and loaded over and over.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = instance;
        if (service != null && expandedPlaylist != null) {
            service.handler.post(() -> {
                // pendingLoadIntent is cleared after one resend, so a second expansion of the same
                // playlist finds it null and sends nothing.
                if (service.isWaitingFor(expandedPlaylist) && service.pendingLoadIntent != null) {
                    service.sendLoadIntent();
                    service.pendingLoadIntent = null;
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a playlist over; the track playing now goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist learns the current state at once, since setState only updates the
            // playlist held at that time.
            playlist.playerState = state;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current track is played from its URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in the current track in ms, -1 if no track is prepared. */
    public int getCurrentPosition() {
        // MediaPlayer position and duration calls are not valid before preparation, hence the -1.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 if no track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Ignored until prepared; onSeekComplete reports the position reached.
            mediaPlayer.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are reported, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(Intent intent) {
        // -1 when the intent names no track; it is corrected below.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id that differs from the held playlist's, or any id while none is held, defers
        // playing until that playlist is loaded.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, trackIndex, intent.getStringExtra(EXTRA_TITLE),
                    intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with current index 2 plays track 2; with no valid current index it
        // plays track 0.
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Same index and same uri and type; a different track swapped in at the same index does
        // not count.
        boolean sameTrack = trackIndex == playlist.getCurrentIndex() && currentItem != null
                && currentItem.isSameAs(playlist.getItem(trackIndex));
        // A paused same track resumes where it was, without a new prepare. A different track, or
        // the same one after a stop, is prepared afresh. The same track that is Playing or
        // Preparing is left alone.
        if (sameTrack && state == PlaybackState.Paused) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playTrack(trackIndex);
        }
    }

    private void waitForPlaylist(String playlistId, int trackIndex, String title, PendingIntent loadIntent) {
        // Replaces any earlier pending request, so only the last PLAY for an unloaded playlist is
        // played.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        pendingLoadIntent = loadIntent;
        autoPlay = true;
        if (title != null) {
            // Shows the requested title while the playlist loads.
            setNowPlayingText(title);
        }
        sendLoadIntent();
    }

    private boolean isWaitingFor(Playlist candidate) {
        // autoPlay false means the request was served or dropped, or was never made.
        return autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(candidate.id);
    }

    private void sendLoadIntent() {
        // Without a load intent nothing will hand the playlist over, so the wait is dropped.
        if (pendingLoadIntent == null) {
            autoPlay = false;
            return;
        }
        try {
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent ends the wait in the same way.
            autoPlay = false;
        }
    }

    private void playPendingTrack(Playlist loadedPlaylist) {
        // An empty playlist is ignored but the wait stays, so a later load of the same playlist
        // can still play.
        if (!isWaitingFor(loadedPlaylist) || loadedPlaylist.size() == 0) {
            return;
        }
        // Cleared before playing, so a second load of the same playlist does not restart the
        // track.
        autoPlay = false;
        setPlaylist(loadedPlaylist);
        retryCount = 0;
        // The pending index falls back to the first track, as in play.
        playTrack(loadedPlaylist.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
    }

    /** Starts preparing the playlist's track at trackIndex; it starts playing when it is prepared. */
    private void playTrack(int trackIndex) {
        // Releasing first also clears prepared, so position and duration read -1 until the new
        // track is ready.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getItem(trackIndex);
        // Screens hear of the new track before its text and the Preparing state follow.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(describe(currentItem));

        mediaPlayer = new MediaPlayer();
        // Keeps the CPU awake during playback with the screen off; this needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets live under the playlist's folder: folder "x" and uri "a.mp3" open
                // "x/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // The player keeps its own reference to the file, so the descriptor can be
                    // closed once setDataSource returns.
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset name or URL stops the service and reports the track, with no retry.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Only the current player counts; a player replaced by a later playTrack must not start.
        if (player != mediaPlayer) {
            return;
        }
        prepared = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        // The playlist moves on in its play order (shuffled or not): ONE_TRACK stays on the track, ALL_TRACKS wraps
        // round, and OFF leaves no current track after the last one, where playback stops.
        retryCount = 0;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            // Assets are never retried. A remote track is prepared up to MAX_RETRIES more times:
            // counts 0, 1 and 2 retry, so at 3 the fourth error fails, after four attempts in all.
            if (!currentItem.isAsset() && retryCount < MAX_RETRIES) {
                retryCount++;
                playTrack(playlist.getCurrentIndex());
            } else {
                fail();
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (player == mediaPlayer && prepared) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            // The position read after the seek, in ms.
            intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
            broadcast(intent);
        }
    }

    /** The current track can't be played: the service stops and tells the screens why. */
    private void fail() {
        // Read before stop, with the same title-or-uri choice as describe.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
    }

    private void pause() {
        // A pause while Preparing is ignored, and the track starts when it is prepared.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but the service keeps running while screens are bound
        // to it.
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release, so no getter calls into a released player.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private static String describe(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Mirrors the state into the playlist, so screens that read it there see the same
            // value.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the enum's name, so receivers get a string to parse.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Called on every change; Preparing matches no branch there, so the notification stays as
        // it was.
        showNotification();
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The service runs in the foreground while it plays, with a notification that opens the playlist's screen (the
     * playlist's id is its screen's class name); the notification stays, dismissible, while paused.
     */
    private void showNotification() {
        if (state == PlaybackState.Playing) {
            startForeground(R.id.audio_service_notification, buildNotification());
        } else if (state == PlaybackState.Paused) {
            // false lets the service leave the foreground but keeps the notification on screen,
            // where it can be swiped away; notify then redraws it with the pause icon.
            stopForeground(false);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(R.id.audio_service_notification, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            // Removes the foreground state and the notification together; cancel also covers a
            // notification left from a pause.
            stopForeground(true);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.id.audio_service_notification);
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on each build; creating a channel that already exists does not make a second
            // one, and LOW importance makes no sound.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The icon shows the state: play while playing, pause while paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play
                        : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name));
        if (playlist != null && playlist.id != null) {
            // playlist.id must be an activity class name in this app for a tap to open anything.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra(EXTRA_FROM_NOTIFICATION, true);
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent already issued
            // for this screen; FLAG_IMMUTABLE is added only on API 23 and up, where it exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
