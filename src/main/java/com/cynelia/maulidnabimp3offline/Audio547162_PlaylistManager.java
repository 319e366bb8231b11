/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every step records its state with setStatus, which updates the
 * volatile field and also writes SharedPreferences, so the static getStatus helpers can read the
 * last state from anywhere, even after the service is gone. The playlist last loaded or expanded
 * lives in the static currentPlaylist, which is shared across service instances, so expand and
 * save requests act on whatever an earlier load left there. A cancel request is caught in
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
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

public class Audio547162_PlaylistManager extends IntentService
{

	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request, so once it is true, any later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, before any intent is handled, and used for every result and error
	 * broadcast.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio547162_PlaylistManager() {
		super("Audio547162_PlaylistManager");
	}

	/*
		Bidang2 statik untuk status dan pelacakan antara kitaran hayat IntentService.
	 */
	private static Playlist currentPlaylist;

	/* Boleh dipanggil dari luar PlaylistManager */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Returns UNKNOWN when no status has been stored; a stored string that is not an enum name
		// makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call made by any
	 * instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/* Actions */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Actions and broadcasts share this prefix, while the extras use the separate prefix below.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	private final static String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_CLASS = "com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager";

	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.";
	private static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/* Muatkan permintaan senarai main */
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 turns off the staleness check in loadPlaylist; the one-day default there
		// applies only when the extra is absent.
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST, null, context, Audio547162_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// This literal equals PLAYLIST_MANAGER_ACTION_CANCEL. It is checked here because
			// onStartCommand runs at once on the main thread, whereas the queued onHandleIntent
			// would reach the cancel only after the current work.
			if ("com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				// Batalkan pemuat dan pembina.
				if (this.loader != null)
					this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// Minta agar IntentService berhenti.
				stopSelf();
			}
		}
		// Every intent, the cancel included, is still queued for onHandleIntent, which ignores the
		// cancel.
		return super.onStartCommand(intent, flags, startId);
	}
	 

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (PLAYLIST_MANAGER_ACTION_LOAD_PLAYLIST.equals(action)) {

 				// Flag digunakan untuk mengingati status terakhir selepas setiap operasi
 				setStatus(PlaylistStatus.LOADING);

 				final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
 				// Berapa umur fail yang akan dimasukkan, i.e. dalam sada berapa lama fail boleh dianggap "baru".
 				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

 				Playlist playlist = null;

 				// A missing or empty filename fails before any loader is created.
 				if (filename == null || "".equals(filename)) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
 					broadcastError(filename, null);
 					return;
 				}
				playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after the load returns, so even a loaded playlist ends
				// as CANCELLED_LOADING without a loaded broadcast. An expander cancelled during an
				// earlier request also counts.
				if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// currentPlaylist is updated before the broadcast, so receivers calling
					// getCurrentPlaylist see the new playlist.
					Audio547162_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcast);

				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
					broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_EXPAND_PLAYLIST.equals(action)) {

 				// Flag digunakan untuk BroadcastReceiver bahawa, 
 				// walaupun IntentService, kita masih mengembangkan senarai main.
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist stored by the last successful load or expand;
				// with none, the else branch reports ERROR_EXPANDING with neither a filename nor
				// an id.
				Playlist baseLoadedPlaylist = currentPlaylist;

				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;

				if (baseLoadedPlaylist != null) {

					String playlistId = baseLoadedPlaylist.id;
					filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
					// Saving needs the flag set and a filename that is not empty. A null filename
					// passes this test, but savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseLoadedPlaylist.id);
						return;
					}
					else if (baseLoadedPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the base id and title, and the metadata copied
							// below keeps the base playlist's description while the resource
							// arrays supply the tracks.
							expander = new Playlist.PlaylistBuilder(baseLoadedPlaylist.id, baseLoadedPlaylist.title);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.creator = baseLoadedPlaylist.creator;
								// expander adalah pembina senarai main baru, dengan 
								// seluruh maklumat metadata yang digunakan dari metadata baseLoadedPlaylist (asli).

								expander.annotation = baseLoadedPlaylist.annotation;
								expander.info = baseLoadedPlaylist.info;
								expander.image = baseLoadedPlaylist.image;

								expandedPlaylist =  expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel that arrives during building wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService learns of the expanded playlist before the broadcast goes
						// out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio547162_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);

						if (saveAfterExpanding) {
							// EXPANDED telah ditetapkan, dan akan dialih tindih oleh SAVING, tetapi kami tidak peduli.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (PLAYLIST_MANAGER_ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set here, before the checks, and set again inside savePlaylist once
				// its arguments pass.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
			}
			else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
				// Pembatalan dikendalikan dalam onStartCommand.
			}
		}
	}


	@Override
	public void onDestroy() {

		// Bersihkan:

		if (this.status != PlaylistStatus.SAVING) {
			// While saving, the loader holds the playlist being written, so it is left running;
			// the expander is cancelled in any state if it is pending or running.
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.cancelReason = Playlist.PlaylistLoader.LoaderCancelReason.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}


	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// A fresh loader is kept in the field so that onStartCommand and onDestroy can cancel it
		// during open.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		Playlist playlist = null;

		if (currentLoader != null) {
			PlaylistStatus failure;
			try {
				// The current time is taken before open. Example: a one-day limit of 86,400,000 ms
				// with a file timestamp two days old gives an age of 172,800,000, which is above
				// the limit, so the status is STALE and the method returns null.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Fail yang terlalu lama (atau bertarikh masa depan) dianggap basi.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// The playlist is read only after open has succeeded; FRESH is set before
					// AudioService is notified.
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled open returns null and leaves the status at LOADING for the caller's cancel
				// check; a failed one is an error.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to tell NOT_FOUND from ERROR_LOADING; in both cases the method returns null.
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader field is replaced with one wrapping the playlist, which is why onDestroy
		// skips cancelling it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field holds this instance's state, and the preference keeps it for the static readers
	 * across instances.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		// Simpan status dalam SharedPreferences supaya boleh dibaca pada bila2 masa.

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES_CLASS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// Tahan data prefs !
				editor.commit();
			}
		}
	}


	/**
	 * Every caller sets the failure status first, so the STATUS extra names the reason for the
	 * error.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		
		broadcaster.sendBroadcast(broadcast);
	}
}
