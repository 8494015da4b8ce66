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
 * Loads, expands, or saves a playlist with the following features:
 * 1. Notifies status of process through a private shared preferences file.
 * 2. Returns the playlist itself when done, as a static Playlist variable.
 * 3. Can cancel after service started.
 */
public class Audio273136_PlaylistManager extends IntentService {

    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Nothing in this class clears this flag, so once a CANCEL arrives it applies to every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio273136_PlaylistManager() {
        super("Audio273136_PlaylistManager");
    }

    /**
     * @return The expanded or loaded playlist, or null if none.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * <i>[Run in service thread.]</i>
     * Load the full playlist from a file, but only if it was last
     * modified within a certain amount of time.
     * @param filePath Name of the playlist file to be read.
     * @param maxAge The maximum number of milliseconds from now that the
     *               playlist modification date may be in order for us to be
     *               able to accept it. If this is not positive, it always passes.
     * @return The loaded playlist, or null if failed.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // read, not its end.
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                //Don't read if task cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                } else {
                    long fileAge = now - loader.lastModified;
                    // A negative age means the file's modification time is later than now, and it
                    // is rejected like a stale file. With the default of 86400000 ms (24 hours), a
                    // file modified 25 hours ago is STALE. A maxAge of 0 or less accepts any age.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        //Failure, didn't load playlist because too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //Finally load the playlist.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * <i>[Run in service thread.]</i>
     * Write playlist.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
        //Sanity-check input.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            //Couldn't save since we don't know what or where to save.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        } else {
            // SAVING is set before the saver is created, so onDestroy leaves this loader to
            // finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    //Means that we created saver not to load, but to save.
                    loader.save(this, filePath);
                    //Success.
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(
                            "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(
                            "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filePath);
                    sendBroadcast(saved);
                } catch (IOException e) {
                    e.printStackTrace();
                    //Couldn't save since something went wrong (most likely I/O error).
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        }
    }

    /**
     * Read the shared prefs var of loader to determine its status.
     *
     * @return Status of loading, expanding or saving.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no STATUS key yet, for example before the service has ever run, this returns
        // UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant, so renaming a constant makes values already stored under the old name
            // unreadable.
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @param playlist The new playlist to set.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The field keeps the latest status for broadcasts, and the preference lets other components
     * poll it through readStatus. commit() writes synchronously, so a caller reading right after
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",
                        status.name()).commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so setStatus must be called before this
     * method or the broadcast carries the previous status.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent error = new Intent();
        error.setAction(
                "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        //Redundant since we should also be able to read it from shared prefs.
        error.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS",
                status.name());
        if (filePath != null) {
            error.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            error.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the shared preference, not the field, so they work from any component without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //Don't stop saving once it has started.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isLoading() || loader.isSaving())) {
            //Mark the loader cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * <i>[Run in service thread.]</i>
     * <p>Handle the incoming parameters and perform the requested action.
     * Results are sent as broadcasts.
     * Since IntentService handles one intent at a time, if we start
     * loading twice in a row, the second startService call will queue.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String loadFromName =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra(
                        "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (loadFromName == null || "".equals(loadFromName)) {
                    //Sanity-check.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFromName, null);
                } else {
                    Playlist result = loadPlaylist(loadFromName, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded if CANCEL arrived meanwhile.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFromName, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(
                                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so a
                            // receiver that calls getLoadedPlaylist sees the new one.
                            loadedPlaylist = result;
                            //Return filename so the receiver knows which file was loaded.
                            loaded.putExtra(
                                    "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                                    loadFromName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        //Not loaded; the status tells why.
                        Intent stale = new Intent();
                        stale.setAction(
                                "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        stale.addCategory(Intent.CATEGORY_DEFAULT);
                        stale.putExtra(
                                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS",
                                status.name());
                        stale.putExtra(
                                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                                loadFromName);
                        sendBroadcast(stale);
                    }
                }
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist. With none, it ends in ERROR_EXPANDING with no playlist id.
                Playlist toExpand = loadedPlaylist;
                String playlistId = null;
                Playlist result = null;
                if (toExpand != null) {
                    playlistId = toExpand.id;
                    //Just send resIds rather than the arrays themselves
                    //to avoid parcelling overhead.
                    int filesResId =
                            intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =
                            intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                            intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId =
                            intent.getIntExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    //Optional.
                    String filePath = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME gives null here, which still makes this true when the
                    // flag is set; savePlaylist then reports ERROR_SAVING for the null path.
                    boolean saveAfterwards = !"".equals(filePath) &&
                            intent.getBooleanExtra(
                            "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else {
                        //Expand full playlist from basic information in the playlist that was last read.
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(typesResId);

                                expander.lastModified = toExpand.lastModified;
                                expander.trackType = toExpand.trackType;
                                expander.description = toExpand.description;
                                expander.tracks = toExpand.tracks;
                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(
                                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the loaded playlist here means a later SAVE intent writes
                            // the expanded playlist rather than the basic one.
                            loadedPlaylist = result;
                            expanded.putExtra(
                                    "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID",
                                    result.id);
                            sendBroadcast(expanded);
                        }
                        //Optionally save playlist to file.
                        if (saveAfterwards) {
                            // After a successful expand the status moves from EXPANDED to SAVING,
                            // then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.SAVE".equals(action)) {
                //Params: loaded playlist (static var) and filePath.
                setStatus(PlaylistStatus.SAVING);
                final String filePath =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filePath);
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.CANCEL".equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // onStartCommand runs on the main thread as soon as startService is called, while
            // onHandleIntent may still be busy with an earlier intent on the worker thread.
            // Handling CANCEL here is what lets it interrupt a running load or expand instead of
            // waiting in the queue behind it.
            cancelled = true;
            if (loader != null) {
                //Mark the loader cancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent
        // later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
