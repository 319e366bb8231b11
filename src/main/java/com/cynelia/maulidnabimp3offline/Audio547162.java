/*
 * Shows a list of audio tracks under a player bar and drives a bound AudioService by sending it
 * start-service intents, while local broadcasts from that service keep the bar's title, time, seek
 * bar and play/pause buttons current. The playlist is built straight from resource arrays or, when
 * it can be expanded, obtained through Audio547162_PlaylistManager, which loads a saved JSON file
 * or expands the arrays and reports back through broadcasts. The shuffle and repeat choices live
 * in one named preferences file, and the list scroll position and player state live in this
 * activity's own preferences. Long-pressing a row offers ringtone, notification and alarm sounds,
 * sharing and track info; sound setting first passes the write-settings and storage permission
 * checks. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so the two must stay paired.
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
 * Acts as click listener for its own player buttons and as the adapter's track-click and
 * context-menu listener, so rows and buttons both route back into this activity.
 */
public class Audio547162 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{

	/**
	 * Handles the playlist manager's replies. For LOADED and EXPANDED it swaps in the manager's
	 * current playlist but reapplies the repeat and shuffle modes read from preferences, so a
	 * stored or expanded playlist cannot override the user's choice.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, because afterwards isSameAs
				// would compare the service against the new object; it is also true when the
				// service has no playlist at all.
				boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio547162_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current index and player state onto the incoming
					// playlist before the list is redrawn with it.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Only the load path writes the playlist back here; the expand path asks the
					// manager to save through the SAVE_AFTER_EXPANDING extra set in
					// expandPlaylist.
					savePlaylistToFile();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerControls();
					// Restarts the blinking time display when the newly adopted playlist turns out
					// to be the one the service holds paused.
					if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports that nothing could be loaded, the playlist is rebuilt
				// from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio547162_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playlistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not a playlist came back, so the refresh spinner started by
				// expandPlaylist always ends.
				stopRefreshAnimation();
			}
			else if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The extra holds a PlaylistStatus constant name; valueOf throws
				// IllegalArgumentException for any name not in the enum.
				String statusString = intent.getStringExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						// Only expansion failures need UI cleanup, because expansion is what
						// starts the refresh animation.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the player bar. Everything is ignored while the
	 * service plays some other playlist, so playback started from another screen does not rewrite
	 * this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}

			if ("com.cynelia.maulidnabimp3offline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.STATE");
				// The state extra is a PlaybackState constant name parsed with valueOf.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					case Preparing:
					{
						// A new track is starting, so the title comes from the service, the pause
						// button is shown and the position returns to 0:00.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						updatePlayerControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					case Stopped:
					{
						// On stop the placeholder title is kept, while any other title is cleared
						// to an empty line.
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// Every state change redraws the rows so each row's playing or paused marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cynelia.maulidnabimp3offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Positions are in the same unit as the service's duration, which
					// updatePlayerControls uses as the seek bar maximum; a missing extra reads as
					// 0.
					int position = intent.getIntExtra("com.cynelia.maulidnabimp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTime(time);
				}

			}
			else if ("com.cynelia.maulidnabimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track placeholder; a real text is blanked
				// while the service is stopped and a non-placeholder title is already showing.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.cynelia.maulidnabimp3offline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.cynelia.maulidnabimp3offline.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title line; a missing message leaves the title
				// unchanged.
				String error = intent.getStringExtra("com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cynelia.maulidnabimp3offline.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with what the audio service is playing, off the main thread, working through the enclosing
	 * activity held in the activity field. It returns true when any record changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio547162 activity;

		@Override
		protected final Boolean doInBackground(Object... object)
		{
			boolean cacheUpdated = false;
			// Without a playlist or a cache service there is nothing to reconcile, and false is
			// returned.
			if ((this.activity.playlist == null) || (this.activity.cacheService == null))
			{
			}
			else
			{
				// When keepManualFiles is false every downloaded record is cleared; when true only
				// records whose file no longer exists are cleared.
				boolean keepManualFiles = CachePolicy.shouldKeepFiles();
				boolean advancingTracks = CachePolicy.shouldDownloadQueued();
				AudioService service = this.activity.audioService;
				if (service != null)
				{
					// When another playlist is playing, an empty item is used as the current
					// track, so the comparisons below are made against that empty item.
					boolean currentPlaylistIsPlaying = this.activity.playlist.isSameAs(service.getPlaylist());
					AudioItem currentTrackItem;
					if (currentPlaylistIsPlaying)
					{
						currentTrackItem = service.getCurrentItem();
					}
					else
					{
						currentTrackItem = AudioItem.empty();
					}

					int trackCount = this.activity.playlist.size();
					// The loop checks isCancelled on every pass so that cancelling the task in
					// onStop ends the walk early.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex)
					{
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentTrackInPlaylist = item.isSameAs(currentTrackItem);
							if (this.activity.cacheService.containsItem(url))
							{
								CacheItem cachedItem = this.activity.cacheService.getCacheItem(url);
								if (cachedItem.downloaded)
								{
									// A downloaded record survives only if files are kept and the
									// file is present. Example: keepManualFiles false with the
									// file on disk still clears the flag.
									if (!(keepManualFiles && this.activity.isCachedFileAvailable(cachedItem.filePath)))
									{
										this.activity.cacheService.setDownloaded(url, false);
										cacheUpdated = true;
									}
								}
								else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									// A record whose status says DOWNLOADED but whose flag is off
									// gets the flag back when its file is kept and present, and
									// otherwise drops to NONE.
									if (keepManualFiles && this.activity.isCachedFileAvailable(cachedItem.filePath))
									{
										this.activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}

								CacheItem.CacheState status = cachedItem.status;
								// Queued entries are asked for again only when queued downloading
								// is on and the item is downloadable and not a live stream.
								if (advancingTracks && (status == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										this.activity.cacheService.requestDownload(item.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING status left from earlier becomes
									// STOPPED unless this is the very track the service is playing
									// from this playlist.
									if (!currentPlaylistIsPlaying || !isCurrentTrackInPlaylist)
									{
										this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}

							// The current track then takes its live state: playing and streaming
							// gives STREAMING, playing otherwise gives PLAYING, paused gives
							// PAUSED, and any other state skips the write through continue.
							if (currentPlaylistIsPlaying)
							{
								if (isCurrentTrackInPlaylist)
								{
									CacheItem.CacheState currentStatus;
									if (service.isPlaying())
									{
										if (service.isStreaming())
										{
											currentStatus = CacheItem.CacheState.STREAMING;
										}
										else
										{
											currentStatus = CacheItem.CacheState.PLAYING;
										}
									}
									else if (service.isPaused())
									{
										currentStatus = CacheItem.CacheState.PAUSED;
									}
									else
									{
										continue;
									}
									this.activity.cacheService.setItemStatus(url, currentStatus);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// With no bound audio service only the file checks run; no play-state statuses
					// are touched.
					int trackCount = this.activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex)
					{
						AudioItem item = this.activity.playlist.getItem(trackIndex);
						if (item != null)
						{
							String url = item.uri;
							if (this.activity.cacheService.containsItem(url))
							{
								CacheItem cachedItem = this.activity.cacheService.getCacheItem(url);
								if (cachedItem.downloaded)
								{
									if (keepManualFiles && this.activity.isCachedFileAvailable(cachedItem.filePath))
									{
										// Skips just this item; the rest of the playlist is still
										// checked.
										continue;
									}
									this.activity.cacheService.setDownloaded(url, false);
									cacheUpdated = true;
								}
								else if (cachedItem.status == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepManualFiles && this.activity.isCachedFileAvailable(cachedItem.filePath))
									{
										this.activity.cacheService.setDownloaded(url, true);
									}
									else
									{
										this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
							}
						}
					}
				}
			}
			// True when at least one setDownloaded or setItemStatus call was made.
			return cacheUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean cacheUpdated)
		{
			if (isCancelled())
			{
			}
			else
			{
				// The list is redrawn only when something changed and the task was not cancelled.
				if (cacheUpdated)
				{
					if (this.activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Found lazily by id; onStop nulls it and updatePlayerControls looks it up again on every
	 * call, so a stale view is never reused.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast reused by showToast, so quick taps on the mode indicators replace the shown
	 * message instead of queuing new ones.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTint, except that this initial value stays when the toolbar theme
	 * attribute resolves to 0 and no app color is given.
	 */
	private int activeColor = -536870913;
	/**
	 * Recomputed from activeColor in every applyToolbarTint call.
	 */
	private int inactiveColor = -536870913;
	private int toolbarColor;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Audio stuff
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs; onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by cacheConnection when the cache service connects, and read by the context-menu
	 * download, reset and delete actions.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This screen's playlist; it may be a separate object from the service's, and isSameAs decides
	 * whether the two count as the same playlist.
	 */
	private Playlist playlist;
	// Other stuff
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled these flags gate both the context-menu entries and the
	 * handling of the chosen entry.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the visibility that the next blink tick applies.
	 */
	private boolean progressBlinkOn = false;
	/**
	 * Created during construction on the activity's main thread, so runnables posted from task
	 * callbacks run where the dialogs can be changed.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service consumes it once.
	 */
	private int autoPlayTrack = -1;

