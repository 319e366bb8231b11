/*
 * Shows a list of audio tracks with a control bar and drives a playback service through intents.
 * The track list comes either straight from resource arrays or, when those arrays need expanding,
 * from a playlist manager service that loads, expands and saves a JSON file and answers by local
 * broadcast. The playlist field is the shared state: it is handed to the playback service, adopted
 * back from it when both hold the same list, and fed to the list adapter. onStart binds and
 * registers receivers and onStop undoes both. Row menus set ringtones after permission steps,
 * share text and fetch tags into an info dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the adapter's callback for row
 * taps and for building a row's context menu, so a single instance wires the player controls and
 * the track list together.
 */
public class Audio547181
    extends    AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Intent extra naming a track index to start on arrival. onCreate reads it into autoPlayTrack,
     * with -1 when absent. The track then starts once the service is bound or the list is
     * refreshed, and only if the service is stopped, or paused on another playlist.
     */
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in this activity's own preferences from getPreferences, written by savePlaybackState.
     * PREF_LISTINDEX holds the top fully visible row and is read back in refreshPlaylistView to
     * scroll the list there; PREF_STATE holds the player state's enum name and PREF_TRACK the
     * playlist's current index.
     */
    public static final String PREF_LISTINDEX = "listIndex";
    public static final String PREF_TRACK = "currentTrack";
    public static final String PREF_STATE = "playerState";
    /**
     * Keys in the separate file returned by getAudioPreferences. Values are enum names written
     * with name() and read back with valueOf, so renaming a constant of Playlist.RepeatMode or
     * Playlist.ShuffleMode makes an already stored value fail to parse.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Codes 1 to 3 serve twice: as the value kept in pendingRequestCode and as the runtime
     * permission request code, so onRequestPermissionsResult can switch on the code alone to pick
     * the ringtone, notification or alarm type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and replays
     * the pending ringtone request when access was granted.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so an open track info
     * dialog, a tag fetch in progress, lastBadHtml, the dialog's text and scroll offset, the title
     * text and the refresh flags survive recreation. The trailing comments name the stored type of
     * each value.
     */
    private static final String SHOWING_TRACKINFO_DIALOG = "ShowingTrackInfo"; // Boolean
    private static final String GETTING_TRACKINFO_DIALOG_DATA = "GettingTrackInfo"; // AudioItem
    private static final String LAST_BAD_7HTML = "LastBad7Html"; // String
    private static final String TRACKINFO_TITLE = "TrackInfoTitle"; // String
    private static final String TRACKINFO_ARTIST = "TrackInfoArtist"; // String
    private static final String TRACKINFO_ALBUM = "TrackInfoAlbum"; // String
    private static final String TRACKINFO_YEAR = "TrackInfoYear"; // String
    private static final String TRACKINFO_SHOUTCAST = "TrackInfoShoutcast"; // String
    private static final String TRACKINFO_DESCRIPTION = "TrackInfoDescription"; // String
    private static final String TRACKINFO_SCROLLY = "TrackInfoScrollY"; // int
    /**
     * Holds refreshInProgress, meaning an animation was asked for before the menu existed; after
     * recreation onCreateOptionsMenu replays it.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog, and
     * onPrepareDialog fills the info dialog or starts the fetch behind the progress dialog each
     * time one is shown.
     */
    static final int TRACKINFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected while the item id carries the track
     * index, so any entry added for a row needs both set for the selection to reach the right
     * track.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TAP_TO_PLAY = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the string material.
     */
    private static AndromoActivity.ParentChecker aParentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text sent to the title view, kept even when the view is missing and saved across
     * recreation. Several paths compare it with the no_track string to tell an idle title from a
     * real one before deciding whether to overwrite it.
     */
    private String statusText;
    /**
     * Playback service read from the binder on connection; null before binding and after
     * onDestroy, so calls on it check for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog. It is filled before showDialog, read by onPrepareDialog
     * and saved across recreation together with the scroll offset, so a dialog brought back after
     * rotation shows the same data at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose tags are being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the task, and a result, a cancel or onDestroy
     * clears it. It is saved as a parcelable, and onCreate takes its presence as a fetch that was
     * in flight.
     */
    AudioItem pendingItem;
    /**
     * Tag or stream status task in flight, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream's uri by isNewStreamUrl; on a match the status fetch is skipped and
     * the dialog opens with empty metadata. Volatile so a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding through the playlist manager; then onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once after binding or after a list refresh; both paths clear it
     * after acting, whether or not playback was allowed to start.
     */
    private boolean autoPlayPending;
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null when the menu lacks it or is not built yet; expanding its action
     * view shows the refresh animation.
     */
    private MenuItem refreshItem;
    /**
     * Set when an animation was requested while refreshItem was still null; onCreateOptionsMenu
     * starts it once the item exists.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh action stays in the options menu; it is set only from the playlist's
     * expandability, directly or through saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it so a later save does not restore the dialog.
     */
    boolean trackInfoShowing;
    /**
     * This activity's playlist. It may be the very object the service holds, either adopted in
     * onServiceConnected or handed over with setPlaylist, so changes to its index or modes can
     * reach playback directly.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource index for the app label, -1 until onCreate fills it; the share fallback text
     * uses it when no track description is available.
     */
    int appLabelResId = -1;
    /**
     * Ringtone request carried across the confirm dialogs, the permission prompt and the settings
     * screen; -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused for every message, so quick toggles of shuffle or repeat replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * defaultTint colours the main controls and a mode button that is on; activeTint colours a
     * mode button that is off. applyThemeColors recomputes both from the toolbar theme or the
     * swatch colour.
     */
    private int defaultTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBound is set on connection; bindRequested is set when bindService is called, so
     * onStart does not bind twice while a connection is pending and onStop knows to unbind even
     * before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the row menu entries and the share action; all start true. The row switches are
     * checked both when the menu is built and when an entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: each tick shows the time when true, hides it when false, and then flips
     * the value.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, which runs on the main thread for an activity, so runnables
     * posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, -1 when none; it is cleared once acted on so the track
     * is not started again.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it reconciles the playlists of activity and
     * service and carries out a pending auto-play; on disconnect only the bound flag changes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Reads the service through the binder's serviceReference; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Repaints seek bar, times and title now that the service can be queried; if the
            // service is paused on our list the time starts blinking.
            updatePlayerUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // If the service already holds a non-empty playlist that isSameAs ours, its object
            // replaces ours so list and player share one index and state. If it holds none or an
            // empty one, ours is handed over. A different non-empty playlist is left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes precedence over autoPlayPending, which
                // starts at track 0. Both are cleared so the auto-play happens once per bind. As in
                // refreshList, it starts only when the service is stopped, or paused on another
                // playlist.
                boolean autoPlayAllowed = audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // starts; if the service is already playing this playlist, nothing starts, yet
                // both flags are still cleared.
                if (autoPlayTrack >= 0)
                {
                    if (autoPlayAllowed)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (autoPlayAllowed)
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Repaints shuffle and repeat buttons from the stored modes after the playlist steps
            // above.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // audioService stays set here, so calls still reach the same object until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it passes the shared audio_cache.dat name to
     * mergeAndDeleteCache first and only then selects this activity's own file with
     * setCurrentCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDeleteCache("audio_cache.dat");
            cacheService.setCurrentCache("Audio547181_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles visibility. blinkOn starts false, so the first tick hides the
            // time, the second shows it, and so on until stopBlinking forces it visible again.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Polls the service once a second while it plays: each run shows the current position
            // and re-posts itself only when isPlaying() is true, so the chain ends on its own once
            // playback stops or pauses.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a track. Example: title A with artist B and year 2001 gives A (B,
     * 2001); album C alone gives A (C); no artist, album or year leaves A. A remote item appends a
     * space and its uri. Without a title the uri alone is used, and a null item gives an empty
     * description. The result is always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request first because the confirm dialog, the permission prompt and
     * onRequestPermissionsResult finish it later from these fields. Three paths: permission
     * missing with a rationale due shows a dialog, missing without one asks at once, and granted
     * sets the sound now and clears the pending fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both dialog buttons share this listener, so Cancel lands in the
                                // default case and drops the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio547181.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            // The answer arrives in onRequestPermissionsResult, which reads pendingItemIndex, so
            // the pending fields stay set here.
            return;
        }

        // Permission already granted
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with a maximum age in
     * milliseconds; 0 is passed when the list must be reloaded at once. The reply is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.LOAD", null,
                this, Audio547181_PlaylistManager.class);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547181_playlist.json");
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. Metadata is compared with
     * ShoutcastMetadata.empty() by reference, so only a distinct object adds the extra block.
     * Example: item title R and song S give R, two line breaks, then S; the status block lists
     * online when status is nonzero or offline, then listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are blanked so those rows hide.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        String shoutcastInfo;
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a task callback, so task and pending item are cleared at once and the
     * dialog work is posted to the UI thread. trackInfoShowing is set before showDialog because
     * onPrepareDialog fills the view only while it is true; the scroll offset restarts at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(PROGRESS_DIALOG_ID);
                    fillStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other value reset the plain shuffle icon with activeTint; SHUFFLE keeps
     * the current drawable and switches to defaultTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both our playlist and the service's. When they are the same object, or
     * already share one order after our shuffle, the service copy is not shuffled a second time.
     * The mode is committed synchronously to the audio preferences, and a toast shows only for a
     * non-empty message, so menu choices that pass null stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon in activeTint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending in defaultTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, then to our playlist, repaints the button and commits the
     * enum name, so the next getRepeatMode returns it and onPrepareOptionsMenu checks the matching
     * entry.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share clickListener, so callers switch on BUTTON_POSITIVE; the back key or a
     * tap outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and our
     * playlist is the service's, so playback from another screen's list leaves the play button
     * here. Both buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise checks
     * that the file at the service's cache path exists. CacheSyncTask calls it off the UI thread.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Null counts as not new, so a stream without a uri skips the status fetch.
     */
    private boolean isNewStreamUrl(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * OK opens the system screen that grants write-settings access to this package, and the return
     * lands in onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Remember the request until we return from the system settings screen
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cynelia.maulidnabimp3offline"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Cases by the service's playlist. None: the new one is handed over. One matching our old
        // playlist: only the player state is copied. Otherwise, if it is not the same list as the
        // new one, nothing changes; if it is, the current index carries over. Example: the service
        // index is -1 but its current item sits at 6 in the new list, so the new index becomes 6;
        // lookup by item falls back to lookup by uri.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state whenever the service held a
                // playlist, so the buttons and list marks match what is playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A tintColor of -1 means derive it: the contrast colour of the toolbar theme's primary
     * colour, leaving defaultTint unchanged if the theme attribute is missing. activeTint is then
     * the inactive variant against defaultTint, or equal to it without a theme. Main controls and
     * texts get defaultTint and the mode buttons start with activeTint until updateModeIndicators
     * repaints them.
     */
    private void applyThemeColors(int tintColor)
    {
        if (tintColor == -1)
        {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                tintColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, themeId));
                defaultTint = tintColor;
            }
        }
        else
        {
            defaultTint = tintColor;
        }

        activeTint = defaultTint;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeId), defaultTint);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(defaultTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(defaultTint);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(defaultTint);
        }
    }

    /**
     * Checks in order: mounted external storage, a loaded playlist, a valid index, not a live
     * stream, and telephony for the ringtone type; each failure shows a long toast naming the
     * cause. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through broadcasts.
     */
    private void setRingtone(int trackIndex, int audioType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Devices without telephony cannot set a ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_TYPE", audioType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the index on our playlist before handing it over, so the service starts from the chosen
     * track. Nothing is sent when the adapter has no item at that index or the service is absent.
     * Clearing trackTitleView makes updatePlayerUi refresh the title. When not yet bound, the play
     * intent also binds, and the UI catches up in onServiceConnected.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        int resourceId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * statusText is stored even when the view is missing, so saved state and later comparisons
     * with no_track still see the last title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist shell with the fixed path, automatic source, stored modes and the
     * class name as id, and stores it in the manager before starting the EXPAND action, which
     * receives the resource array ids and the file name. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio547181_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio547181/playlist_989407_856181_547181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio547181_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio547181_track_files);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio547181_track_titles);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio547181_track_descriptions);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio547181_track_types);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547181_playlist.json");
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as both listeners, or swaps the playlist
     * into the existing one, then scrolls to the row saved by savePlaybackState. With a bound
     * service it also runs the pending auto-play, under the same stopped-or-paused-elsewhere rule
     * as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio547181));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Fixed file name, so the stored shuffle and repeat modes are shared with any code that opens
     * the same name rather than kept per activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.cynelia.maulidnabimp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name with OFF as default. The fallbacks to the playlist and then the
     * service apply only when the preferences object is null. An unknown stored name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the playlist's state and index
     * when a playlist exists, committed synchronously. Runs on pause and before a refresh rebuilds
     * the list.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int topRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRowIndex == RecyclerView.NO_POSITION)
            {
                topRowIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LISTINDEX, topRowIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREF_STATE, playlist.playerState.name());
                        editor.putInt(PREF_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The shared test for whether the service is playing from this screen's list; the buttons,
     * seek bar, blink and receivers depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no user grant, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present, expands its action view and clears the flag; otherwise sets
     * refreshInProgress so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop clears it. Active and prepared: max set
     * to the duration, title refreshed when blank or no_track, position and total shown with -1 as
     * 0:00, and the poller started while playing. Active but unprepared: bar at 0. A new seek
     * listener is attached on each call. Otherwise the displays reset to idle and the list
     * redraws.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on an active playlist; programmatic
                        // progress updates from the poller pass through without seeking.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores our playlist in the manager and asks it to save to the JSON file; the PLAYLIST_SAVED
     * reply is not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.action.SAVE", null,
                this, Audio547181_PlaylistManager.class);
        intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME",
                "Audio547181_playlist.json");
        Audio547181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    void stopBlinking()
    {
        // Acts only once the time view is known, and forces it visible because the blink can stop
        // on a hidden tick.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
        {
            return;
        }
        playTrackAt(trackIndex);
    }

    /**
     * Each entry's item id is the track index so onContextItemSelected can recover which row it
     * came from; the track info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem current = playlist.getItem(trackIndex);
            if (current != null)
            {
                menu.setHeaderTitle(current.title);
                menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony cannot set a ringtone, so the option is not offered.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio547181_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker with the string material.
        return aParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings return is handled here. If access was granted and a request is
        // pending, it is replayed through setRingtoneWithPermission, which may still ask for
        // storage permission; otherwise the pending fields are cleared. super is always called.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands our playlist to the service whatever it held and plays our current index, or
        // 0 with no playlist; pause and stop send their actions without checking the playlist.
        // Prev and next go to the service when our list is active, otherwise move our own cursor
        // and redraw the list. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to
        // OFF.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index; -1 and unknown groups go to super. A known group whose
        // checks fail breaks out of the switch and still returns true.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the tag fetch.
                        pendingItem = track;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked before storage permission; without it the
                    // settings screen is offered first and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                    return true;
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null)
                        {
                            String textToShare = describeTrack(track);
                            if (textToShare.length() == 0)
                            {
                                textToShare = getString(R.string.listening_to,
                                        AppBrand.getName(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntent.getService with an equal intent and the same code
                        // returns the existing one. The play intent names the track, the playlist
                        // id, the manager's action prefix, the title when known and a pending load
                        // intent, so the playback service gets what it needs when the cache
                        // service fires it.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
                        if (current != null)
                        {
                            playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio547181_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio547181_PlaylistManager.newLoadIntent(this, "Audio547181_playlist.json");
                        playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise the cache service is started with a DOWNLOAD intent carrying
                        // the same uri and the autoplay intent.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(track.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Same two routes as above, but without autoplay.
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", track.uri);
                        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the selection does nothing
                // beyond returning true.
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_TAP_TO_PLAY:
            case MENU_GROUP_PLAY:
                playTrackAt(trackIndex);
                return true;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the current track of the active
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case MENU_GROUP_RESTART:
                // Rewind the track to its beginning
                if (audioService != null && playlist != null)
                {
                    // On the current track of the active list the player seeks to 0 and the stored
                    // progress resets; on any other row only the stored progress resets, which
                    // needs the cache service. The list redraws when either happened.
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCache(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order: controls inflated and wired, list set up, saved state restored, launch extra
        // read, then the playlist built or requested. A playlist built from resources is shown at
        // once; a loaded or expanded one arrives later through PlaylistManagerReceiver, which
        // onStart registers.
        super.onCreate(savedInstanceState);

        // obtain a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio547181_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
        {
            appLabelResId = AppBrand.getIndex(this);
        }

        boolean trackInfoRestored;
        // trackInfoRestored becomes true when a track info dialog was showing or a fetch was
        // pending. It then forces the playlist to be reloaded with a maximum age of 0.
        if (savedInstanceState != null)
        {
            // Restore the saved instance state
            trackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACKINFO_DIALOG);
            trackInfoShowing = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACKINFO_DIALOG_DATA);
            if (pendingItem != null)
            {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        autoPlayPending = false;
        // When the manager is idle a new load or build starts; when it is still loading or
        // expanding for an earlier instance, this one waits for that broadcast instead of starting
        // another.
        if (!Audio547181_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio547181_track_types,
                                                       R.array.Audio547181_track_files);
            if (playlistExpandable)
            {
                // Playlist is expandable - we need to retrieve and expand existing playlist
                refreshNeeded = true;
                // Reload at once while track info is being shown, otherwise accept one day old data
                loadPlaylist(!trackInfoShowing && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Playlist is not expandable - just use known resources to create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio547181/playlist_989407_856181_547181";
                Playlist.PlaylistBuilder builderRes =
                            builder.addTracks(this,
                                                  R.array.Audio547181_track_files,
                                                  R.array.Audio547181_track_titles,
                                                  R.array.Audio547181_track_descriptions,
                                                  R.array.Audio547181_track_types);
                builderRes.source = Playlist.PlaylistSource.AUTOMATIC;
                builderRes.shuffleMode = getShuffleMode();
                builderRes.repeatMode = getRepeatMode();
                builderRes.id = getClass().getName();
                playlist = builderRes.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Check expandability only if this is a new instance
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio547181_track_types,
                                                                           R.array.Audio547181_track_files);
            }
            if (Audio547181_PlaylistManager.isExpanding(this))
            {
                // Previous instance was about to expand the playlist - pick up that process
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive tints from the toolbar theme; onToolbarSwatchReady
        // repaints later with the swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACKINFO_DIALOG_ID:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        }).create();
            case PROGRESS_DIALOG_ID:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling acts only while a task runs: it cancels the task with interruption,
                // clears the fetch state and removes the dialog so the next request builds a new
                // one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar; when sharing is disabled the item is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Add refresh to the action menu
        if (refreshNeeded)
        {
            // The refresh item exists now, so an animation requested earlier can start.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves the scroll row and playback state before the expansion rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    ret = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    ret = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    ret = false;
                }
                break;

            case R.id.share:
            {
                String textToShare = "";

                // Uses the service's now-playing text when it is prepared, adding the uri for a
                // remote item even if the text was empty or no_track. Otherwise it describes our
                // current track. With neither, the app label fills the listening_to text.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (textToShare.length() > 0)
                        {
                            textToShare += " ";
                        }
                        textToShare += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    textToShare = describeTrack(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0)
                {
                    textToShare = getString(R.string.listening_to, AppBrand.getName(this, appLabelResId));
                }

                Intent result = new Intent(Intent.ACTION_SEND);
                result.setType("text/plain");
                result.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(result);
            }
            break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // ret stays false for both shuffle entries, so super.onOptionsItemSelected also
                // receives them.
                ret = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                ret = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                ret = false;
                break;
        }
        if (!ret)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACKINFO_DIALOG_ID)
        {
            // Each optional section shows its heading, divider and text only when its value is
            // non-empty; otherwise all three are hidden. An empty title falls back to
            // track_has_no_title.
            if (trackInfoShowing && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The offset comes from the saved state or is 0 after a new fetch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the previous scroll position once laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream whose uri differs from lastBadHtml gets a status fetch; each
                // callback ends in showTrackInfo, and only onParsed passes real metadata.
                // Otherwise the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream())
                {
                    if (isNewStreamUrl(item.uri))
                    {
                        pendingItem = item;
                        RadioStatusTask task = new RadioStatusTask(item, new RadioStatusListener()
                        {
                            @Override
                            public void onParsed(AudioItem audioItem, String rawData, int defaultShoutcastId,
                                    ShoutcastMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onIcecast(AudioItem audioItem, String html, String artist, String title,
                                    String description)
                            {
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }

                            @Override
                            public void onNotDetected(AudioItem audioItem, String html, String errorMessage)
                            {
                                lastBadHtml = html;
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }

                            @Override
                            public void onError(AudioItem audioItem, String message)
                            {
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingItem = item;
                // One listener serves both file and remote tag tasks; onError reuses onMetadata
                // with nulls, so the dialog still opens with the item's own title and empty
                // fields.
                TrackTagsListener listener = new TrackTagsListener()
                {
                    @Override
                    public void onMetadata(AudioItem audioItem, String version, final String artist, final String album,
                            final String title, final String year, String description, long streamSize)
                    {
                        // Clears the task state at once, then posts the view work to the UI
                        // thread.
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                    // A missing or empty tag title falls back to the playlist
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    trackInfoShowing = true;
                                    showDialog(TRACKINFO_DIALOG_ID);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(AudioItem audioItem, int errorCode)
                    {
                        onMetadata(audioItem, null, null, null, null, null, null, 0);
                    }
                };
                if (item.isAsset())
                {
                    AssetTagsTask task = new AssetTagsTask(item, listener);
                    currentTask = task;
                    try
                    {
                        String uri = item.uri;
                        // A playlist still loading after a restart gives no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder f and uri t.mp3 open f/t.mp3 from the assets; a null or
                        // empty folder opens t.mp3 itself.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the progress dialog is removed without
                        // showing any info.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTagsTask task = new RemoteTagsTask(item, listener);
                currentTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }
            // No pending item, for example after a restore that saved none, just removes the
            // progress dialog.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the stored modes each time the menu opens; repeat
        // modes other than single and all check the off entry.
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null)
        {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null)
            {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null)
        {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null)
            {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Uses pendingItemIndex saved before the prompt; a denial sets nothing. The pending fields
        // are cleared for every code, including those passed to super.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists re-sync here: an EXPANDED status re-runs the expansion and
        // SAVED reloads the file; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio547181_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Accept a saved playlist up to one day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the activity as retained across a configuration change; onPause clears the mark
        // again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set, and onCreate takes its presence as a fetch to
        // resume.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACKINFO_DIALOG_DATA, pendingItem);
        }
        outState.putString(LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACKINFO_DIALOG, trackInfoShowing);
        // The scroll offset is read live from the dialog only while it shows; otherwise the key is
        // left out and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(TRACKINFO_YEAR, trackInfoYear);
        outState.putString(TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACKINFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed without starting it;
        // bindRequested blocks a second bind until onStop releases this one.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Each receiver is registered once on the local broadcast manager, so it sees only
            // broadcasts sent within this app's process, and onStop unregisters it.
            IntentFilter filter = new IntentFilter("com.cynelia.maulidnabimp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelia.maulidnabimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.maulidnabimp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.maulidnabimp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelia.maulidnabimp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelia.maulidnabimp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Paints the idle or current state now; if the service is not yet connected,
        // onServiceConnected repaints.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio547181_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only the binding, or the request for it, is released here. A service that was also
        // started keeps playing.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Playback keeps running while the activity is off-screen
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, so updatePlayerUi starts from fresh
        // references.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBkgColor, int toolbarTitleColor)
    {
        // -1 means no swatch colour, so only the tints are updated.
        if (toolbarBkgColor != -1)
        {
            toolbarColor = toolbarBkgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.cynelia.maulidnabimp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // adoptPlaylist is decided against the old playlist before it is replaced: true
                // when the service has no playlist or the same one. Example: the service is
                // playing another screen's list, so it is false and the loaded list is not forced
                // on it.
                boolean adoptPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored modes, is synced with the service, drawn, and
                // saved back at once.
                Playlist loaded = Audio547181_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved file: the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean adoptPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the load path, no save or player repaint follows, and the refresh
                // animation stops even when no playlist came back.
                Playlist expanded = Audio547181_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (adoptPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.Audio547181.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only an expansion error stops the animation; load and save errors are
                    // ignored. An unknown status name makes valueOf throw.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another screen's playlist.
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.STATE");
                // A missing or unknown state string makes valueOf throw. Preparing shows the pause
                // button and zero progress, Stopped clears the title unless it already reads
                // no_track, Playing repaints everything and Paused starts the blink; the list
                // redraws after any state.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.cynelia.maulidnabimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while stopped blanks the
                // title when it already shows a real one.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.cynelia.maulidnabimp3offline.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on storage and the player
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the UI thread and returns a Boolean that tells onPostExecute whether to
            // redraw. The loop checks isCancelled on each pass, so cancelling from onStop ends it
            // between tracks.
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && cacheService != null)
            {
                boolean readable = CachePolicy.shouldKeepFiles();
                boolean writable = CachePolicy.shouldDownloadQueued();
                if (audioService != null)
                {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    // When our list is not the service's, each track is compared against
                    // AudioItem.empty() as the playing item.
                    AudioItem playing = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playing);
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                // Example: a track flagged downloaded whose file is gone, or kept
                                // against the file policy, loses the flag; a DOWNLOADED status
                                // without the flag gains it when the file exists, else becomes
                                // NONE.
                                if (cached.downloaded)
                                {
                                    if (!(readable && isCachedFileAvailable(cached.filePath)))
                                    {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cached.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (readable && isCachedFileAvailable(cached.filePath))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.status;
                                // A queued track is requested when queued downloads are allowed
                                // and it is downloadable and not live; a PLAYING or STREAMING mark
                                // left on a track other than the one playing becomes STOPPED.
                                if (writable && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        cacheService.requestDownload(track.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isPlayingTrack))
                                {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, left alone otherwise.
                            if (active && isPlayingTrack)
                            {
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri))
                            {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.downloaded)
                                {
                                    if (readable && isCachedFileAvailable(cached.filePath))
                                    {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cached.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (readable && isCachedFileAvailable(cached.filePath))
                                    {
                                        cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
