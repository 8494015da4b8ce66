package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.fenvivo.kompilasilaguregeska.Playlist.PlaylistBuilder;
import com.fenvivo.kompilasilaguregeska.Playlist.PlaylistLoader;
import com.fenvivo.kompilasilaguregeska.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Intents are dispatched to this service, which loads, expands, or saves a playlist,
 * so all other components of the application won't have to deal with these tasks in their own UI threads.
 * The service keeps track of the current "status" of the playlist: {@link PlaylistStatus}. Clients
 * are notified in three ways:
 * <br> 1. Broadcasts over android intents, on successful loading, expanding or saving of a
 * 	playlist, or on errors.
 * <br> 2. Clients can consult the "current" playlist, obtained by calling getCurrentPlaylist().
 * <br> 3. Clients can query the last status, which is stored in the shared preferences.
 * If a playlist is "stale" (defined via a max-age parameter to the LOAD action), the current playlist
 * won't be replaced.
 */
public class Audio273133_PlaylistManager extends IntentService {

	// Actions this service supports
	private static final String ACTION_LOAD = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.CANCEL";

	// Broadcast actions: This is used to broadcast intents broadcasting a status change
	private static final String BROADCAST_ERROR = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Parameters needed with some intents
	private static final String EXTRA_FILENAME = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Return parameters
	private static final String EXTRA_STATUS = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * readStatus() turns this value back into an enum with valueOf(), so renaming a PlaylistStatus
	 * constant makes a stored old name throw IllegalArgumentException there.
	 */
	private static final String STATUS_KEY_PREF = "STATUS";

	private static final String PREFS_NAME = "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager";
	// Default expiration: 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * These fields are volatile because onStartCommand() writes them on the main thread while
	 * onHandleIntent() reads them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	// After a Cancel message is received, do not start a new playlist
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Holds the currently loaded and expanded playlist
	private static Playlist currentPlaylist;

	/** Used to query the currently loaded playlist. Returns NULL if no playlist available. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Check the last known status of the playlist manager */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Retrieve the status
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY_PREF)) {
			// The stored text must be an exact PlaylistStatus constant name. Any other value
			// throws rather than falling back to UNKNOWN.
			ps = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus ps = readStatus(c);
		return (ps == PlaylistStatus.EXPANDING);
	}

	/** Directly overrides the current playlist */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates an intent service named Audio273133_PlaylistManager. Doesn't start any thread
	 * until work arrives.
	 */
	public Audio273133_PlaylistManager() {
		super("Audio273133_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running on destroy. Only loading is cut short.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = LoaderState.CANCELLED;
		}

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty filename briefly
				// shows LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// A cancel flag wins over any result. This includes one raised while load()
					// was running.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced only by a fresh load.
							// loadPlaylist() has already stored FRESH.
							currentPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells clients why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled
						// without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// This takes one snapshot of the static field, so the whole job works on the same
				// playlist even if setCurrentPlaylist() replaces it meanwhile.
				Playlist helperPlaylist = currentPlaylist;
				Playlist expanded = null;
				int playlistFilesResId = 0;
				int playlistTitlesResId = 0;
				int playlistDescriptionsResId = 0;
				int playlistTrackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				if (helperPlaylist != null) {
					playlistId = helperPlaylist.id;
					// Callers must pass all four array ids. The default 0 is not a resource id,
					// and getStringArray(0) throws Resources.NotFoundException.
					playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) filename passes this test. savePlaylist() then rejects it
					// and broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, helperPlaylist.id);
						return;
					} else if (helperPlaylist != null) {
						// Don't assume that we have a playlist to expand
						Resources r = this.getResources();
						if (r != null) {
							// Reset the builder to start a new job
							builder = new PlaylistBuilder(helperPlaylist.id, helperPlaylist.name);
							// Build the track list from the resource arrays
							if (builder != null) {
								String playlistFiles[] = r.getStringArray(playlistFilesResId);
								String playlistTitles[] = r.getStringArray(playlistTitlesResId);
								String playlistDescriptions[] = r.getStringArray(playlistDescriptionsResId);
								String playlistTrackTypes[] = r.getStringArray(playlistTrackTypesResId);
								// The builder constructor takes only id and name, so the schedule
								// fields are copied over by hand.
								builder.firstSchedule = helperPlaylist.firstSchedule;
								builder.lastSchedule = helperPlaylist.lastSchedule;
								builder.scheduleType = helperPlaylist.scheduleType;
								builder.scheduleDetailHtml = helperPlaylist.scheduleDetailHtml;
								expanded = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions,
										playlistTrackTypes).build();
							}
						}
					}

					// This is checked before the result, so a cancel that arrives during build()
					// discards even a non-null playlist.
					if (builder != null && builder.isCancelled()) {
						// Cancel was initiated after EXPAND was sent to service
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist() get the expanded one.
							currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// The save runs on this worker thread after EXPANDED is broadcast.
							// Status then moves to SAVING and ends as SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, this ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancel messages and take immediate action
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread as soon as the intent arrives, not after queued work.
			// That lets it stop the loader or builder mid-job.
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}

			if (builder != null) {
				builder.cancel();
			}
			// The CANCEL intent is still handed to super below and reaches onHandleIntent(), where
			// it does nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Internal functionality for loading a playlist from file.
	 * @param filename - filename of a playlist
	 * @param maxAge - maximum age of the saved playlist in milliseconds, or 0 or less for no limit
	 * @return a populated Playlist object if success, or null if error
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Default is to return NULL in case of error
		Playlist p = null;
		// This is created so to be able to cancel it from "cancel" implementation
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file doesn't
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If loading was cancelled or failed, just return
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Only use the playlist if it is still fresh by the given criterion
					long age = now - loader.lastModified;
					// With the default 86,400,000 ms, a file saved 25 hours ago (age 90,000,000)
					// is STALE. A timestamp in the future (negative age) is also STALE unless
					// maxAge <= 0.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader is stored in the field so cancel and onDestroy() can reach it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(i);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or an IOException while
		// saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Keep value for internal purpose
		status = newStatus;
		// Store status as preference so clients can look it up directly
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(STATUS_KEY_PREF, newStatus.name());
				// commit() writes synchronously, so the new status is stored before any following
				// broadcast, and receivers calling readStatus() see it.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart only by this status name.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(i);
	}
}