	// Toggles the current time display on and off while playback is paused.
	private Blinker blinkController = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the flag, so the time label alternates between shown and hidden for
			// as long as the Blinker runs.
			if (currentTimeView != null)
			{
				if (progressBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position while it plays and reposts itself on the seek bar every 1000
	 * milliseconds; once the service stops playing no further post is made and the polling ends.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						String time = TimeFormatter.format(progress);
						setCurrentTime(time);
					}
					else
					{
						// A position of -1 means there is none; the label then reads 0:00.
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text such as title (album, year, artist), leaving out missing parts. Example:
	 * title Song, no album, year 2001, artist A gives Song (2001, A). Remote items add their uri,
	 * and an item without a title falls back to its uri alone.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{

			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String year = item.year;
				String artist = item.artist;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);

				String details = null;
				if (hasAlbum || hasYear || hasArtist)
				{
					details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasYear)
						{
							details += ", " + year;
						}
						if (hasArtist)
						{
							details += ", " + artist;
						}
					}
					else if (hasYear)
					{
						details += year;
						if (hasArtist)
						{
							details += ", " + artist;
						}
					}
					else if (hasArtist)
					{
						details += artist;
					}
					details += ")";
				}
				else
				{
					details = title;
				}

				// details already holds a non-empty title here, so a space always separates it
				// from the uri.
				if (item.isRemote())
				{
					if (details.length() > 0)
					{
						details += " ";
					}
					details += item.uri;
				}
				description = details;
			}
			else
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					description = item.uri;
				}
			}
		}
		// Even an empty description is passed through the listening_to format string.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Remembers the requested sound action (1 ringtone, 2 notification, 3 alarm) across the
	 * permission dialogs and results; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track index waiting for the same permission flow, with -1 for none; both fields are reset
	 * together once a flow ends.
	 */
	private int pendingSoundTrack = -1;

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. When it is granted, the sound is set at once. If the platform
	 * asks for a rationale, a confirm dialog comes first. Otherwise the permission is requested
	 * directly and the answer arrives in onRequestPermissionsResult under the same request code.
	 */
	private void setSoundWithPermission(int requestCode, int track)
	{
		this.permissionRequestCode = requestCode;
		this.pendingSoundTrack = track;
		boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (!granted)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the request code from the field, because this listener
								// runs later, after the dialog is answered.
								ActivityCompat.requestPermissions(Audio547162.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio547162.this.permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								// Cancel, and any button other than OK, drops the pending request.
								Audio547162.this.permissionRequestCode = -1;
								Audio547162.this.pendingSoundTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener requestCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio547162.this.permissionRequestCode = -1;
						Audio547162.this.pendingSoundTrack = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, requestPermissionListener, requestCancelListener);
				// Returns so that the direct request below is not also fired while the dialog is
				// open.
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// Request codes 1 to 3 map onto the three RingtoneManager types, the same mapping as
			// onRequestPermissionsResult and the context-menu groups.
			switch (requestCode)
			{
				case 1:
				{
					setSoundFromTrack(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setSoundFromTrack(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setSoundFromTrack(track, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			this.permissionRequestCode = -1;
			this.pendingSoundTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file, passing maxAge in
	 * milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent = new Intent("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.action.LOAD", null, this, Audio547162_PlaylistManager.class);
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", "Audio547162_playlist.json");
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty playlist that has this screen's path, modes and id, then
		// sends the resource array ids from which the manager fills in the tracks.
		Intent playlistIntent = new Intent("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio547162_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio547162/playlist_989407_856181_547162";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, the same as in onCreate's direct build, so
		// both ways produce the same id.
		builder.id = this.getClass().getName();
		// Set before startService so the seed playlist is in place when the intent is handled.
		Audio547162_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio547162_track_files);
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio547162_track_titles);
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio547162_track_descriptions);
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio547162_track_types);
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", "Audio547162_playlist.json");
		playlistIntent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		// The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Set up List controller
		if (recyclerView == null)
		{
			// Called before onCreate has found the list, there is nothing to update.
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as both the track-click and the context-menu listener of the
			// adapter.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio547162));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position of the list.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Restores the row index that savePlaybackState stored, with 0 (the top) when nothing
			// was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a playlist and a bound service; without them onServiceConnected
		// repeats the same check later.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so active
				// playback and a pause of this same playlist are never interrupted. Example: with
				// autoPlayTrack 3 and the service paused on this playlist, nothing plays and the
				// request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(autoPlayTrack);
				}
				// Cleared whether or not playback started, so the request fires at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getActivityPrefs()
	{
		// A fixed file name, so every activity that opens this name shares the same shuffle and
		// repeat choices.
		return getSharedPreferences("com.cynelia.maulidnabimp3offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins, defaulting to OFF. Because valueOf either returns a constant or
	 * throws, the fallbacks below run only when getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		// Get the user selected repeat mode.
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator, and stores
	 * it with commit, which writes synchronously; a non-empty message is also shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{

		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Save the user selected repeat mode.
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Mirrors getRepeatMode, but under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		// Get the user selected shuffle mode.
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Turning shuffle on reshuffles the local playlist, while the service's playlist is reshuffled
	 * only if its order then differs. Example: once onServiceConnected makes both the same object,
	 * the first shuffle reorders it, hasSameOrder is true and no second shuffle happens.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean playlistsMatch = false;
				if (playlist != null)
				{
					playlistsMatch = servicePlaylist.hasSameOrder(playlist);
				}
				if (!playlistsMatch)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Save the user selected shuffle mode.
		SharedPreferences preferences = getActivityPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves the OK and Cancel buttons and tells them apart by the which
		// argument; back or an outside touch goes to cancelListener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The argument shadows the isPlaylistActive method; the pause button shows only when the
	 * argument is true and this playlist is the service's, and exactly one of the two buttons is
	 * visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaylistActive)
	{
		boolean playing = isPlaylistActive && isPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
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

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF and any unknown mode use the plain repeat icon in the inactive color, ONE_TRACK
			// uses the repeat-one icon, and ALL_TRACKS the plain icon, both in the active color.
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SHUFFLE only recolors the button and keeps whatever drawable it already shows.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateModeIcons()
	{
		// Both icons follow the stored preferences rather than the service.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Stores the first fully visible row, and, when a playlist exists, its player state and
	 * current index. This runs from onPause and before a refresh so refreshList can scroll back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, meaning no row is fully visible, is stored as 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view is missing, because updatePlayerControls, the
		// receivers and onSaveInstanceState compare against it.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Resets only the seek bar and current-time label; the total time and title stay.
	 */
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

	/**
	 * Central refresh of the player bar. With a service and an active playlist it enables seeking,
	 * fills in the time, the total and when needed the title, starts the poller while playing and
	 * installs the seek listener. Otherwise it disables the bar and shows the no-track
	 * placeholder. Callers include onStart, the service connection and the receivers.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// A title already on screen, such as an error message from the ERROR
					// broadcast, is kept; only a missing or placeholder title is replaced.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					String time;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						time = TimeFormatter.format(totalTime);
					}
					else
					{
						time = "0:00";
					}
					setTotalTime(time);

					// Starts the one-second progress polling, which stops by itself once playback
					// stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek; the poller's own setProgress calls arrive with
						// fromUser false, so they cause no feedback loop.
						if (fromUser && (audioService != null))
						{
							boolean playlistsMatch = isPlaylistActive();
							// Seeks only on this screen's own playlist, though the time label
							// follows the thumb either way.
							if (playlistsMatch)
							{
								audioService.seekTo(progress);
							}
							String time = TimeFormatter.format(progress);
							setCurrentTime(time);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// No service, or another playlist playing: the bar is cleared and disabled.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before API 23 (M) no runtime grant for system settings exists, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Request code for the system write-settings screen, kept apart from the sound codes 1 to 3
	 * used for permission requests.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Explains the need in a confirm dialog, then opens the system screen where the user grants
	 * this app write-settings access; the return comes to onActivityResult under
	 * WRITE_SETTINGS_REQUEST_CODE.
	 */
	private void requestWriteSettings(int requestCode, int track)
	{
		this.permissionRequestCode = requestCode;
		this.pendingSoundTrack = track;
		DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the settings page of this app only.
						intent.setData(Uri.parse("package:com.cynelia.maulidnabimp3offline"));
						Audio547162.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						Audio547162.this.permissionRequestCode = -1;
						Audio547162.this.pendingSoundTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Audio547162.this.permissionRequestCode = -1;
				Audio547162.this.pendingSoundTrack = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, permissionListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			// The grant is checked again instead of trusting resultCode; when granted, the flow
			// resumes with the storage permission step for the remembered track and action.
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (pendingSoundTrack != -1))
				{
					setSoundWithPermission(permissionRequestCode, pendingSoundTrack);
				}
			}
			else
			{
				// Refused: the pending sound request is dropped.
				permissionRequestCode = -1;
				pendingSoundTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			// Cancels the track-info fetch with interrupt so its callbacks stop driving dialogs
			// for this activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	final private void savePlaylistToFile()
	{
		// The playlist is published through the manager's static current playlist, and the intent
		// carries only the file name.
		Intent intent = new Intent("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.action.SAVE", null, this, Audio547162_PlaylistManager.class);
		intent.putExtra("com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME", "Audio547162_playlist.json");
		Audio547162_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Moves the local cursor, then, when the adapter has an item there and the service is bound,
	 * hands the service this playlist and sends PLAY with the index. With no service only the
	 * cursor moves.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// Assumes the list view was created in onCreate.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				// Auto-play is turned off so only this explicit request starts playback.
				audioService.setAutoPlay(false);
				Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				trackIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", trackIndex);
				startService(trackIntent);

				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceBinding = true;
					// Binds with the play intent so the controls refresh once the connection
					// arrives.
					bindService(trackIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerControls();
				}
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// True only when this screen's playlist is the one the bound service holds.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The menu item id carries the track index and the group id carries the action: 1 to 3 set
	 * sounds, 4 shares, 6 shows info, 11 to 13 and 19 manage downloads, 14 to 18 control playback.
	 * Groups not listed in the switch go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		Intent shareIntent;
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Sound actions take two grants in turn: system write-settings access
						// first, then storage permission.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						// Stays null on any failure, so no chooser is launched after an error
						// toast.
						shareIntent = null;
						if (this.playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								String header = describeTrack(selectedItem);
								// An empty description falls back to the app brand name.
								if (header.length() == 0)
								{
									header = getString(R.string.listening_to, AppBrand.getName(this, brandIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, header);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 6:
				{
					// Get Track Info
					if (this.playlist != null)
					{
						// Remembers the track for dialog 3, whose onPrepareDialog starts the info
						// fetch for pendingTrack.
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					// Download track and play it when done
					if (this.playlist != null)
					{
						// Only downloadable items that are not live streams can be downloaded and
						// then played.
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;

							// Prepare the first intent (which
							// will play the track) for creation
							// of the PendingIntent (which will be
							// sent when download is complete).
							int intentId = IdGenerator.next();
							// The play intent carries the index, playlist id and manager prefix,
							// so the service can find this playlist again when the download
							// finishes.
							Intent playIntent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio547162_PlaylistManager.getActionPrefix());

							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TITLE", title);
							}

							// A pending load intent lets the service reload the saved playlist
							// file before playing.
							Intent loadIntent = Audio547162_PlaylistManager.createLoadIntent(this, "Audio547162_playlist.json");
							// Each PendingIntent gets a fresh request code from IdGenerator,
							// because getService otherwise returns an existing one for an equal
							// intent and code.
							PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
							if (pendingIntent != null)
							{
								// Download the track and start it
								// playing as soon as the download is complete.
								if (cacheService != null)
								{
									// A bound cache service downloads directly; otherwise the same
									// request is sent as a start-service intent with the autoplay
									// extras.
									cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
								}
								else
								{
									// The cache service is not available, so ask it to start the download.
									Intent cacheIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if ((selectedItem != null) && selectedItem.isDownloadable())
						{
							if (!selectedItem.type.isLiveStream())
							{
								// Download track
								if (cacheService != null)
								{
									// Plain download with no autoplay; the handled result is
									// returned straight away.
									cacheService.requestDownload(selectedItem.uri);
								}
								else
								{
									// The cache service is not available, so ask it to start the download.
									Intent cacheIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								return true;
							}
						}
					}
					break;
				}
				case 13:
				{
					// Pause download
					if ((this.playlist != null) && (cacheService != null))
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							// Needs a bound cache service; without one the choice does nothing.
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
				{
					// Both groups start playback of the chosen track.
					playTrackAt(trackIndex);
					break;
				}
				case 16:
				{
					// Pause
					if (audioService != null)
					{
						if (this.playlist != null)
						{
							boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
							if (isCurrentPlaylist)
							{
								// Pausing applies only to the current track of the active
								// playlist; other choices do nothing but still count as handled.
								boolean isSameTrack = this.playlist.isCurrentIndex(trackIndex);
								if (isSameTrack)
								{
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);

									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(pauseIntent);
									return true;
								}
							}
						}
					}
					break;
				}
				case 17:
				{
					// Stop
					if (audioService != null)
					{
						if (this.playlist != null)
						{
							boolean isCurrentPlaylist = this.playlist.isSameAs(audioService.getPlaylist());
							if (isCurrentPlaylist)
							{
								// Same guard as pause: only the current track of the active
								// playlist can be stopped.
								boolean isSameTrack = this.playlist.isCurrentIndex(trackIndex);
								if (isSameTrack)
								{
									audioService.retryCount = 0;
									audioService.setAutoPlay(false);

									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
							}
						}
					}
					break;
				}
				case 18:
				{
					// Reset
					if (audioService != null)
					{
						if (this.playlist != null)
						{
							boolean alreadyHandled = false;
							// For the track now playing from this playlist, playback seeks to 0
							// and, when possible, the saved progress is cleared; for any other
							// track only the saved progress is cleared, which needs the cache
							// service.
							if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))
							{
								alreadyHandled = true;

								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(this.playlist.getTrackUri(trackIndex), 0);
								}
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(this.playlist.getTrackUri(trackIndex), 0);
								alreadyHandled = true;
							}
							if (alreadyHandled)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
					}
					break;
				}
				case 19:
				{
					// Delete
					if (this.playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
						{
							// Without a bound cache service the delete is sent as an intent, which
							// the service handles once started.
							if (cacheService != null)
							{
								cacheService.deleteCache(selectedItem.uri);
							}
							else
							{
								// The cache service is not available, so
								// send it a delete intent to handle when it is ready.
								Intent cacheIntent = new Intent("com.cynelia.maulidnabimp3offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.FROM_URI", selectedItem.uri);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;
				}
				default:
				{
					// Group ids not handled above go to the superclass.
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		else
		{
			// Items with id -1 carry no track, so they go to the superclass.
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Order matters: controls are inflated and wired first, then the list is set up, saved state
	 * restored and the auto-play extra read. The playlist then comes from the manager or is built
	 * directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio547162_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of giving the view a new
			// one.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton actionButton = (ImageButton) findViewById(R.id.prev);
		if (actionButton != null)
		{
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.next);
		if (actionButton != null)
		{
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (actionButton != null)
		{
			actionButton.setOnClickListener(this);
		}
		actionButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (actionButton != null)
		{
			actionButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (brandIndex == -1)
		{
			// The brand index is looked up once and then reused by the share fallbacks.
			brandIndex = AppBrand.getIndex(this);
		}

		boolean restartingTracking;
		if (savedInstanceState != null)
		{
			// restartingTracking marks a track-info dialog or fetch being restored; it makes the
			// playlist load accept a file of any age.
			restartingTracking = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restartingTracking;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null)
			{
				restartingTracking = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// A spinner that was due before recreation restarts once the options menu exists.
			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restartingTracking = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no auto-play was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is sent.
		if (!Audio547162_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio547162_track_types, R.array.Audio547162_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Normally a saved file up to one day old is accepted; when restoring track info,
				// 0 is passed instead.
				loadPlaylist((!showingTrackInfo && !restartingTracking) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the resource arrays on
				// the main thread.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio547162/playlist_989407_856181_547162";
				builder = builder.addTracks(this, R.array.Audio547162_track_files, R.array.Audio547162_track_titles, R.array.Audio547162_track_descriptions, R.array.Audio547162_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio547162_track_types, R.array.Audio547162_track_files);
				// Only a fresh start recomputes these; a recreated activity keeps the values
				// restored above.
				refreshNeeded = playlistExpandable;
			}
			if (Audio547162_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarTint to derive colors from the toolbar theme.
		applyToolbarTint(-1);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
		}
		else
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands the service this playlist first, so it switches to this list even if
				// another was playing, and starts the current index, or 0 with no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					trackIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.TRACK_INDEX", trackIndex);
					trackIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
					startService(trackIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service whichever playlist it holds.
					Intent trackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When this playlist is active the service changes track; otherwise only the local
				// cursor moves and the rows are redrawn, so the next play starts there.
				if (isPlaylistActive())
				{
					Intent trackIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent trackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between two modes and shows a toast for the new one.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a tap in
				// ONE_TRACK sets ALL_TRACKS and shows repeating_all_songs.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public void onTrackClick(int trackIndex)
	{
		// A negative index is ignored; such a value does not name a row.
		if (trackIndex < 0)
		{
			return;
		}
		playTrackAt(trackIndex);
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry uses the action as group and the track index as item id, which
		// onContextItemSelected decodes.
		if ((this.playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, as hasTelephony reports it.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon, or removed entirely when disabled.
		if (shareMenuEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any spinner request made
		// before the menu existed starts now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 shows track info; its view is kept in trackInfoView for onPrepareDialog,
			// and either kind of dismissal clears showingTrackInfo.
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			// Dialog 3 is the wait indicator; cancelling it stops the pending fetch and discards
			// the dialog.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// Shuffle choices apply the mode but leave handled false, so the superclass also sees
			// the item.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one the item passes to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved first so refreshList can scroll back after the
				// re-expand.
				savePlaybackState();
				expandPlaylist();
				break;
			}
			case R.id.share:
			{
				String trackDescription = "";
				// With a prepared service the text describes what it plays, adding the uri for
				// remote items; otherwise the local current track is described.
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote())
					{
						if (trackDescription.length() > 0)
						{
							trackDescription += " ";
						}
						trackDescription += currentItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeTrack(currentItem);
					}
				}
				// Empty text falls back to the app brand name.
				if (trackDescription.length() == 0)
				{
					trackDescription = getString(R.string.listening_to, AppBrand.getName(this, brandIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent trackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(trackIntent);
				}
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		if (handled)
		{
			return true;
		}
		else
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		// Saves the list position and playback state each time the screen loses focus.
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Dialog 2 fills each section, hiding the heading, line and text of any empty field. Dialog 3
	 * starts a background fetch for pendingTrack and replaces itself with dialog 2 when done.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows track_has_no_title.
					titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after layout
						// has given the scroll view its height.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the layout has been done.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem track = this.pendingTrack;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					// A live stream whose uri matches the last failed parse is not fetched again
					// and shows only the item's own fields.
					if (isNewHtml(track.uri))
					{
						this.pendingTrack = track;
						RadioStatusTask statsTask = new RadioStatusTask(track, new RadioStatusListener()
						{
							@Override
							public void onParsed(AudioItem audioItem, String rawData, int defaultShoutcastId, ShoutcastMetadata stats)
							{
								// Null stats record the uri as failing and then show empty stats.
								if (stats == null)
								{
									lastBadHtml = track.uri;
									stats = ShoutcastMetadata.empty();
								}
								showTrackInfo(track, stats);
							}
							@Override
							public void onIcecast(AudioItem audioItem, String html, String artist, String title, String description)
							{
								showTrackInfo(track, ShoutcastMetadata.empty());
							}
							@Override
							public void onNotDetected(AudioItem audioItem, String html, String errorMessage)
							{
								lastBadHtml = track.uri;
								showTrackInfo(track, ShoutcastMetadata.empty());
							}
							@Override
							public void onError(AudioItem audioItem, String message)
							{
								showTrackInfo(track, ShoutcastMetadata.empty());
							}
						});
						pendingTask = statsTask;
						// Stored in pendingTask so cancelling the dialog or destroying the
						// activity can cancel it.
						statsTask.execute(new String[] { track.uri });
						return;
					}
					showTrackInfo(track, ShoutcastMetadata.empty());
					return;
				}
				this.pendingTrack = track;
				TrackTagsListener tagsListener = new TrackTagsListener()
				{
					@Override
					public void onMetadata(AudioItem audioItem, String version, final String artist, final String album, final String title, final String year, String description, long streamSize)
					{
						pendingTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									// An empty tag title falls back to the item's own title; the
									// description always comes from the item.
									trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					@Override
					public void onError(AudioItem audioItem, int errorCode)
					{
						// Errors are handled as metadata with every tag null, so the dialog shows
						// only the item's title and description.
						onMetadata(audioItem, null, null, null, null, null, null, 0);
					}
				};
				if (track.isAsset())
				{
					AssetTagsTask assetTask = new AssetTagsTask(track, tagsListener);
					pendingTask = assetTask;
					try
					{
						String fileName = track.uri;
						// A playlist still loading after a restart gives no folder.
						String folder = (playlist != null) ? playlist.folder : null;
						// Assets are opened under the playlist folder when one is set. Example:
						// folder audio and uri a.mp3 give audio/a.mp3.
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						// openFd throws IOException when the asset cannot be opened, which leads
						// to the dialog with the item's own fields.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									setTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Tracks that are neither live streams nor assets read their tags from the uri in
				// the background.
				RemoteTagsTask remoteTask = new RemoteTagsTask(track, tagsListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] { track.uri });
				return;
			}
			// Without a pending track only the wait dialog is closed.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffleSubmenu = item.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(shuffleItemId);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeatSubmenu = item.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem repeatItem = repeatSubmenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the pending track's sound when the first result is granted; the pending
	 * state is cleared after every outcome, including denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		permissionRequestCode = -1;
		pendingSoundTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Expandable playlists are refreshed on return: re-expanded if the manager last expanded,
		// reloaded from a file up to a day old if it last saved.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio547162_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Set while the track-info dialog is up and saved across recreation so onCreate can restore
	 * it.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * Track whose info is being fetched; saved as a Parcelable so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingTrack;
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose status page could not be parsed; volatile because fetch
	 * callbacks write it and the main thread reads it.
	 */
	volatile String lastBadHtml;
	private boolean autoPlayPending;
	/**
	 * -1 until onCreate looks the brand up.
	 */
	int brandIndex = -1;
	/**
	 * These fields hold the info dialog's content and are saved and restored so the dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private String statusText;
	/**
	 * Set when the activity retains a non-configuration instance and cleared on the next onPause.
	 */
	private boolean configChanging;
	private View trackInfoView;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here are the ones onCreate reads back; the dialog's scroll offset is read from
	 * the live view at save time.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		if (pendingTrack != null)
		{
			saveInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		saveInstanceState.putString("LastBad7Html", lastBadHtml);
		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear", trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		saveInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		saveInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		saveInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		saveInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		saveInstanceState.putString("StatusText", statusText);
	}

	/**
	 * True when a spinner was requested before the menu existed; onCreateOptionsMenu starts it
	 * then.
	 */
	private boolean progressAnimating;
	private boolean refreshNeeded;
	/**
	 * Null before the menu is created or when refresh was removed from it.
	 */
	private MenuItem refreshMenuItem;

	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Expands the refresh item's action view and clears the deferred flag.
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressAnimating = false;
		}
		else
		{
			// The menu isn't ready yet; start once it is created.
			progressAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressAnimating = false;
	}

	/**
	 * Binds the service with a START intent unless a bind exists or is pending, registers the
	 * three receivers once each, then refreshes the bar until the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;

			Intent audioIntent = new Intent("com.cynelia.maulidnabimp3offline.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.cynelia.maulidnabimp3offline.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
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
			IntentFilter filter = new IntentFilter("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Saves the playlist unless the manager is already saving or expanding.
			if (!Audio547162_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbinding on every stop pairs with binding on every start.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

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

		// Views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * On connect the service is taken from the binder's serviceReference. If the service holds a
	 * non-empty playlist matching this one, that object is adopted so both share position and
	 * modes; if it holds none or an empty one, it is given this playlist; a different playlist is
	 * left playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if ((Audio547162.this.playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (Audio547162.this.playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						Audio547162.this.audioService.retryCount = 0;
						Audio547162.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					Audio547162.this.audioService.setPlaylist(Audio547162.this.playlist);
					Audio547162.this.audioService.retryCount = 0;
					Audio547162.this.audioService.setAutoPlay(false);
				}

				// As in refreshList, auto-play starts only when the service is stopped, or paused on
				// another playlist.
				boolean autoPlayAllowed = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// Same rule as refreshList: auto-play only when stopped, or paused on another
				// playlist.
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

			// Icons are refreshed after the service may have changed which playlist is shown.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the shared cache file is handed to mergeAndDeleteCache, then this activity's own
	 * cache file is made current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.mergeAndDeleteCache("audio_cache.dat");
			cacheService.setCurrentCache("Audio547162_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	private AudioCacheApi cacheApi;

	@Override
	protected void onToolbarSwatchReady(int swatch, int appColor)
	{
		// A swatch of -1 leaves the music-controls background unchanged.
		if (swatch != -1)
		{
			this.toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(appColor);
	}

	/**
	 * The active color comes from appColor, or when it is -1 from a contrast color of the toolbar
	 * theme's primary. The inactive color is derived from the toolbar color and the active one.
	 * The indicators start in the inactive color until the mode icons recolor them.
	 */
	private void applyToolbarTint(int appColor)
	{
		if (appColor == -1)
		{
			int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				int primaryColor = ThemeUtils.getPrimaryColor(this, themeResId);
				activeColor = ThemeUtils.getContrastColor(primaryColor);
			}
		}
		else
		{
			this.activeColor = appColor;
		}
		inactiveColor = activeColor;
		int usedThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (usedThemeResId != 0)
		{
			int themeToolbarColor = ThemeUtils.getPrimaryColor(this, usedThemeResId);
			inactiveColor = ThemeUtils.getInactiveColor(themeToolbarColor, activeColor);
		}
		ImageView image = (ImageView) this.findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) this.findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView) this.findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		image = (ImageView) this.findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) this.findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	private boolean isNewHtml(String uri)
	{
		// Null uris count as already seen, so no fetch starts for them.
		return (uri != null) && !uri.equals(this.lastBadHtml);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// The file name is resolved through the cache service, so the result is false whenever the
		// service is not connected.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
	}

	// Carries the position and state of the service's playlist over to the newly loaded one.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing is carried over without both a service and a new playlist.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service playlist already matches the old local one, no index search is
				// done; only the player state is copied.
				if (!servicePlaylist.matches(this.playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						// A service playlist unrelated to the new one is left untouched, and the
						// service is not given the new playlist.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when its item equals what the
					// service is playing; otherwise the playing item is searched for in the new
					// playlist, first by item and then by uri.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// From here on the service plays from the newly loaded object.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	void showTrackInfo(final AudioItem workingTrack, final ShoutcastMetadata stats)
	{
		// Clears the pending fetch at once, then swaps the wait dialog for the info dialog on the
		// handler's thread.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(workingTrack, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem workingTrack, ShoutcastMetadata stats)
	{
		String shoutcastInfo;
		// The stats are compared by reference with ShoutcastMetadata.empty(), and only real stats add
		// the stream block. Example: title "T" with stream title "S" gives "T", a blank line, then
		// "S".
		if ((stats != null) && (stats != ShoutcastMetadata.empty()))
		{
			// Example: title T with stream title S gives T, a blank line, then S.
			String newline = System.getProperty("line.separator");
			if (stats.getSongTitle().length() > 0)
			{
				trackInfoTitle = workingTrack.title + newline + newline + stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = workingTrack.title;
			}
			// A non-zero status reads as online; the listener counts and bitrate follow, one per
			// line.
			int stringId = (stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
			shoutcastInfo = getString(stringId) + newline;
			stringId = R.string.metadata_current_listeners;
			shoutcastInfo += getString(stringId, stats.currentListeners, stats.uniqueListeners) + newline;
			stringId = R.string.metadata_peak_listeners;
			shoutcastInfo += getString(stringId, stats.peakListeners) + newline;
			stringId = R.string.metadata_max_listeners;
			shoutcastInfo += getString(stringId, stats.maxListeners) + newline;
			stringId = R.string.metadata_bitrate;
			shoutcastInfo += getString(stringId, stats.bitrate);
		}
		else
		{
			trackInfoTitle = workingTrack.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked so their sections are hidden in the info dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = workingTrack.description;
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

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio547162_activity_title);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private String getSoundTypeName(int type)
	{
		int resId = 0;
		// Only the three RingtoneManager types are valid; any other type throws
		// IllegalArgumentException.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private void setSoundFromTrack(int track, int type)
	{
		// Requires mounted external storage; live streams are refused, and so is a ringtone on a
		// device without a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(track))
				{
					item = this.playlist.getItem(track);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	private boolean hasTelephony()
	{
		// Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
		// having none.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}
		return result;
	}

	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private void startBlink()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	void resetBlink()
	{
		// Only stops the blink while the time view is known, then forces it visible so it never
		// stays hidden.
		if ((blinkController != null) && (currentTimeView != null))
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static boolean enableAds = true;

}
