/*
 * Drives a screen that lists the tracks of one playlist with play, pause, previous, next, shuffle,
 * repeat and seek controls, plus per-track context actions such as track info, sharing,
 * downloading and setting a system sound. Playback itself runs in AudioService: the activity binds
 * to it in onStart, hands it its playlist, sends commands as started intents and follows its state
 * through local broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, which passes the result back
 * through a static current playlist and a broadcast. Shuffle and repeat modes live in shared
 * preferences and are reapplied to each playlist the activity adopts. A track-info dialog fetches
 * tags or stream metadata in background tasks whose state survives recreation through the
 * saved-instance bundle.
 */
package com.cynelia.maulidnabimp3offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynelia.maulidnabimp3offline.CacheItem.CacheState;
import com.cynelia.maulidnabimp3offline.Playlist.AdvanceReason;
import com.cynelia.maulidnabimp3offline.Playlist.ShuffleMode;
import com.cynelia.maulidnabimp3offline.Playlist.PlaylistSource;
import com.cynelia.maulidnabimp3offline.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to the adapter it creates in refreshAdapter, so row taps and row
 * menus come back through onTrackClick and onCreateTrackMenu, and onCreate registers it as click
 * listener of every control button, so onClick dispatches on the view id.
 */
public class Audio547190 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Statics
     */
    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Application fields
     */

    int appLabelResId = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. updateControls
     * and the broadcast receiver compare it with the no_track string to decide whether to replace
     * or clear the title, and it is saved in the instance bundle so the title survives recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Taken from the binder when the connection is made and set back to null only in onDestroy;
     * every caller tests it for null before use.
     */
    private AudioService audioService;
    private Audio547190.AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects; the download and delete menu actions send started
     * intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheObserver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters the three receivers with it,
     * so broadcasts reach the activity only while it is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Audio547190.CacheUpdateTask cacheTask;

    // Track information dialog state
    private View trackInfoView;
    /**
     * Track-info dialog content. The showTrackInfo variants fill these fields, onPrepareDialog
     * copies them into the dialog views, and onSaveInstanceState and onCreate carry them across
     * recreation under the State keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * every onPause.
     */
    private boolean retainedInstance;

    // Track information dialog state that is restored to views during onPrepareDialog()
    int trackInfoScrollY;

    /**
     * True from the moment a showTrackInfo variant opens the info dialog until its OK button or a
     * cancel clears it; onCreate treats it as a sign the dialog was open and then forces the
     * playlist to reload with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the lookup, and it is saved as a Parcelable so a
     * lookup in progress restarts after recreation; each showTrackInfo variant clears it.
     */
    AudioItem pendingItem;
    /**
     * Running tag or station-status task; cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by each showTrackInfo variant.
     */
    TrackInfoTask currentTask;
    /**
     * Last text reported as holding no station data; isNewHtml compares the next live item's uri
     * against it to skip a repeated lookup. Being volatile, a write made in a task callback is
     * seen by the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Found in onCreate before any other method touches it; most methods call getAdapter on it
     * without a null test.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to read the first fully visible row and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It is built in onCreate for fixed track lists, replaced by the
     * loaded or expanded playlist from the playlist manager, or swapped for the service's instance
     * on connect when both describe the same playlist, so the list and the service then share one
     * object.
     */
    private Playlist playlist;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the Refresh item only while
     * it is set, and it is saved in the instance bundle.
     */
    private boolean refreshNeeded;
    /**
     * Request to play the first track once both a playlist and the bound service exist; whichever
     * of onServiceConnected and refreshAdapter runs the autoplay check clears it, whether or not
     * playback was started.
     */
    private boolean autoPlayFirstPending;

    // If non-negative, the index of the track to start playing when possible
    private int autoPlayTrack = -1;

    /**
     * State values
     */

    // Indicates whether a permissions request is pending
    private int pendingPermissionRequest = -1;

    // Track index used for pending permissions request
    private int pendingPermissionTrack = -1;

    /**
     * Whether the track list must come from the playlist manager instead of being read straight
     * from resources; it chooses between loading and building in onCreate and enables the re-sync
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Cached seek bar; updateControls looks it up again on each call and onStop sets it to null,
     * so other methods test it before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Refresh action item, present only when refreshNeeded is set; null before the menu is created
     * and when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-spinner request made before the menu existed; onCreateOptionsMenu replays
     * it through setRefreshProgress, and it is saved in the instance bundle.
     */
    private boolean refreshProgressPending;

    /**
     * Preferences
     */

    // Type of player input specified in preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views
     */

    // Buttons

    private ImageButton playButton;
    /**
     * Play and pause share one place in the controls; updatePlayPauseButtons makes exactly one of
     * the two visible.
     */
    private ImageButton pauseButton;

    /**
     * Behaviors
     */

    // Toast notification
    private Toast toast = null;

    /**
     * Styles
     */

    private int primaryColor = -536870913;

    /**
     * Colour of the inactive shuffle and repeat indicators, recomputed by applyToolbarColors from
     * the toolbar theme and the primary colour.
     */
    private int secondaryColor = -536870913;

    /**
     * Flags
     */

    // Current Service binding state
    private boolean serviceBound = false;

    // Service is in the process of binding
    private boolean serviceBinding = false;

    // Cache service is bound
    private boolean cacheServiceBound;

    // True to present the "Set as ringtone" context menu option
    private boolean ringtoneEnabled = true;

    // True to present the "Set as notification sound" context menu option
    private boolean notificationEnabled = true;

    // True to present the "Set as alarm sound" context menu option
    private boolean alarmEnabled = true;

    // True to present the "Share" context menu option
    private boolean shareEnabled = true;

    // True to present the Share overflow menu option
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; the runnable applies it and then inverts
     * it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Handlers
     */

    // Main thread handler
    private final Handler handler = new Handler();

    // The rotation of the display when the activity was created
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it adopts or seeds the service playlist, runs any
     * pending autoplay and refreshes the controls and mode icons; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service instance through serviceReference; the activity then
            // calls its methods directly for queries and setters, while playback commands still go
            // out as started intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist exchange below, so at this point they
            // compare the activity's playlist with whatever the service held when binding
            // finished.
            updateControls();
            // A service already paused on this playlist gets the blinking current time at once, as
            // a Paused broadcast would give.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the activity drops its own copy and shares the service's
                    // instance, so the current index and shuffle order in the list are the ones
                    // the service plays; the service's own autoplay is switched off.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without a playlist, null or empty, gets the activity's one with
                    // retries reset and its autoplay off, so it is ready for a play command
                    // without starting anything.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay waits for binding. A specific track wins over "play first", and both
                // flags are cleared so it runs only once. As in refreshList, it starts only when the
                // service is stopped, or paused on another playlist.
                boolean autoPlayAllowed = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts here; if the service is already playing, the request is dropped and both
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    if (autoPlayAllowed) {
                        playTrackAt(0);
                    }
                    autoPlayFirstPending = false;
                }
            }
            // Icons are refreshed last because getPlaylistMode and getRepeatMode can fall back to
            // the service's modes, which exist only now.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the entries of the common "audio_cache.dat" file
     * are merged first, and only then is this activity's own cache file made current.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.setCurrentCache("Audio547190_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache observer is dropped together with the binding.
            cacheObserver = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinkingTextHandler = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view and flips the flag, so successive
            // ticks alternate; resetTitleBlink stops the cycle and leaves the view visible.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the loop
            // ends by itself after a pause or stop; updateControls starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the time text is then
                    // cleared to 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(Strings.CLEAR_TIME);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio547190.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses,
     * comma-separated, for whichever are non-empty, then the uri for remote items. Example: title
     * "Song", empty album, artist "Ann", year "1999" gives "Song (Ann, 1999)". Without a title
     * only the uri is used. The result is always wrapped in the listening_to string.
     */
    private String buildListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasTitle = (title != null && title.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasTitle) {
                String titleText = title;
                // Parentheses appear only when at least one of album, artist or year is present,
                // so a bare title gets none.
                if (hasAlbum || hasArtist || hasYear) {
                    titleText += " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasArtist) {
                            titleText += ", " + artist;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleText += artist;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                // Remote items also carry their uri after a space, so a shared message points at
                // the stream.
                if (audioItem.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += audioItem.uri;
                }
                listeningToText = titleText;
            } else {
                // No title: fall back to the uri, or leave the text empty when the uri is empty
                // too.
                String name = audioItem.uri;
                if (name != null && name.length() > 0) {
                    listeningToText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it.
     */
    private boolean isCachedFileAvailable(String name) {
        return audioCacheService != null && name != null && name.length() > 0
                && new File(audioCacheService.getCachePath(name)).exists();
    }

    /**
     * Type 1, 2 or 3 selects ringtone, notification or alarm sound, and the same number serves as
     * the permission request code, so onRequestPermissionsResult can tell the three apart. Type
     * and track are stored first because the dialog and permission callbacks read them later.
     */
    private void requestSaveSound(int type, int track) {

        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, the user confirms first; OK requests the
            // permission with the stored type, while Cancel, back or any other button drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    final String[] permissions =
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    ActivityCompat.requestPermissions(Audio547190.this, permissions,
                                        pendingPermissionRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear pending state
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear pending state
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                // No rationale needed: the permission is requested at once and the answer arrives
                // in onRequestPermissionsResult.
                final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission already held: act now and clear the pending state here, since no callback
            // will arrive to clear it. Types other than 1 to 3 do nothing.
            switch (type) {
                case 1: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clear pending state
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Utility methods
     */

    // Start loading the playlist
    private void loadPlaylist(long maxAge) {

        // Asks the playlist manager service to load the saved JSON playlist, with maxAge in
        // milliseconds as the oldest copy it may accept; the outcome returns as a PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED broadcast handled in PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.LOAD", null,
                this, Audio547190_PlaylistManager.class);
        serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547190_playlist.json");
        serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    // Save the current playlist
    private void savePlaylist() {

        Intent serviceIntent = new Intent("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.SAVE", null,
                this, Audio547190_PlaylistManager.class);
        serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547190_playlist.json");
        // The playlist travels through a static field, so it must be set before the service is
        // started to read it.
        Audio547190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, under listIndex for
     * refreshAdapter to scroll back to, plus the player state name and current index when a
     * playlist exists. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Start a service to set a sound
     * @param pos list position of the currently selected item
     */
    private void startSetRingtoneService(int pos, int type) {

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // and no service starts.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }
                if (audioItem != null) {
                    // A live stream has no fixed file that could be set as a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on any device.
                    if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // The service receives the item, the playlist's folder and the sound type; each of the
            // checks above returns before this point on failure.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. All callers here pass one of the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        String ringtoneType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneType = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneType = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:{
                ringtoneType = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneType;
    }

    /**
     * A named preferences file used by the mode getters and setters, separate from the activity's
     * own getPreferences file that holds list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cynelia.maulidnabimp3offline.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was saved. The playlist,
     * service and SEQUENTIAL fallbacks below apply only if the preferences object is null.
     */
    private ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        ShuffleMode playlistMode = null;
        if (prefs != null) {
            String modeString = prefs.getString(
                "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()
            );
            // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode,
            // so this key must hold enum names.
            playlistMode = ShuffleMode.valueOf(modeString);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Same pattern as getPlaylistMode for REPEAT_MODE, defaulting to OFF; a stored name that
     * matches no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        RepeatMode repeatMode = null;
        if (prefs != null) {
            String decodedMode = prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()
            );
            repeatMode = RepeatMode.valueOf(decodedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Play the track at the specified index
     * @param index track index
     */
    private void playTrackAt(final int index) {

        // Marks the index as current in the activity's playlist first, so the service receives the
        // playlist already positioned. The item is looked up through the adapter, and nothing more
        // happens without an item or a service reference.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // Start (or resume) the audio service
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio547190.this,
                        audioService.getClass());
                intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Forgetting the cached title view makes the next setTrackTitle look it up again,
                // and lets updateControls replace the title with the service's now-playing text.
                trackTitleView = null;
                // When not yet bound, the play intent doubles as the bind intent, and
                // serviceBinding is set so onStart does not issue another bind.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Update views
                    updateControls();
                }
            }
        }
    }

    private void expandPlaylist() {

        // Asks the playlist manager to rebuild the playlist from the track resource arrays. An
        // empty playlist carrying path, modes and id is placed in the manager's static slot first;
        // the service fills it and saves it afterwards, and a PLAYLIST_EXPANDED or ERROR_EXPANDING
        // broadcast ends the refresh spinner started here.
        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio547190_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio547190/playlist_989407_856181_547190";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        // The class name is the playlist id, as in onCreate, so playlists built on either path
        // carry the same id.
        playlistBuilder.id = getClass().getName();
        Playlist pl = playlistBuilder.build();
        Audio547190_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547190_track_files);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547190_track_titles);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547190_track_descriptions);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547190_track_types);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547190_playlist.json");
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. With a playlist and a service reference it also runs any
     * pending autoplay, the same check onServiceConnected makes when binding finishes later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Initialize adapter
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547190);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // The default 0 scrolls to the top when no position was saved.
            int savedScrollPos = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPos);
            }
        }

        if (playlist != null) {
            // Initialize the playlist if a specific track should be played immediately
            if (audioService != null) {
                boolean isCurrentPlaylist;
                if (autoPlayTrack >= 0) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay never interrupts the service while it plays, or while it is paused
                    // on this same playlist; stopped, or paused on another playlist, it starts the
                    // requested track.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayFirstPending = false;
                }
            }
        }
    }

    // Carries the current track and player state of the service's playlist over to the given playlist
    private void mergeWithPlaylist(Playlist playlist) {
        // Hands the given playlist to the service while keeping what the service is doing. If the
        // service's playlist matches this.playlist, only its player state is copied. Otherwise it
        // must be the same playlist or the service is left alone; the current track is the
        // service's index when that row still holds the playing item, else the playing item's
        // position in the new list. Example: service plays b.mp3 at index 4, the new list holds it
        // at 2, so index 2 becomes current.
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.matches(this.playlist)) {
                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // A second search by uri finds the row even when the item differs
                                // in other fields.
                                trackIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // The service receives the playlist, with retries reset, also when it held none
            // before.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startTitleBlink() {
        if (blinkingTextHandler != null) {
            blinkingTextHandler.start();
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then rewinds it and the time text to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(Strings.CLEAR_TIME);
    }

    /**
     * Brings every control in line with the service. When the service is on this playlist, the
     * seek bar is enabled and, once the track is prepared, scaled to the duration in the service's
     * units, with position, times and title filled in and the one-second updater restarted while
     * playing. Otherwise the controls go back to 0:00, the title becomes no_track, blinking stops
     * and the list is redrawn.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text was
                    // set, or it still reads no_track, so titles set by broadcasts are kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeText;
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int total = audioService.getDuration();
                    String totalTime = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(totalTime);

                    // Starts the per-second updater; progressRunnable keeps reposting itself only
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from the updater and from
                        // broadcasts never feed back into the service; while another playlist
                        // plays, a drag changes only the shown time.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // The redraw removes any row highlight left over from playback of this playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so a later save or comparison still
     * sees the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the toolbar colour to the player controls. -1 asks for a colour derived from the
     * toolbar theme, the contrast of its primary colour; with no theme set, primaryColor keeps its
     * previous value. The secondary colour is the theme's inactive shade of the primary, or the
     * primary itself without a theme. Buttons and times are tinted primary, the shuffle and repeat
     * indicators secondary.
     */
    private void applyToolbarColors(int color) {

        /*
         * Apply specified color for toolbar background ('primary' color)
         */
        if (color == -1) {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        /*
         * Create 'secondary' color based on the toolbar theme.
         */
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int themePrimaryColor = ThemeUtils.getPrimaryColor(this, theme);
            secondaryColor = ThemeUtils.getInactiveColor(themePrimaryColor, primaryColor);
        }

        /*
         * Apply colors to views
         */

        // Play button
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        // Current time
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        // Prev button
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator button
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator button
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    // Returns true if there is a currently loaded playlist and the audio service is bound and playing
    private boolean isPlayingCurrentPlaylist() {
        // Compares only the activity's playlist with the service's; playback state is not tested,
        // so a stopped or paused service on the same playlist also counts. Callers that need
        // playing call isPlaying themselves.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the mode on both playlists and reshuffles them for SHUFFLE. The service's playlist is
     * shuffled only if its order differs from the activity's, so when both are one shared object
     * it is not shuffled twice. Switching to SEQUENTIAL changes only the mode field here. The mode
     * is persisted, and a toast shows when a message is given.
     */
    private void setShuffleMode(ShuffleMode playlistMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = playlistMode;
                if (playlistMode == ShuffleMode.SHUFFLE) {
                    boolean needShuffle = true;
                    if (playlist != null) {
                        needShuffle = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if (needShuffle) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", playlistMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator with the primary colour when shuffle is on and the secondary
     * colour otherwise; the plain shuffle drawable is set only in the off branch.
     */
    private void updateShuffleIcon(ShuffleMode playlistMode) {
        // Shuffle indicator
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int c;
            switch (playlistMode) {
                case SHUFFLE: {
                    c = primaryColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(d);
                    c = secondaryColor;
                    break;
                }
            }
            imageButton.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, persists it and updates the
     * icon; the options-menu callers pass no message and so show no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes the plain repeat drawable;
     * ALL_TRACKS and ONE_TRACK end tinted with the primary colour, OFF with the secondary.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        // Repeat indicator
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int c;
            switch (repeatMode) {
                case ALL_TRACKS: {
                    c = primaryColor;
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;
                }
                case ONE_TRACK: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(d);
                    c = primaryColor;
                    break;
                }
                case OFF:
                default: {
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(d);
                    c = secondaryColor;
                    break;
                }
            }
            imageView.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 no runtime grant is needed to change system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
     boolean canWrite = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        canWrite = Settings.System.canWrite(this);
      }
      return canWrite;
    }

    /**
     * Stores the pending sound request, then asks the user to open the system screen that grants
     * changing system settings for this package. onActivityResult continues the request once the
     * grant exists; Cancel, back or any other button drops it.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.maulidnabimp3offline"));
                        // Result is handled in onActivityResult() with request code 50
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Clear pending state
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear pending state
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }
    /**
     * Despite the name, true for any device whose phone type is not NONE, and also when no
     * TelephonyManager is available; only devices reporting no phone radio get false.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager =
          (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stops the blinker and forces the time visible, so stopping mid-cycle never leaves it hidden;
     * nothing happens while the time view has not been looked up yet.
     */
    void resetTitleBlink() {
        if (blinkingTextHandler != null && currentTimeView != null) {
            blinkingTextHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows refresh progress by expanding the Refresh item's action view; without the item yet,
     * the request is remembered for onCreateOptionsMenu.
     */
    private void setRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending request is cleared in every case, even when there is no item to collapse.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * One Toast object is created lazily and reused, so a new message replaces the text of the one
     * on screen instead of queueing another; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pause is shown only while the service plays this playlist; with isPlaying true but the
     * service on another playlist, Play is still shown. Buttons are looked up lazily and skipped
     * when missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from the last one that gave no station data; the
     * caller passes the item's uri.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Fills the info dialog for a live stream. The work is posted to the main-thread handler, so
     * callers on any thread can use it; it removes the progress dialog and, when real metadata
     * arrived, appends the current song after a blank line to the item title and builds a status
     * block of listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Task and pending item are cleared at once, before the posted work runs, so a state save
        // in between does not restart this lookup.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // The shared empty() instance marks a failed or skipped lookup and is compared
                    // by reference.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        trackInfoTitle = item.title;
                        // Set shoutcast text
                        if (title.length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        // Status reads online for any non-zero value and offline for zero.
                        shoutcastText = getString(
                            (metadata.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the info dialog from tags: a null or empty title falls back to the item's title, and
     * the description shown is the item's own. Artist, album and year are shown as given, and the
     * stream section is cleared.
     */
    private void showTrackInfo(final AudioItem item, final String title, final String artist,
            final String album, final String year, final String description) {

        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                    String trackTitle = title;
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = item.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Used when tags cannot be read: only the item's title and description are shown, every other
     * field empty.
     */
    private void showTrackInfo(final AudioItem item) {

        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show track info
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Ids of the activity-managed dialogs passed to showDialog and removeDialog; onCreateDialog
     * and onPrepareDialog switch on them.
     */
    static final class Dialogs {

        /**
         * Fields
         */

        // "Getting track info" dialog
        static final int DIALOG_GETTING_TRACK_INFO = 3;

        // Track info dialog
        static final int DIALOG_TRACK_INFO = 2;
    }
    /**
     * Holder of shared text constants; the private constructor keeps it from being instantiated.
     */
    private static final class Strings {

        // Current time (empty value at startup)
        final static String CLEAR_TIME = "0:00";

        private Strings() {

        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with playback. For
     * each playlist item the cache holds, it clears a downloaded flag whose file is gone or when
     * caching is off, and settles a DOWNLOADED status against the file. With a service reference
     * it also starts queued downloads, resets stale playing entries and gives the current track
     * its live state. The activity field must be set before execute; a true result makes
     * onPostExecute redraw the list.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio547190 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.shouldKeepFiles();
                boolean autoDownload = CachePolicy.shouldDownloadQueued();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist, currentItem becomes AudioItem.empty(),
                    // and isCurrentPlaylist being false keeps any match from counting below.
                    AudioItem currentItem = (isCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked on each step, so a cancel from onStop ends the loop
                    // at the next item.
                    for (int itemIndex = 0; itemIndex < numItems && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String name = audioItem.uri;
                            boolean currentItemMatch = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(name)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry stays available only if caching is
                                    // enabled and its file exists; otherwise it is marked not
                                    // downloaded.
                                    boolean fileAvailable = (cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setDownloaded(name, false);
                                        changed = true;
                                    }
                                } else {
                                    // Status DOWNLOADED without the flag: set the flag when the
                                    // file exists, else reset the status to NONE; either way the
                                    // list needs a redraw.
                                    if (cacheItem.status == CacheState.DOWNLOADED) {
                                        boolean fileAvailable = (cacheEnabled
                                                && activity.isCachedFileAvailable(cacheItem.filePath));
                                        if (fileAvailable) {
                                            activity.audioCacheService.setDownloaded(name, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(name, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.status;
                                // A queued entry is downloaded automatically when the policy
                                // allows it, and only for downloadable items that are not live
                                // streams.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                } else {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if ((cacheState == CacheState.PLAYING
                                            || cacheState == CacheState.STREAMING)
                                            && !(isCurrentPlaylist && currentItemMatch)) {
                                        activity.audioCacheService.setItemStatus(name, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status
                            // unchanged.
                            if (isCurrentPlaylist && currentItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(name, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(name, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(name, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; continue skips the redraw flag
                    // for entries that needed no change.
                    int numItems = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < numItems && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String name = audioItem.uri;
                            if (activity.audioCacheService.containsItem(name)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = (cacheEnabled
                                            && activity.isCachedFileAvailable(cacheItem.filePath));
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setDownloaded(name, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status == CacheState.DOWNLOADED) {
                                        boolean fileAvailable = (cacheEnabled
                                                && activity.isCachedFileAvailable(cacheItem.filePath));
                                        if (fileAvailable) {
                                            activity.audioCacheService.setDownloaded(name, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setItemStatus(name, CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }

                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task never touches the list, even if it found changes.
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * List callbacks
     */

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Builds the row's context menu: the item id is the row position and the group id selects
        // the action in onContextItemSelected. Track info appears only when the item exists, and
        // the ringtone entry only on devices isGsmPhone accepts.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Abstract methods
     */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio547190_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of possible parent activity classes come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lifecycle
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; the superclass still receives every result.
        switch (requestCode) {
            // Returning from the system "modify system settings" screen
            case 50: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // With the grant in place, the stored request continues through
                    // requestSaveSound, which may still ask for storage permission; with no stored
                    // request nothing happens.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        requestSaveSound(
                            pendingPermissionRequest, pendingPermissionTrack
                        );
                    }
                } else {
                    // Clear pending state
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {


        // Dispatches on the id of the tapped control; a null view or an unknown id does nothing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 without a playlist; unlike playTrackAt it does not bind and does
                    // not turn off the service's autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio547190.this,
                            audioService.getClass());
                    intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", index);
                    intent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode playlistMode = getPlaylistMode();
                String message;
                // Example: a stored SEQUENTIAL becomes SHUFFLE with the shuffle-on toast; any
                // other stored mode becomes SEQUENTIAL.
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    playlistMode = ShuffleMode.SHUFFLE;
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    playlistMode = ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(playlistMode, message);
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                String message = null;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                setRepeatMode(repeatMode, message);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackMenu; -1 marks items not
        // created there, which go to the superclass.
        int clickedIndex = item.getItemId();
        boolean canWrite = true;
        if (clickedIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Track info: pendingItem is set before showDialog, so onPrepareDialog finds the item and
        // starts the lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                audioItem = playlist.getItem(clickedIndex);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Set as ringtone
            case 1: {
                if (ringtoneEnabled) {
                    // From API 23 setting a system sound needs the system-settings grant, which is
                    // asked for first; requestSaveSound then checks storage permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                      canWrite = Settings.System.canWrite(this);
                    }
                    if (!canWrite) {
                      requestWriteSettings(1, clickedIndex);
                    } else {
                      requestSaveSound(1, clickedIndex);
                    }
                }
                return true;
            }
            // Set as notification sound
            case 2: {
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                      canWrite = Settings.System.canWrite(this);
                    }
                    if (!canWrite) {
                      requestWriteSettings(2, clickedIndex);
                    } else {
                      requestSaveSound(2, clickedIndex);
                    }
                }
                return true;
            }
            // Set as alarm sound
            case 3: {
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                      canWrite = Settings.System.canWrite(this);
                    }
                    if (!canWrite) {
                      requestWriteSettings(3, clickedIndex);
                    } else {
                      requestSaveSound(3, clickedIndex);
                    }
                }
                return true;
            }
            // Share
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(clickedIndex);
                        if (audioItem != null) {
                            String description = buildListeningToText(audioItem);
                            // Falls back to a message naming the app when the built text is empty.
                            if (description.length() == 0) {
                                description = getString(
                                        R.string.listening_to, AppBrand.getName(this, appLabelResId)
                                        );
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download and play
            case 11: {
                // Download and play: the service play intent, carrying track index, playlist id,
                // playlist manager prefix, title and a PendingIntent that reloads the saved
                // playlist, is wrapped in a PendingIntent and handed to the cache service as its
                // autoplay intent. Each PendingIntent gets a fresh IdGenerator request code,
                // because equal intents with equal request codes would resolve to one token.
                if (playlist != null) {
                    audioItem = playlist.getItem(clickedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent playIntent;
                        int requestCode = IdGenerator.next();
                        Playlist audioServicePlaylist = playlist;
                        String title = audioItem.title;
                        playIntent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", clickedIndex);
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
                        if (audioServicePlaylist != null) {
                            playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_ID",
                                    audioServicePlaylist.id);
                        }
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547190_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TITLE", title);
                        }
                        // The load intent lets the play request bring this playlist back from its
                        // JSON file.
                        Intent playlistIntent =
                                Audio547190_PlaylistManager.createLoadIntent(
                                    this, "Audio547190_playlist.json"
                                );
                        playIntent.putExtra(
                                "com.cynelia.maulidnabimp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0)
                        );
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(
                                        audioItem.uri, false, true, pendingIntent
                                );
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // started DOWNLOAD intent with AUTOPLAY set.
                                Intent serviceIntent = new Intent(
                                        "com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return true;
            }
            // Download
            case 12: {
                // Download only; the started-intent path passes AUTOPLAY false.
                if (playlist != null) {
                    audioItem = playlist.getItem(clickedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            // Cancel download
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(clickedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Play
            case 14:
            case 15: {
                playTrackAt(clickedIndex);
                return true;
            }
            // Pause
            case 16: {
                // Pause and stop act only when the tapped row is the current track of this
                // playlist inside the service; for any other row nothing is sent.
                boolean isCurrentlyPlaying = false;
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isCurrentlyPlaying = playlist.isSameAs(audioServicePlaylist);
                    if (isCurrentlyPlaying) {
                        // Asking to pause the track that is playing
                        isCurrentlyPlaying = playlist.isCurrentIndex(clickedIndex);
                    }
                }
                if (isCurrentlyPlaying) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio547190.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Stop
            case 17: {
                boolean isCurrentlyPlaying = false;
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isCurrentlyPlaying = playlist.isSameAs(audioServicePlaylist);
                    if (isCurrentlyPlaying) {
                        // Asking to stop the track that is playing
                        isCurrentlyPlaying = playlist.isCurrentIndex(clickedIndex);
                    }
                }
                if (isCurrentlyPlaying) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio547190.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Reset playback position
            case 18: {
                // For the service's current track the player is rewound and any saved progress
                // cleared; for other rows only the saved progress is cleared, which needs the
                // cache service. The list is redrawn whenever something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetPlaybackPosition = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(clickedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(clickedIndex), 0
                            );
                        }
                        resetPlaybackPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getTrackUri(clickedIndex), 0
                        );
                        resetPlaybackPosition = true;
                    }
                    if (resetPlaybackPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Delete downloaded file
            case 19: {
                // Deletes the cached file, directly or through a started DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(clickedIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in a fixed order: inflate the controls, wire the buttons and list,
        // restore saved state, read the autoplay extra, then either build the playlist now or ask
        // the playlist manager for it, and finally apply colours.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio547190_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout; if inflation
            // gives null, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }
        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so it can skip measuring itself when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            // The app label index is looked up once and reused for share text.
            appLabelResId = AppBrand.getIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(State.SHOWING_TRACK_INFO);
            // Either dialog open before recreation counts as a lookup in progress, which below
            // forces a fresh playlist load.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(State.LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(State.GETTING_TRACK_INFO);
            if (pendingItem != null) {
                // A saved pending item also means a lookup was running.
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(State.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(State.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(State.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(State.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(State.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(State.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(State.TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(State.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(State.START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(State.REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(State.PLAYLIST_IS_EXPANDABLE);
        }

        /*
         * Player configuration
         */

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra(Extras.AUTOPLAY_TRACK, -1);
        }

        /*
         * Playlist configuration
         */

        autoPlayFirstPending = false;
        // When the playlist manager is already loading or expanding, no new request is made; its
        // broadcast will deliver the playlist, and an expansion in progress gets the refresh
        // spinner.
        boolean loadingOrExpanding = Audio547190_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio547190_track_types,
                R.array.Audio547190_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved playlist up to one day old, or force a reload when restoring track info
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed lists are built synchronously from the four track arrays with the stored
                // modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio547190/playlist_989407_856181_547190";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                    R.array.Audio547190_track_files,
                    R.array.Audio547190_track_titles,
                    R.array.Audio547190_track_descriptions,
                    R.array.Audio547190_track_types);
                tracksBuilder.source = PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it and
            // refreshNeeded came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio547190_track_types,
                        R.array.Audio547190_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio547190_PlaylistManager.isExpanding(this)) {
                setRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded here and again on each delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

	    // Apply default toolbar color
        applyToolbarColors(-1);
    }
    /**
     * Creates the two managed dialogs. The progress dialog's cancel stops the running lookup; the
     * info dialog keeps its inflated view in trackInfoView, where onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Dialogs.DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            // cancel(true) may interrupt the lookup's background thread.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            case Dialogs.DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Returned directly; OK and cancel both mark the dialog as no longer shown, so it
                // is not restored after recreation.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar when enabled and removed otherwise; Refresh stays only
        // for expandable playlists and replays any spinner request made before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the Refresh option if the playlist expands
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                setRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled, and the pending item and service reference dropped, as the
        // activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; items not handled here, and the two shuffle items, which leave
     * handled false, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter returns to it
                // when the new playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items need a playlist; without one the superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String listeningToText = "";
                // Share text comes from the service's now-playing text plus the uri for remote
                // items when the service is prepared, else from the playlist's current item, and
                // falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningToText = buildListeningToText(playlist.getCurrentItem());
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppBrand.getName(this, appLabelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle item after the
                // mode has changed.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        if (handled) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        // List position and playback state are saved on every pause.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs just before they show. For track info, each of artist, album,
        // year, stream data and description has a heading, divider and text shown only when the
        // value is non-empty, and a missing title shows track_has_no_title. For the progress
        // dialog, it starts the lookup that fits the pending item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; a ScrollView clamps scrollTo to its content, which has
                                // no height before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case Dialogs.DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    // Live streams query the station status in the background; a uri that last
                    // gave no data skips the query and shows the item with empty metadata.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            // Every outcome ends in a showTrackInfo call, which clears task and
                            // pending item and replaces the progress dialog; onNotDetected also
                            // records the reported text in lastBadHtml.
                            final RadioStatusListener listener = new RadioStatusListener() {
                                @Override
                                public void onParsed(AudioItem audioItem, String rawData,
                                                     int defaultShoutcastId, ShoutcastMetadata metadata) {
                                    showTrackInfo(audioItem, metadata);
                                }

                                @Override
                                public void onIcecast(AudioItem audioItem, String html,
                                                      String artist, String title, String description) {
                                    showTrackInfo(audioItem, title, artist, "", "", description);
                                }

                                @Override
                                public void onNotDetected(AudioItem audioItem, String html, String errorMessage) {
                                    lastBadHtml = html;
                                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                }

                                @Override
                                public void onError(AudioItem audioItem, String message) {
                                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                                }
                            };
                            RadioStatusTask localTask = new RadioStatusTask(trackItem, listener);
                            currentTask = localTask;
                            localTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingItem = trackItem;
                        final TrackTagsListener metadataListener = new TrackTagsListener() {
                            @Override
                            public void onError(AudioItem audioItem, int errorCode) {
                                showTrackInfo(audioItem);
                            }

                            @Override
                            public void onMetadata(AudioItem audioItem, String version, String artist,
                                                   String album, String title, String year, String description, long streamSize) {
                                showTrackInfo(audioItem, title, artist, album, year, description);
                            }
                        };

                        // Packaged assets are read from the playlist's folder when it has one; an
                        // asset that cannot be opened falls back to the title-and-description
                        // view.
                        if (trackItem.isAsset()) {
                            AssetTagsTask assetTask = new AssetTagsTask(trackItem, metadataListener);
                            currentTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                // A playlist still loading after a restart gives no folder.
                                String path = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens the uri as is.
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                // openFd works only on assets stored uncompressed; it throws an
                                // IOException otherwise, handled below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Reset track info state
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(trackItem);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items have their tags read from the uri in the background.
                            RemoteTagsTask streamTask = new RemoteTagsTask(trackItem, metadataListener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // Nothing to look up: the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode playlistMode = getPlaylistMode();
                int id = (playlistMode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = shuffleSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSaveSound; a grant sets the sound for
     * the stored track and a denial does nothing. The stored request is cleared after every
     * result, including results passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist, the manager's status picks the re-sync: EXPANDED
        // expands again, SAVED reloads a copy up to one day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio547190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and refresh state read back in onCreate. The scroll position is read
        // live from the info dialog's view while it shows; otherwise no scroll value is written
        // and onCreate uses 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(State.GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(State.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(State.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(State.TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(State.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(State.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(State.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(State.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(State.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(State.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(State.START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        outState.putBoolean(State.REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(State.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(State.STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        // Binds to AudioService unless a bind is done or pending, registers the three local
        // receivers once, and refreshes the controls.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.START", null,
                    Audio547190.this, AudioService.class);
            intent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioService event receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynelia.maulidnabimp3offline.broadcast.STATE_CHANGED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.broadcast.POSITION_CHANGED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.broadcast.TRACK_CHANGED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register SetRingtoneService event receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_SET"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.SetRingtoneService.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register PlaylistManager event receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            intentFilter.addAction(
                    "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.ERROR"
            );
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the controls for the current playlist
        updateControls();
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio547190_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop playlist caching task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread, and doInBackground also stops at
            // its next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // A completed or requested binding is undone; serviceBinding is also reset so onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister AudioService event receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister SetRingtoneService event receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister PlaylistManager event receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any pending spinner request, so onCreateOptionsMenu will
        // not replay it.
        stopRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundSwatch,
        final int libraryBackgroundSwatch) {
        // -1 means no background swatch, and the controls keep their background.
        if (backgroundSwatch != -1) {
            toolbarColor = backgroundSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The library swatch becomes the primary colour, or the theme-derived colour when it is
        // -1.
        applyToolbarColors(libraryBackgroundSwatch);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    /**
     * Reacts to AudioService broadcasts only while the service is on this activity's playlist;
     * every other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Constructors
         */

        public AudioServiceReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.cynelia.maulidnabimp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.cynelia.maulidnabimp3offline.extra.STATE"
                );
                // The state extra carries the enum name sent by the service.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows Pause and a cleared time, so the controls look
                    // active before playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set play and pause button states
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(Strings.CLEAR_TIME);
                        break;
                    }
                    // Stopped clears the title unless it already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear track title
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Paused keeps the position and blinks the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Refresh the adapter to update any highlighted list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.maulidnabimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek reported by the service moves the bar and the time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.cynelia.maulidnabimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.cynelia.maulidnabimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // This local shadows the statusText field, reached as Audio547190.this.statusText.
                // Empty text becomes no_track; new text while the service is stopped clears the
                // title unless it already reads no_track.
                String statusText = intent.getStringExtra(
                        "com.cynelia.maulidnabimp3offline.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (Audio547190.this.statusText != null &&
                                !Audio547190.this.statusText.equals(getString(R.string.no_track))) {
                            // Clear track title
                            statusText = "";
                        }
                    }
                }
                setTrackTitle(statusText);
            } else if ("com.cynelia.maulidnabimp3offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.cynelia.maulidnabimp3offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE");
                // Error messages replace the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Constructors
         */

        public SetRingtoneReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }
    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the new playlist with the stored
     * modes, merge the service's position into it and refresh the list; NOT_LOADED starts an
     * expansion; an ERROR with ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Constructors
         */

        public PlaylistManagerReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // holds no playlist or the same one as the old activity playlist. Example: a
                // service playing another screen's playlist gives false, so the load never takes
                // over the service.
                boolean serviceIsSync = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio547190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes come from preferences, not from the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    mergeWithPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saves right away, so the stored copy carries the merged index and the
                    // current modes.
                    savePlaylist();
                    if (serviceIsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist that could not be loaded is rebuilt by expanding.
                expandPlaylist();
            } else if ("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceIsSync = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio547190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergeWithPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (serviceIsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshProgress();
            } else if ("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf expects one of the status names; only an expansion error stops the
                    // spinner, while save and load errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Intent extra keys; AUTOPLAY_TRACK is read in onCreate.
     */
    private static final class Extras {

        // Extra indicating the index of the track to start playing
        final static String AUTOPLAY_TRACK = "AutoPlayTrack";

        // Extra indicating that the activity was launched from a notification
        public final static String FROM_NOTIFICATION = "fromNotification";

        private Extras() {

        }
    }
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing a value makes state saved
     * under the old key unreadable after recreation.
     */
    private static final class State {

        // Last HTML source for which no stream metadata was found
        final static String LAST_BAD_HTML = "LastBad7Html";

        // State variable indicating whether the "Getting track info" dialog should be displayed
        final static String GETTING_TRACK_INFO = "GettingTrackInfo";

        // State variable indicating whether the "Track info" dialog should be displayed
        final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";

        // Title
        final static String TRACK_INFO_TITLE = "TrackInfoTitle";

        // Album
        final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";

        // Artist
        final static String TRACK_INFO_ARTIST = "TrackInfoArtist";

        // Year
        final static String TRACK_INFO_YEAR = "TrackInfoYear";

        // SHOUTcast data
        final static String TRACK_INFO_SHOUTCAST =
            "TrackInfoShoutcast";

        // Description
        final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

        // Scrollbar position
        final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

        // Whether the refresh progress should be shown once the Refresh menu item exists
        final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

        // Whether the "Refresh" options menu item is shown
        final static String REFRESH_NEEDED = "NeedRefreshAction";

        // Indicates that the playlist was configured to be expanded
        final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

        // Text in the track title view
        final static String STATUS_TEXT = "StatusText";

        private State() {

        }
    }
}
