/*
 * A background IntentService that loads a playlist from a file, expands the in-memory playlist
 * with tracks from string-array resources, and saves it back. It handles one request at a time on
 * its worker thread. Results go out as broadcasts with CATEGORY_DEFAULT. Progress is kept both in
 * the volatile status field and in a private SharedPreferences entry, which other components read
 * through the static isLoading, isSaving and isExpanding helpers. EXPAND and SAVE work on the
 * static current playlist, so a successful LOAD or a setCurrentPlaylist call must come first.
 * CANCEL is intercepted in onStartCommand on the main thread, where it marks the running loader or
 * builder and stops the service.
 */
package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273134_PlaylistManager extends IntentService {

	/**
	 * Preference file that mirrors the status across components; PREF_STATUS holds a
	 * PlaylistStatus constant's name() so that valueOf can read it back.
	 */
	public static final String SHARED_PREFS_NAME = "com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = 
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys read from request intents and written into result broadcasts; the resource-ID
	 * extras name four string arrays used as parallel track lists by EXPAND.
	 */
	public static final String EXTRA_STATUS = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast actions sent from the worker thread; every failure path uses ACTION_MANAGER_ERROR
	 * with the status attached.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED =
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED =
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_MANAGER_ERROR =
			"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder in progress are kept in fields so onStartCommand and onDestroy can
	 * mark them cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives a single service instance within the process and is shared by every
	 * request; it is not synchronized.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion can be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper owner) {
		PlaylistStatus storedStatus = getStoredStatus(owner);
		return storedStatus == PlaylistStatus.LOADING || 
				storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper owner) {
		PlaylistStatus storedStatus = getStoredStatus(owner);
		return storedStatus == PlaylistStatus.SAVING || 
				storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper owner) {
		return getStoredStatus(owner) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that is not a constant name
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper owner) {
		PlaylistStatus actualStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = owner.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String prefStatus = prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				actualStatus = PlaylistStatus.valueOf(prefStatus);
			}
		}
		return actualStatus;
	}
	

	
    /**
     * commit() writes synchronously, so a component calling getStoredStatus right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
    }

	/**
	 * The current status name lets receivers tell which stage failed; the filename and playlist ID
	 * are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent share = new Intent();
		share.setAction(ACTION_MANAGER_ERROR);
		share.addCategory(Intent.CATEGORY_DEFAULT);
		share.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			share.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			share.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(share);
	}
	
	/**
	 * Attempts to load a playlist object from the specified file, unless that
	 * file is too old. 
	 * If the file does not exist, is too old, or could not be loaded, null will
	 * be returned.
	 * 
	 * Note: This method does NOT broadcast a message if the playlist is 
	 * successfully loaded.
	 * 
	 * @param filename The name of the file to be loaded.
	 * @param maxAge How old the file may be, in milliseconds.
	 * @return The playlist object that was loaded from disk, or null which is
	 * 			returned when the loading fails in any way.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field before loading so that a concurrent cancel can mark this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the request time. Example: maxAge is one day
				// (86,400,000 ms) and the file is 25 hours old, so fileAge is 90,000,000 > maxAge,
				// giving STALE and a null result. A negative age, meaning a future timestamp, is
				// also stale, and maxAge <= 0 disables the check.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, which stays
				// LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.lastModified;
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}

	/**
	 * Attempts to save the specified Playlist object to the specified filename.
	 * This sets the status to either PlaylistStatus.SAVED or
	 * PlaylistStatus.ERROR_SAVING, and broadcasts a notification via
	 * ACTION_PLAYLIST_SAVED or error message via ACTION_MANAGER_ERROR.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename The name of the file to write to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reassigning the loader lets onStartCommand find the save in progress; onDestroy
			// skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent share = new Intent();
				share.setAction(ACTION_PLAYLIST_SAVED);
				share.addCategory(Intent.CATEGORY_DEFAULT);
				share.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(share);
				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	public Audio273134_PlaylistManager() {
		super("Audio273134_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when the status is not SAVING, so a save under way is
		// left alone; an expander is cancelled if it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// maxAge defaults to one day when the extra is absent.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.
						getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.
						getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist localPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading finishes and wins over a successful
					// read: the playlist is dropped and an error is broadcast with
					// CANCELLED_LOADING.
					if (cancelRequested || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (localPlaylist != null) {
						if (localPlaylist != null) {
							Intent share = new Intent();
							share.setAction(ACTION_PLAYLIST_LOADED);
							share.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							currentPlaylist = localPlaylist;
							share.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(share);
						}
					} else {
						// The status attached here tells receivers why nothing was loaded: STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported failure.
						Intent share = new Intent();
						share.setAction(ACTION_PLAYLIST_NOT_LOADED);
						share.addCategory(Intent.CATEGORY_DEFAULT);
						share.putExtra(EXTRA_STATUS, status.name());
						share.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(share);
					}
				}
			} 
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A local snapshot keeps the source fixed even if the static playlist is replaced
				// during expansion.
				Playlist source = currentPlaylist;
				if (source != null) {
					String sourceId = source.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set it reaches
					// savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
									
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the source's ID and name and copies its metadata
							// fields, then adds tracks from the four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.lastModified = source.lastModified;
								expander.dataVersion = source.dataVersion;
								expander.description = source.description;
								expander.source = source.source;
								playlist = expander.
										addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// The builder can be cancelled from onStartCommand while addTracks or build is
					// running, so it is checked before the null result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);					
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);					
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent share = new Intent();
							share.setAction(ACTION_PLAYLIST_EXPANDED);
							share.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// and the save runs afterwards, so EXPANDED is sent before SAVED.
							currentPlaylist = playlist;
							share.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(share);
						}					
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the static playlist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} 
			
			else if (ACTION_CANCEL.equals(action)) {
				// nothing here, because this gets handled by onStartCommand()
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can mark the loader or
		// builder the worker is running. The CANCEL intent is still passed to super and queued,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
