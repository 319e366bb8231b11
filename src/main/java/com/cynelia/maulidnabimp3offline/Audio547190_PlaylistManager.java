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

/**
 * @brief Loads, expands and saves playlists asynchronously
 */
public class Audio547190_PlaylistManager extends IntentService {

	//
	// Constants
	//

	/// Intent action to request the loading of a playlist
	static private final String ACTION_LOAD
			= "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.LOAD";

	/// Intent action to request the expansion of a playlist
	static private final String ACTION_EXPAND
			= "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.EXPAND";

	/// Intent action to request the saving of a playlist
	static private final String ACTION_SAVE
			= "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.SAVE";

	/// Intent action to request cancellation of loading, expansion or saving
	static private final String ACTION_CANCEL
			= "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.action.CANCEL";

	// Extras to pass to the intent service

	/// Extra, filename of playlist to load, expand or save
	static final String EXTRA_FILENAME
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME";

	/// Extra, resource id of files array for playlist expansion
	static final String EXTRA_FILES_RES_ID
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILES_RES_ID";

	/// Extra, resource id of titles array for playlist expansion
	static final String EXTRA_TITLES_RES_ID
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TITLES_RES_ID";

	/// Extra, resource id of descriptions array for playlist expansion
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/// Extra, resource id of track types array for playlist expansion
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/// If true, save the expanded playlist after expansion.
	/// If not available, then assumed to be false.
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/// Extra, maximum age in milliseconds of the playlist file to load, 0 for any age
	static final String EXTRA_MAX_AGE_MILLISECS
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcasts status updates

	/// default broadcast action prefix
	static private final String ACTION_PREFIX_DEFAULT
			= "com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager.";

	/// Intent action appended to prefix to broadcast error
	static public final String ACTION_BROADCAST_ERROR
			= "broadcast.ERROR";

	/// Intent action appended to prefix to broadcast that playlist has just been loaded
	static public final String ACTION_BROADCAST_PLAYLIST_LOADED
			= "broadcast.PLAYLIST_LOADED";

	/// Intent action appended to prefix to broadcast that playlist has not been loaded
	static public final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
			= "broadcast.PLAYLIST_NOT_LOADED";

	/// Intent action appended to prefix to broadcast that playlist has just been saved
	static public final String ACTION_BROADCAST_PLAYLIST_SAVED
			= "broadcast.PLAYLIST_SAVED";

	/// Intent action appended to prefix to broadcast that playlist has just been expanded
	static public final String ACTION_BROADCAST_PLAYLIST_EXPANDED
			= "broadcast.PLAYLIST_EXPANDED";

	// Extra names to add to the broadcast intent

	/// Extra name for the PlaylistStatus name, which is a String
	static public final String PLAYLIST_STATUS_EXTRA_STATUS
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.STATUS";

	/// Extra name for the playlist filename, which is a String
	static public final String PLAYLIST_STATUS_EXTRA_FILENAME
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.FILENAME";

	/// Extra name for the playlist identifier, which is a String
	static public final String PLAYLIST_STATUS_EXTRA_PLAYLIST_ID
			= "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.PLAYLIST_ID";

