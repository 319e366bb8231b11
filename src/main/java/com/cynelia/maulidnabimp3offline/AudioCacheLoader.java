package com.cynelia.maulidnabimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Touched by both the main thread (onStartCommand, onDestroy) and the worker thread.
	 */
	private volatile CacheTask cacheTask;
	private LocalBroadcastManager broadcaster;


	//
	// Intents that may be used to send control commands.
	//
	static public final String ACTION_CANCEL
		= "com.cynelia.maulidnabimp3offline.AudioCacheLoader.action.CANCEL";

	//
	// Extra tags to include in the intent for control commands.
	//

	/// Include this tag to send the operative filename.
	static public final String EXTRA_FILENAME
		= "com.cynelia.maulidnabimp3offline.extra.FILENAME";

	//
	// Intents that may be sent to listeners through a local broadcaster.
	//
	static public final String BROADCAST_LOADED
		= "com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.LOADED";
	static public final String BROADCAST_FILE_NOT_FOUND
		= "com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static public final String BROADCAST_CANCELLED
		= "com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.CANCELLED";
	static public final String BROADCAST_ERROR
		= "com.cynelia.maulidnabimp3offline.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/// Cancel any running cache task before actually destroying the
	/// service.
	@Override
	public void onDestroy()
	{
		if (cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		Intent broadcastIntent = null;

		// A cancel is queued too (see onStartCommand); it has nothing left to do here.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		filename = intent.getStringExtra(EXTRA_FILENAME);
		do {
			if ((filename == null) || (filename.length() <= 0)) {
				break;
			}

			// A new flag for each request, so a cancel aimed at an earlier load does not carry
			// over. The worker keeps its own reference, as onDestroy clears the field.
			CacheTask task = cacheTask = new CancelFlag();
			try {
				AudioCacheMap cacheMap = new AudioCacheMap(null);
				cacheMap.load(this, filename, task);
				// A cancelled map is never published to AudioCacheService. Listeners get the
				// request's extras plus the filename.
				if (task.isCancelled()) {
					// Cancellation requested, send broadcast
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_CANCELLED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null) {
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);

					return;
				}

				// Published only after a complete, uncancelled load.
				AudioCacheService.putCacheMap(filename, cacheMap);

				// Send broadcast to indicate success
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcastIntent);

				return;

			} catch (FileNotFoundException fileNotFound) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcaster.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		} while (false);

		// Broadcast error
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;

		do {
			if ((intent == null)
				|| ((action = intent.getAction()) == null)) {
				break;
			}

			// Handled here because the worker thread may still be inside cacheMap.load. The flag
			// lets that load stop.
			if (action.equals(ACTION_CANCEL)) {
				if (cacheTask != null) {
					cacheTask.cancel();
				}
				stopSelf();
			}
		} while (false);

		return super.onStartCommand(intent, flags, startId);
	}
}
