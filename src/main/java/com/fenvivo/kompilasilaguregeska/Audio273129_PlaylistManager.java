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

/**
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio273129_PlaylistManager
	extends IntentService
{
	public Audio273129_PlaylistManager()
	{
		super("Audio273129_PlaylistManager");
	}//Audio273129_PlaylistManager

	/**
	 * Shared static state. It is replaced only after a successful load or expand, and it stays
	 * null until then.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}//getCurrentPlaylist
	private static Playlist currentPlaylist;

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
	 * or failure no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		//	No playlist loaded when this method initially starts
		Playlist playlist = null;

		//  Load the saved playlist
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the measured age leaves out how long the
				// load took.
				long nowMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long elapsedMilliseconds = nowMilliseconds - playlistLoader.lastModified;
					// A maxAge of zero or less turns off the age check. A negative elapsed time
					// counts as stale. Example: with one day allowed, a file 25 hours old is
					// stale.
					if (maxAgeMilliseconds <= 0 || (elapsedMilliseconds >= 0 && elapsedMilliseconds <= maxAgeMilliseconds))
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}//if/else
				}//if
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}//try/catch
		}//if

		return playlist;
	}//loadPlaylist

	/**
	 * Reads the persisted status rather than the field, so callers outside this instance see it.
	 * If nothing was ever written, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statePreferences = context.getSharedPreferences(
				"com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (statePreferences != null)
		{
			if (statePreferences.contains("STATUS"))
			{
				String statusName = statePreferences.getString(
						"STATUS", 
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}//if
		}//if

		return status;
	}//readStatus

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}//setCurrentPlaylist

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		//	Make sure we've got a playlist to work with and a filename to use
		if (playlist != null && filename != null && !"".equals(filename))
		{
			//	Indicate that we're saving
			setStatus(PlaylistStatus.SAVING);

			//  Save the playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}//if
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				//  Broadcast message
				Intent intent = new Intent();
				intent.setAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				
				//	We're done
				return;
			}//try
			catch (IOException ex)
			{
				ex.printStackTrace();
			}//try/catch
		}//if
		
		//	We fell through if there was nothing to save or an exception was thrown
		//	In either case, indicate an error status to anyone listening
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist

	/**
	 * Updates the in-memory field and the shared preferences together, so readStatus and
	 * broadcastError agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences statePreferences = getSharedPreferences(
				"com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (statePreferences != null)
		{
			SharedPreferences.Editor statePreferencesEditor = statePreferences.edit();
			if (statePreferencesEditor != null)
			{
				statePreferencesEditor.putString(
						"STATUS", 
						status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				statePreferencesEditor.commit();
			}//if
		}//if
	}//setStatus
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}//isExpanding

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}//isLoading

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, because an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}//isSaving

	@Override
    public void onCreate()
    {
		super.onCreate();
    }//onCreate

	/**
	 * A save in progress is never interrupted here. A loader is marked cancelled only while it is
	 * busy or waiting.
	 */
	@Override
    public void onDestroy()
    {
		//	Unless we're saving, tell a busy loader to stop work, too
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		//	If we're expanding something, try to tell the expander to stop work, too
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
    }//onDestroy

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			//	Dispatch action specified by the supplied intent
			final String action = intent.getAction();
			if ("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.LOAD".equals(action))
			{
				//	Load the specified playlist
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename skips the load and reports ERROR_LOADING.
				String filename = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME");
				//	Default maximum age is one day
				long maxAgeMilliseconds = intent.getLongExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that loaded while a
					// cancel was pending is discarded.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						//	Let anyone who is listening know the playlist was loaded
						if (playlist != null)
						{
							//  Broadcast message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers can read it through
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}//if
					}
					else
					{
						//	Load of the playlist was not successful

						//  Broadcast message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING or LOADING.
						broadcastIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}//if/else
				}//if
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}//if/else
			}
			else if ("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.EXPAND".equals(action))
			{
				//	Expand the currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);

				//	If there is no current playlist to expand - we've got a problem
				Playlist expandedPlaylist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					//	The existing playlist and resources are needed to expand the playlist and resources we're building
					String playlistId = currentPlaylist.id;
					// All four resource ids are required. getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here. A null one reaches
					// savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before expansion started skips the work entirely.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						//	Start with the existing playlist
						Resources resources = getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);

								//	Copy any of our current playlist values to the expanded playlist
								playlistExpander.owner = currentPlaylist.owner;
								playlistExpander.created = currentPlaylist.created;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.sortOrder = currentPlaylist.sortOrder;

								//	Add any new entries based on the information we were supplied
								expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
							}//if
						}//if
					}//if/else

					// The expander's own cancel flag wins over a built result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						//	Let anyone who is listening know we were able to expand and how we did it
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							//  Broadcast message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers see the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}//if

						//	Save our newly expanded playlist
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast. The status then moves on to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}//if
					}
					else
					{
						//	Something terrible happened during playlist expansion
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}//if
				}
				else
				{
					//	No playlist to expand - panic!
					//	Indicate an error status to anyone listening
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//if
			}
			else if ("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.SAVE".equals(action))
			{
				//	Save the current playlist to the given file
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.CANCEL".equals(action))
			{
				//	Cancellation is handled in onStartCommand
			}//if/else
		}//if
	}//onHandleIntent

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//  Broadcast message
		Intent intent = new Intent();
		intent.setAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status of this instance, which setStatus keeps in step with
		// preferences.
		intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filename);
		}//if
		if (playlistId != null)
		{
			intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}//if
		sendBroadcast(intent);
	}//broadcastError

	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL reach work already
	 * running on the worker thread. The CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
		    if ("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.CANCEL".equals(intent.getAction()))
	    	{
	    	    // Never reset, so any later LOAD handled by this instance reports
	    	    // CANCELLED_LOADING. A later EXPAND reports CANCELLED_EXPANDING.
	    	    cancelRequested = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}//if
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}//if

				//  We'll kill ourself after entering the cancel state
	    		stopSelf();
	    	}//if
    	}//if
		
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand

	/**
	 * volatile because these are written on the main thread (onStartCommand, onDestroy) and read
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelRequested;

}//Audio273129_PlaylistManager
