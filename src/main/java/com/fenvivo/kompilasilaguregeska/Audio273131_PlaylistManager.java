package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs loading, expanding and saving of the current Playlist in a background thread.
 * Broadcasts an intent when any of these actions completes or fails.
 * The current status is also kept in shared preferences.
 */

public class Audio273131_PlaylistManager extends IntentService {
	// Intent Actions
	public static final String ACTION_LOAD =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.CANCEL";


	// Intent Extras
	public static final String EXTRA_FILENAME =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID =
		"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID";

	// Shared Prefs config
	public static final String SHARED_PREFERENCES_FILE =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager";
	public static final String SHARED_PREF_STATUS = "STATUS";

	// Intent Actions for broadcast action
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		"com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.ERROR";

	// Playlist state
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand() runs on the main thread while onHandleIntent() runs on the
	 * worker thread, and both read and write these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Never reset to false, so once a CANCEL arrives every later LOAD handled by this service
	 * instance reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio273131_PlaylistManager() {
		super("Audio273131_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader was cancelled
	 * or failed. In the last two cases the status is left unchanged. A freshnessCheck of 0 or less
	 * skips the age test.
	 */
	private Playlist loadPlaylist(String filename, long freshnessCheck) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			// Check freshness of playlist file
			long loadStartTimestamp = System.currentTimeMillis();
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistTimestamp = loader.lastModified;
				if (freshnessCheck > 0) {
					// Use a cached version if it is there and hasn't expired
					long age = loadStartTimestamp - playlistTimestamp;
					// Example: with freshnessCheck 86400000 (24 h), a file written 25 h ago has
					// age 90000000 and is STALE. A negative age, meaning a file timestamp in the
					// future, is treated as stale too.
					if (age < 0 || age > freshnessCheck) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else {
					// Let loader load the playlist, without checking the age of the file
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it is valid even when the service is not running. valueOf()
	 * throws IllegalArgumentException if the stored name no longer matches a constant, so renaming
	 * PlaylistStatus values breaks statuses already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			// Enumerate stored status from name
			if (sharedPreferences.contains(SHARED_PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filenameToSaveTo) {
		// Verify arguments
		if (playlistToSave != null && (filenameToSaveTo != null && !"".equals(filenameToSaveTo))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filenameToSaveTo);
					setStatus(PlaylistStatus.SAVED);

					// Notify listeners
					Intent intentAction = new Intent();
					intentAction.setAction(Audio273131_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intentAction.addCategory(Intent.CATEGORY_DEFAULT);
					intentAction.putExtra(Audio273131_PlaylistManager.EXTRA_FILENAME, filenameToSaveTo);
					sendBroadcast(intentAction);

					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// If we got here, there is an internal error, or an error saving playlist
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Notify listeners of the error
		broadcastError(filenameToSaveTo, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows in the caller.
	 */
	private void setStatus(PlaylistStatus statusArg) {
		status = statusArg;

		// In case something happens when the main activity is not active,
		// we store status in a shared preference, so it can be fetched by
		// the main activity later
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, statusArg.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the last status set, so callers must call setStatus() before this.
	 */
	private void broadcastError(String filenameToSaveTo, String expandedPlaylistId) {
		Intent intentAction = new Intent();
		intentAction.setAction(BROADCAST_ERROR);
		intentAction.addCategory(Intent.CATEGORY_DEFAULT);
		intentAction.putExtra(EXTRA_STATUS, status.name());

		// For errors loading or saving
		if (filenameToSaveTo != null) {
			intentAction.putExtra(EXTRA_FILENAME, filenameToSaveTo);
		}

		// For errors expanding
		if (expandedPlaylistId != null) {
			intentAction.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}

		sendBroadcast(intentAction);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading, and isSaving() counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Abort the loader if needed, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Abort expanding playlist if needed
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intentArg) {
		if (intentArg != null) {
			final String action = intentArg.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intentArg.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intentArg.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;

				// Check arguments
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Notify listeners of the error
					broadcastError(filename, null);

					// Abort IntentService processing
					return;
				}

				// Load playlist from file
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Playlist loading was probably cancelled
				if (cancelled || ((loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))) {
					// This is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// Notify listeners of the error
					broadcastError(filename, null);

					// Abort IntentService processing
					return;
				}

				// Loading of the playlist failed
				if (loadedPlaylist == null) {
					// Notify listeners the playlist was not loaded
					Intent intentAction = new Intent();
					intentAction.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentAction.addCategory(Intent.CATEGORY_DEFAULT);
					// The status says why: STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
					// the loader failed without an exception.
					intentAction.putExtra(EXTRA_STATUS, status.name());
					intentAction.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intentAction);
				}
				else {
					// Broadcast notification for listeners
					if (loadedPlaylist != null) {
						Intent intentAction = new Intent();
						intentAction.setAction(BROADCAST_PLAYLIST_LOADED);
						intentAction.addCategory(Intent.CATEGORY_DEFAULT);

						// Store new current playlist
						setCurrentPlaylist(loadedPlaylist);

						// Notify listeners
						intentAction.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentAction);
					}
				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = getCurrentPlaylist();

				// No playlist to expand
				if (inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Notify listeners of the error
					broadcastError(null, null);

					// Finished processing the intent
					return;
				}

				// Error broadcasts carry the input playlist's id. The success broadcast carries
				// the expanded playlist's id.
				final String playlistId = inputPlaylist.id;
				// All four resource extras are required. The default 0 is not a valid resource id,
				// and getStringArray(0) throws Resources.NotFoundException.
				final int filesId = intentArg.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intentArg.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intentArg.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intentArg.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandedPlaylistFileToSaveTo = intentArg.getStringExtra(EXTRA_FILENAME);
				// A missing filename (null) still passes this test. savePlaylist() then rejects it
				// and reports ERROR_SAVING.
				final boolean shouldSaveAfterExpand = !"".equals(expandedPlaylistFileToSaveTo)
					&& intentArg.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// Playlist expanding was cancelled early
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Notify listeners of the error
					broadcastError(null, playlistId);
					return;
				}
				else {
					// Expand current playlist
					// Load the resources that define the collection to expand contents into
					Resources resources = getResources();
					if (resources != null) {
						// Create an expander for the current playlist
						expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name); // Make sure expander is valid
						if (expander != null) {
							// Construct the new expanded playlist and retrieve it
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							Playlist.PlaylistBuilder configuredExpander = expander;
							configuredExpander.owner = inputPlaylist.owner;
							configuredExpander.info = inputPlaylist.info;
							configuredExpander.description = inputPlaylist.description;
							configuredExpander.image = inputPlaylist.image;
							expandedPlaylist = configuredExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Work was cancelled during expander work on playlist
				if (expander != null && expander.isCancelled()) {
					// Cancellation is checked before the null result so a cancelled expand is not
					// reported as ERROR_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// Notify listeners of the error
					broadcastError(null, playlistId);

					// Finished processing the intent
					return;
				}

				// Expand operation failed
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Notify listeners of the error
					broadcastError(null, playlistId);

					// Finished processing the intent
					return;
				}

				// Modify status
				setStatus(PlaylistStatus.EXPANDED);

				// Broadcast notification for listeners
				if (expandedPlaylist != null) {
					Intent intentAction = new Intent();
					intentAction.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentAction.addCategory(Intent.CATEGORY_DEFAULT);

					// Keep the expanded playlist in memory, so it is accessible to all activities
					setCurrentPlaylist(expandedPlaylist);

					// Notify listeners
					intentAction.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(intentAction);
				}

				// Save this playlist, if this operation was requested
				if (shouldSaveAfterExpand) {
					// Runs after EXPANDED is broadcast. A failed save sets ERROR_SAVING but keeps
					// the expanded playlist as the current one.
					savePlaylist(expandedPlaylist, expandedPlaylistFileToSaveTo);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filenameToSaveTo = intentArg.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filenameToSaveTo);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
   }

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL reaches the workers while
	 * onHandleIntent() is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A running onHandleIntent() is not interrupted, so the workers are told to stop here
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (loader != null) {
					// Abort current operations
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stop the service
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
