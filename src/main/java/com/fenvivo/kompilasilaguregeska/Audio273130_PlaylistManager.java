/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Progress is recorded both in the status field and in a
 * private shared-preferences entry, which the static helpers read from any context. A load reads
 * the named file through a Playlist.PlaylistLoader and, if it is recent enough, stores it in the
 * static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources, replaces currentPlaylist and can then save it, so it needs a prior
 * successful load or setCurrentPlaylist call. Cancel is handled on the main thread in
 * onStartCommand, which touches the loader and builder the worker may be using; that is why those
 * fields are volatile.
 */
package com.fenvivo.kompilasilaguregeska;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a {@link Playlist}:
 * loading it from and saving it to persistent storage, and building
 * the list of audio tracks by expanding the {@link Playlist} with the
 * track data held in string-array resources.
 * The current status is kept in shared preferences.
 */
public class Audio273130_PlaylistManager extends IntentService {

    /**
     * fileName - name of the {@link Playlist} file that was loaded
     *
     * <p>Broadcast action: The {@link Playlist} has loaded.</p>
     */
    public static final String ACTION_PLAYLIST_LOADED =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * fileName - name of the {@link Playlist} file to load
     *
     * status - the {@link PlaylistStatus}
     *
     * <p>Broadcast action: The playlist did not load
     * </p>
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * playlistId - id of the expanded {@link Playlist}
     *
     * <p>Broadcast action: The {@link Playlist} has been expanded.</p>
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * fileName - name of the file the {@link Playlist} was saved to
     *
     * <p>Broadcast action: The {@link Playlist} was saved
     * to the specified location.</p>
     */
    public static final String ACTION_PLAYLIST_SAVED =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent by broadcastError for cancelled or failed loads, expands and saves. It always carries
     * EXTRA_STATUS, and adds EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the caller passes one.
     */
    public static final String ACTION_PLAYLIST_ERROR =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILENAME = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS";

    /**
     * Each of the four resource id extras defaults to 0 when the intent does not carry it.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A boolean extra that defaults to false; it only triggers a save when EXTRA_FILENAME is not
     * the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Loads the persisted representation of a {@link Playlist}
     *
     * <p>PlaylistManager broadcasts
     * an <em>Intent</em> with action
     * ACTION_PLAYLIST_LOADED if the playlist loaded was successful,
     * and an <em>Intent</em> with action
     * ACTION_PLAYLIST_NOT_LOADED if the loading
     * of the persisted representation of this Playlist failed.</p>
     *
     * @see IntentService
     */
    private static final String ACTION_LOAD =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.LOAD";

    /**
     * A long extra. Load defaults it to one day (86,400,000 ms), and a value of zero or less turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_SAVE =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND =
            "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.EXPAND";

    /**
     * The status is stored under STATUS_KEY as the enum's name, so it outlives this service
     * instance and other components can read it through getStatus.
     */
    private static final String PREFS_NAME = "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Shared across service instances and the rest of the package. Load and expand write it;
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key. setStatus stores the enum
     * name, so valueOf maps it back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading, so a caller that waits on this also waits while the
     * playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Each load or save replaces this with a new loader and never clears it, so cancel and
     * onDestroy always act on the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set at the start of each expand and never reset to null when the expand finishes.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set. Broadcasts use it for EXTRA_STATUS, and onDestroy
     * checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * It is never reset, so once it is set, every later load or expand handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled; // when true start nothing more

    public Audio273130_PlaylistManager() {
        super("Audio273130_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // remember that we were cancelled
                cancelled = true;
                // also stop any running work
                if (playlistFile != null) {
                    // loadPlaylist reads this state through isCancelled after load returns.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other requests are
                // queued. onDestroy then cancels any loader or builder that is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load the playlist from persistent storage
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // 24 * 60 * 60 * 1000 = 86,400,000 fits in an int and is widened to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // The load is reported as CANCELLED_LOADING through ACTION_PLAYLIST_ERROR in
                    // any of these cases: the cancel flag is set, the loader was cancelled, or
                    // a builder from an earlier expand is cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // A playlist that was read before the cancel arrived is dropped here and
                        // is not stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // then broadcast that we loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status stays at FRESH, as set by loadPlaylist; no separate
                            // loaded status is written.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // ERROR
                        Intent broadcastErrorIntent = new Intent();
                        // EXTRA_STATUS holds whatever loadPlaylist left in the field. For example,
                        // a file 25 hours old under the default one-day limit gives STALE, and a
                        // missing file gives NOT_FOUND.
                        broadcastErrorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastErrorIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastErrorIntent);
                    }
                } else {
                    // ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is read into a local once, so the id, name and metadata below all
                // come from the same playlist even if currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not the empty string.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel seen here returns before any resources are read or a builder is
                    // made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder is published in the volatile field before the arrays
                            // are read, so a cancel that arrives during addTracks reaches this
                            // builder.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // The source's creation time, modification time, owner and flags
                                // are copied onto the builder. Only the tracks come from the
                                // resources.
                                builder.created = sourcePlaylist.created;
                                builder.lastModified = sourcePlaylist.lastModified;
                                builder.owner = sourcePlaylist.owner;
                                builder.flags = sourcePlaylist.flags;
                                // The arrays are passed in the order files, titles, descriptions,
                                // track types.
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation is checked after build, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // then broadcast that we expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later save writes the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast on this same thread, so the
                        // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // ERROR
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current playlist to persistent storage
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds. A null playlist or an empty file name ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel load or save
                // actually act in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not
        // cancelled. Otherwise a loader that is still loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // A builder that is running or pending is cancelled, so the expand ends as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file loaded, the loader is neither cancelled nor failed, and the file is
     * within maxAgeMillis. Every outcome except a failed or cancelled loader sets a status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load starts, so a slow load does not add to the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeMillis - playlistFile.lastModified;
                    // A negative age, meaning the file is dated in the future, also counts as
                    // stale. For example, with maxAgeMillis 86,400,000 and lastModified 90,000,000
                    // ms before now, age exceeds the limit, giving STALE and a null result.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // not expired
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first for
                // NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Every path ends in a broadcast: ACTION_PLAYLIST_SAVED on success, otherwise
     * ACTION_PLAYLIST_ERROR with ERROR_SAVING for a null playlist, a null or empty name, or an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Save this playlist to persistent storage
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistFile, so cancel and onDestroy
            // see this save.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // then broadcast that we saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcastIntent);
                // Returning here skips the error status and broadcast at the end.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes to storage before it returns, unlike apply(), so the status
                // persists even if the process ends right afterwards.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers call setStatus before this, as every
     * caller here does.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastErrorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastErrorIntent);
    }
}
