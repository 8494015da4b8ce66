/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a saved file
 * through a PlaylistLoader and keeps it only if it is fresh enough. EXPAND builds a new playlist
 * from the current one plus tracks named by string-array resources. SAVE writes the current
 * playlist. The static currentPlaylist is the state shared with the rest of the app, and every
 * status change is also written to private SharedPreferences so the static isX helpers can query
 * progress from other components. CANCEL intents are caught in onStartCommand, which runs on the
 * main thread before the intent is queued, so it can mark the loader and expander cancelled while
 * onHandleIntent is still busy.
 */
package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio273132_PlaylistManager extends IntentService {

	/**
	 * Request actions matched in onHandleIntent; CANCEL is acted on in onStartCommand instead,
	 * because a queued intent would wait behind the work it is meant to stop.
	 */
	private static final String ACTION_CANCEL       = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND       = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD         = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE         = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.SAVE";

	/**
	 * Result actions, each sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS and, when known,
	 * the filename or playlist id.
	 */
	private static final String BROADCAST_ERROR 			   = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED   = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED    = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME                    = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID                = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS           = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID                 = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                      = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID               = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Private preferences file and key holding the name of the last PlaylistStatus, read back by
	 * readStatus.
	 */
	private static final String PREF_PLAYLIST_MANAGER = "com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager";
	private static final String PPKEY_STATUS = "STATUS";

	/**
	 * Shared across service instances; replaced only after a successful load or expand, and read
	 * as the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Only ever set to true, by a CANCEL intent; after that, LOAD results and EXPAND requests
	 * handled by this instance are reported as cancelled.
	 */
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null && sp.contains(PPKEY_STATUS)) {
			String statusString = sp.getString(PPKEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Audio273132_PlaylistManager() { super("Audio273132_PlaylistManager"); }

	/**
	 * Returns the playlist only when the file's age is within maxAge; otherwise returns null and
	 * leaves the reason in status. With maxAge 86400000 (one day), a file modified 2 hours earlier
	 * has fileAge 7200000, so it is read and marked FRESH; one modified 30 hours earlier is STALE.
	 * A maxAge of 0 or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;

		// Kept in a field rather than a local so a CANCEL or onDestroy on the main thread can mark
		// it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return result;

		try {
			// The time is taken before load so the file age is measured from when the request
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Make sure that the load wasn't cancelled and there wasn't an error.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long fileAge = now - loader.lastModified; 
				// A negative fileAge means the modification time is in the future, which counts as
				// STALE unless the age check is disabled.
				if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			// No saved playlist file.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Writes the playlist through a loader that wraps it, then broadcasts SAVED with the filename;
	 * a null playlist, empty filename or IOException gives ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Here filename may be null; broadcastError leaves out null extras.
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader exists because onDestroy skips cancelling the loader
		// while status is SAVING, which lets a save in progress finish.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			// Broadcast an intent indicating that the playlist has been saved.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREF_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PPKEY_STATUS, newStatus.name());
				spe.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	// Static method to return whether we're currently expanding the playlist.
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	// Static method to return whether we're currently loading or expanding the playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}

	// Static method to return whether we're currently saving or expanding the playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A load is cancelled through the loader's state, but a save is left alone; a running or
		// pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Persisted first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			String inFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is one day.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if (inFilename != null && !"".equals(inFilename)) {

				Playlist newPlaylist = loadPlaylist(inFilename, maxAge);
				// Don't publish the playlist if cancellation has been requested.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancellation is checked before the result, so a playlist already read is
					// thrown away if a cancel arrived during the load.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inFilename, null);
				}
				else if (newPlaylist != null) {
					if (newPlaylist != null) {
						// Broadcast an intent indicating that the playlist has been loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					// NOT_LOADED carries the status that loadPlaylist left, for example STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
					sendBroadcast(broadcastIntent);
				}
			}
			else {
				// A missing or empty filename is treated as a load error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(inFilename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			// These defaults are kept only when there is no current playlist, and the method then
			// returns before using them.
			int outDescriptionsResId = 0;
			int outFilesResId = 0;
			int outTitlesResId = 0;
			int outTrackTypesResId = 0;
			String outFilename = "";
			String playlistId = null;
			boolean save = false;
			
			// Expansion starts from a snapshot of the shared playlist, so a change to
			// currentPlaylist during the build does not affect this run.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist != null) {

				playlistId = oldPlaylist.id;
				
				outFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				outTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				outDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				outTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				outFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a non-empty filename.
				save = !"".equals(outFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist newPlaylist = null;
			// A cancel that arrived before this request was handled stops it before any resources
			// are read.
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null) {

				Resources resources = getResources();
				if (resources != null) {
					// The new playlist keeps the old id and name, and the four metadata fields are
					// copied across, so it replaces the old one under the same identity.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						String[] outFiles = resources.getStringArray(outFilesResId);
						String[] outTitles = resources.getStringArray(outTitlesResId);
						String[] outDescriptions = resources.getStringArray(outDescriptionsResId);
						String[] outTrackTypes = resources.getStringArray(outTrackTypesResId);

						expander.folder = oldPlaylist.folder;
						expander.description = oldPlaylist.description;
						expander.subtitle = oldPlaylist.subtitle;
						expander.image = oldPlaylist.image;

						// The four resource arrays are passed to addTracks together.
						newPlaylist = expander.addTracks(outFiles, outTitles, outDescriptions, outTrackTypes).build();
					}
				}
			}

			// A cancel during the build outranks a result, so a playlist built before the cancel
			// is not published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (newPlaylist != null) {
					// Broadcast an intent indicating that the playlist has been expanded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(broadcastIntent);
					// Note that savePlaylist() broadcasts an additional intent indicating that the playlist has been saved.
				}
				// Saving comes after the EXPANDED broadcast; savePlaylist then moves status on to
				// SAVING and SAVED or ERROR_SAVING, so EXPANDED is short-lived when saving.
				if (save) savePlaylist(newPlaylist, outFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist turns a null current playlist or an empty filename into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String outFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, outFilename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}

	/**
	 * Runs on the main thread for every start, so a CANCEL takes effect at once; it is still
	 * handed to super, which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service leads to onDestroy, which cancels the loader and expander again
			// if they are still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