	/// @brief:  Creates an intent with action set to ACTION_LOAD
	///
	/// @param context  used to resolve the calling context
	/// @param filename  passed as the filename to Audio547190_PlaylistManager
	/// @returns  An Intent initialized with the filename extra and a max age
	///           of 0, which accepts a playlist of any age
	static Intent createLoadIntent(Context context, String filename) {
		// Leaving this extra out makes onHandleIntent use its one-day default of 86400000 ms (24 *
		// 60 * 60 * 1000). A value of 0 turns the age check off.
		Intent intent = new Intent(ACTION_LOAD,
			null, context, Audio547190_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/// Playlist most recently loaded or expanded.
	private static Playlist currentPlaylist = null;

	/// Used for cancelling loading or saving
	private volatile Playlist.PlaylistLoader loader;

	/// Used for cancelling an expansion
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * True once a cancel request has been received.
	 * Checked while loading and expanding.
	 * Modified by onStartCommand(Intent, int, int)
	 */
	private volatile boolean cancelled;

	/// Used to broadcast status updates
	private LocalBroadcastManager broadcastManager;

	/// Current status, also saved into SharedPreferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name is given to the IntentService worker thread. Intents are handled on it one at a
	 * time, in arrival order.
	 */
	public Audio547190_PlaylistManager() {
		super("Audio547190_PlaylistManager");
	}

	/// Sets the status field and saves it into SharedPreferences.
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcastError, which reads it, sees the new value. commit()
		// writes synchronously, so readStatus in another component sees the value as soon as this
		// returns.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/// Loads from SharedPreferences to return PlaylistStatus value
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			"com.cynelia.maulidnabimp3offline.Audio547190.PlaylistManager",
			Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, because valueOf throws for any
		// other string. The value stays stored across service instances until the next setStatus.
		if ((preferences != null) && preferences.contains("STATUS")) {
			returnStatus = PlaylistStatus.valueOf(
				preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;
	}

	/**
	 * Every broadcast action is this prefix plus an ACTION_BROADCAST_* suffix, e.g. prefix +
	 * "broadcast.ERROR". Receivers must register the combined string.
	 */
	static public String getActionPrefix()
	{
		return ACTION_PREFIX_DEFAULT;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because the worker may be busy inside a load
		// or expand. Once set, cancelled stays true for the rest of this instance.
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}

		// The super call still queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The volatile field is read once so both checks below use the same value.
		PlaylistStatus localStatus = status;

		// Do not cancel while save is in progress, instead wait for
		// save to complete.
		if (localStatus != PlaylistStatus.SAVING) {
			// Cancel loader, if currently running.
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
			}
		}

		// Cancel expander, if currently running.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before reading, so isLoadingOrExpanding reports it while the
				// file is read.
				PlaylistStatus localStatus = PlaylistStatus.LOADING;
				setStatus(localStatus);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

				// A null or empty filename gives ERROR_LOADING. A null filename is left out of the
				// error broadcast.
				if ((filename != null) && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns. An expander left over from
					// an earlier expand in this instance also counts.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
						// Cancelled
						localStatus = PlaylistStatus.CANCELLED_LOADING;
						setStatus(localStatus);
						// broadcastError copies the status field, so setStatus must come first for
						// the broadcast to carry CANCELLED_LOADING.
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(getActionPrefix()
									+ ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field outlives this service instance. It is replaced
								// only on a successful, uncancelled load.
								currentPlaylist = playlist;
								broadcast.putExtra(PLAYLIST_STATUS_EXTRA_FILENAME, filename);
								broadcast.putExtra(PLAYLIST_STATUS_EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// loadPlaylist has already stored STALE, NOT_FOUND or ERROR_LOADING,
							// and the broadcast carries whichever it is.
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
								+ ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(PLAYLIST_STATUS_EXTRA_STATUS,
								status.name());
							broadcast.putExtra(PLAYLIST_STATUS_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					localStatus = PlaylistStatus.ERROR_LOADING;
					setStatus(localStatus);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				PlaylistStatus localStatus = PlaylistStatus.EXPANDING;
				setStatus(localStatus);
				String templateId = null;
				Playlist expansion = null;
				// The static field is read once, so setCurrentPlaylist from another thread cannot
				// swap the template mid-expansion.
				Playlist template = currentPlaylist;
				if (template != null) {
					templateId = template.id;

					// Extract extras into resource id's.

					Intent intentInstance = intent;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String filename;
					boolean saveAfterExpanding;

					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					filesResId = intentInstance.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intentInstance.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intentInstance.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intentInstance.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intentInstance.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// and reports ERROR_SAVING.
					saveAfterExpanding = ! "".equals(filename)
						&& intentInstance.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false /*default value*/);

					// Expand the template with the resource arrays,
					// keeping the template's own fields.

					do {
						// Each break in this single-pass loop jumps to the result checks below.
						// When expansion is left null, those checks report ERROR_EXPANDING unless
						// the expander was cancelled.
						if (cancelled) {
							PlaylistStatus localExpanderStatus =
								PlaylistStatus.CANCELLED_EXPANDING;
							setStatus(localExpanderStatus);
							broadcastError(null,
								(template != null
									? template.id
									: null));
							return;
						}

						Resources resources = getResources();
						if ((template == null) || (resources == null)) {
							expansion = null;
							break;
						}

						// Stored in the field before addTracks/build so onStartCommand or
						// onDestroy can cancel it while it runs.
						expander = new Playlist.PlaylistBuilder(
							template.id, template.title);

						if (expander == null) {
							expansion = null;
							break;
						}

						String [] files = resources.getStringArray(filesResId);
						String [] titles = resources.getStringArray(titlesResId);
						String [] descriptions
							= resources.getStringArray(descriptionsResId);
						String [] trackTypes
							= resources.getStringArray(trackTypesResId);

						expander.creator = template.creator;
						expander.annotation = template.annotation;
						expander.info = template.info;
						expander.image = template.image;
						expansion = expander.addTracks(
							files, titles, descriptions, trackTypes)
							.build();

					} while (false);

					// A cancel during build takes precedence over a non-null expansion. The return
					// skips the EXPANDED broadcast and the save.
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled
						PlaylistStatus localExpanderStatus
							= PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(localExpanderStatus);
						broadcastError(null, templateId);
						return;
					}
					if (expansion != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expansion);

						if (expansion != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix()
								+ ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// After this, a later ACTION_SAVE writes the expanded playlist rather
							// than the template.
							currentPlaylist = expansion;
							broadcast.putExtra(PLAYLIST_STATUS_EXTRA_PLAYLIST_ID,
								expansion.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// This runs in the same worker call, so status moves EXPANDED ->
							// SAVING -> SAVED or ERROR_SAVING.
							savePlaylist(expansion, filename);
						}
					} else {
						PlaylistStatus localExpanderStatus
							= PlaylistStatus.ERROR_EXPANDING;
						setStatus(localExpanderStatus);
						broadcastError(null, templateId);
					}
				} else {
					// Reached when nothing has been loaded or set yet. The error carries neither
					// filename nor id.
					localStatus = PlaylistStatus.ERROR_EXPANDING;
					setStatus(localStatus);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				PlaylistStatus localStatus = PlaylistStatus.SAVING;
				setStatus(localStatus);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever currentPlaylist holds when the intent is handled. Null gives
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/// Broadcast error after loading, expanding or saving.
	private void broadcastError(String filename, String templateId) {
		// The status extra is taken from the field, so callers set the failure status before
		// calling this.
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix()
			+ ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_STATUS_EXTRA_STATUS,
			status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_STATUS_EXTRA_FILENAME, filename);
		}
		if (templateId != null) {
			broadcast.putExtra(PLAYLIST_STATUS_EXTRA_PLAYLIST_ID, templateId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/// Loads playlist directly from filename in thread.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Assigned before read() so a cancel on the main thread can set cancelReason mid-read.
		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus currentStatus;
			try {
				// Taken before reading, so read time does not count toward age. For example, now
				// 100000 and timestamp 40000 give delta 60000: fresh for maxAge 86400000, stale
				// for maxAge 30000. A future timestamp gives a negative delta, which is also
				// stale. maxAge <= 0 skips the check.
				long now = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled load returns without setting status, for the caller's cancel check; a
				// failed one is an error, which the NOT_LOADED broadcast carries.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed, no result.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long delta = now - loader.timestamp;
				if ((maxAge > 0) && ((delta < 0) || (delta > maxAge))) {
					// Timestamp older than what is expected.
					currentStatus = PlaylistStatus.STALE;
					setStatus(currentStatus);
					return null;
				}

				playlist = loader.readPlaylist(this);
				currentStatus = PlaylistStatus.FRESH;
				setStatus(currentStatus);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileException) {
				currentStatus = PlaylistStatus.NOT_FOUND;
				setStatus(currentStatus);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				currentStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(currentStatus);

			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		do {
			if ((playlist == null)
				|| (filename == null)
				|| ("".equals(filename))) {
				// Nothing to save or nowhere to save it.
				break;
			}

			PlaylistStatus localStatus = PlaylistStatus.SAVING;
			setStatus(localStatus);
			// Kept in the loader field so onDestroy sees it. onDestroy skips cancelling the loader
			// while status is SAVING, letting the write finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(/*Context*/this, filename);

				localStatus = PlaylistStatus.SAVED;
				setStatus(localStatus);

				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
					+ ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_STATUS_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				// Return upon success.
				return;

			} catch (IOException ioException) {
				ioException.printStackTrace();
				break;
			}
		} while (false);

		// Reached on a null playlist, a null or empty filename, or an IOException.
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		setStatus(errorStatus);
		broadcastError(filename, null);
	}

	/// @brief  @returns the current playlist or null if not available.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status, so callers need no reference to a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This replaces the template for the next expand and the playlist written by ACTION_SAVE.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio547190_PlaylistManager.currentPlaylist = playlist;
	}
}
