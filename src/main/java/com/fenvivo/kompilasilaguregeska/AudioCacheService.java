/*
 * Android service that holds the in-memory audio cache map, offers it to bound clients through the
 * PlaylistLoader interface, and coordinates separate services that download files and save or load
 * the map. Work starts from intents in onStartCommand or from direct calls by a bound client, and
 * is handed to FileDownloader, AudioCacheSaver or AudioCacheLoader with startService. Their
 * results come back as broadcasts to the three inner receivers, which update the map and resend
 * the outcome under this service's own BROADCAST_* actions. Status changes the map reports are
 * both broadcast and passed to the client's listener. Switching cache files is sequenced: the
 * loaded file is saved first, and the queued load starts only once that save has finished, been
 * cancelled or failed.
 */
package com.fenvivo.kompilasilaguregeska;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The PlaylistLoader query and update methods, all except setListener, delegate to cache and fall
 * back to neutral defaults once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * The active cache map. A finished load replaces it and onDestroy sets it to null, which is
     * why the PlaylistLoader methods check it for null before use.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    /**
     * Listener a client supplies through setListener; it receives the same status changes that are
     * broadcast as BROADCAST_STATUS.
     */
    private PlaylistLoader.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Each flag is set to true when a save or load request is sent, and back to false when its
     * result broadcast arrives or the service is destroyed.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file being saved, or empty. startSave skips a second request for this name, and
     * the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file whose contents are now in cache. It stays empty until the first load
     * succeeds, and onDestroy saves back to it.
     */
    private String loadedFilename = "";
    /**
     * Name of the file being loaded, or empty. It plays the same matching role for loads that
     * savingFilename plays for saves.
     */
    private String loadingFilename;
    /**
     * Load queued by switchCache to run after the current save reports back; empty when nothing is
     * waiting.
     */
    private String pendingLoadFilename = "";
    private final Handler handler = new Handler();

    @Override
    public void onCreate() {
        // A missing map or the shared EMPTY map is replaced by a fresh one, so the listener below
        // is not attached to the EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new PlaylistLoader.StatusListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheState status) {
                broadcastStatus(file, status);

                // The field is read on each call, so a listener set or replaced later through
                // setListener is used without attaching a new one to the map.
                StatusListener listener = AudioCacheService.this.listener;
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        // Each receiver is registered only if its field is null; onDestroy unregisters it and sets
        // the field back to null, which keeps a receiver from being registered twice.
        if (downloaderReceiver == null) {
            // Listens for the four outcomes FileDownloader reports; FileDownloaderReceiver turns
            // them into status changes on the map.
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight, so a later
                // startSave for any name is not mistaken for a duplicate.
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFilename = "";
            }
        }
    }
    /**
     * On API 33 (TIRAMISU) and newer the RECEIVER_NOT_EXPORTED flag limits these receivers to
     * broadcasts from this app; older versions only have the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        // Unregistering first stops later downloader, saver and loader results from reaching this
        // instance while its state is torn down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            // Clearing savingFilename here lets the final save below pass the duplicate-name check
            // in startSave, even if a save of the same file was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFilename = "";
        }

        // The save must run before cache is set to null, because startSave returns early when
        // cache is null. If no file was ever loaded, loadedFilename is empty and nothing is saved.
        startSave(loadedFilename);

        if (cache != null) {
            // Detaching the listener stops the map from calling back into this destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by exact string. An action that matches none of the branches does
        // nothing, and the method still returns START_NOT_STICKY.
        String action = intent.getAction();
        // ACTION_START only makes sure the service is running, so that onCreate has registered the
        // receivers.
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty filename falls back to the default cache file. For example, a
            // save intent without EXTRA_FILENAME writes to
            // com.fenvivo.kompilasilaguregeska_cache.dat.
            if (cacheFilename == null || cacheFilename.length() == 0) { cacheFilename = "com.fenvivo.kompilasilaguregeska_cache.dat"; }
            startSave(cacheFilename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (cacheFilename == null || cacheFilename.length() == 0) { cacheFilename = "com.fenvivo.kompilasilaguregeska_cache.dat"; }
            loadCache(cacheFilename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // Both flags default to false when their extras are absent.
            boolean forceDownload = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(url, forceDownload, autoplay);
        }
        else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(url);
        }

        // With START_NOT_STICKY, a service killed by the system is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasItem(fromUri);
        }
        return result;
    }
    @Override
    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(fromUri);
        }
        return result;
    }
    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        // NONE is returned for any URI once cache has been set to null; the other accessors
        // likewise return false, an empty item or an empty string.
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cache != null) {
            result = cache.getStatus(fromUri);
        }
        return result;
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem result = CacheItem.empty();
        if (cache != null) {
            result = cache.getItem(fromUri);
        }
        return result;
    }
    @Override
    public final String getPath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return result;
    }
    @Override
    public final String getFilename(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getFilename(fromUri);
        }
        return result;
    }
    @Override
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getCacheDirectory();
        }
        return result;
    }
    @Override
    public final String generatePath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.generatePath(fromUri);
        }
        return result;
    }

    /**
     * The listener is only stored here. It is reached through the forwarding listener that
     * onCreate and the loader receiver attach to each map.
     */
    @Override
    public final void setListener(PlaylistLoader.StatusListener listener) {
        this.listener = listener;
    }
    @Override
    public final void setProgress(String fromUri, int progress) {
        // This mutator and the ones below are silently dropped when cache is null.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }
    @Override
    public final void updateItem(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.updateItem(fromUri, progress, status);
        }
    }
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }
    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Hands the current map and the target file name to AudioCacheSaver; the outcome returns
     * through AudioCacheSaverReceiver. Requests with an empty name, or made after cache is null,
     * are ignored.
     */
    private void startSave(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        // A request for the file already being saved is ignored, so repeated saves of one name do
        // not start overlapping saver runs.
        if (filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast holds because this class only ever assigns AudioCacheMap instances, or null, to
        // the cache field.
        AudioCacheMap audioCache = (AudioCacheMap) cache;
        intent.putExtra(EXTRA_AUDIO_CACHE, audioCache);
        intent.putExtra(EXTRA_FILENAME, filename);

        saving = true;
        savingFilename = filename;
        startService(intent);
    }
    /**
     * Asks AudioCacheLoader to read the given file. Only the name is sent, and the loaded map
     * arrives later in the LOADED broadcast. A request for the file already loading is ignored.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        loading = true;
        loadingFilename = filename;
        startService(intent);

        // Starting the load that switchCache queued clears the queue, so the saver receiver does
        // not start the same load a second time.
        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Example: with a.dat loaded, switchCache("b.dat") queues b.dat and saves a.dat, and when the
     * saver receiver sees SAVED, CANCELLED or ERROR for a.dat it calls loadCache("b.dat"). With
     * nothing loaded yet, b.dat loads at once. Switching to the file already loaded only clears
     * any queued load, and an empty name does nothing.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            // nothing loaded yet -- just load
            if (loadedFilename != null && loadedFilename.length() != 0) {
                if (!filename.equals(loadedFilename)) {
                    // If a save of loadedFilename is already running, startSave returns early, but
                    // the queued load still starts when that save reports back.
                    pendingLoadFilename = filename;
                    startSave(loadedFilename);
                }
                else { // the cache is loaded now -- we do not need to load it again
                    pendingLoadFilename = "";
                }
            }
            else {
                loadCache(filename);
            }
        }
    }

    /**
     * Returns true when a copy was already on disk, in which case ALREADY_IN_CACHE is sent at
     * once, or when a download was handed to FileDownloader. Returns false for a null or empty
     * URI, after cache is null, or when CachePreferences disallows caching and no usable copy
     * exists.
     */
    public final boolean download(String fromUri, boolean forceDownload, boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!forceDownload && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                // An entry marked as cached whose file is gone from disk falls through to a new
                // download instead of being reported READY.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    // immediately update with file in cache
                    Intent alreadyInCacheBroadcast = new Intent();
                    alreadyInCacheBroadcast.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    alreadyInCacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheBroadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    alreadyInCacheBroadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    alreadyInCacheBroadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);

                    sendBroadcast(alreadyInCacheBroadcast);

                    return true;
                }
            }

            // Reaching here means forceDownload was set, the entry was not cached, or its file was
            // missing; each case needs CachePreferences to allow caching.
            if (CachePreferences.isAllowed()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // create the cache directory
                File dir = new File(cache.getCacheDirectory());
                dir.mkdirs();
                // generate the path of the downloaded file
                String filePath = cache.generatePath(fromUri);
                cache.setPath(fromUri, filePath);

                Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra(EXTRA_FROM_URI, fromUri);
                downloadService.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadService.putExtra("com.fenvivo.kompilasilaguregeska.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The overwrite flag goes to the downloader unchanged, so a forced download from
                // ACTION_DOWNLOAD also reaches FileDownloader as an overwrite request.
                downloadService.putExtra(EXTRA_OVERWRITE, forceDownload);
                ArrayList<String> trash = new ArrayList<>();
                trash.add("text/html");
                downloadService.putStringArrayListExtra("com.fenvivo.kompilasilaguregeska.extra.UNACCEPTABLE_MIME_TYPES", trash);

                startService(downloadService);
                return true;
            }
        }

        return false;
    }
    /**
     * Sends a CANCEL action to FileDownloader only for an entry whose status is DOWNLOADING.
     * QUEUED and every other state are left alone, and the CANCELLED status is set later by
     * FileDownloaderReceiver when the downloader reports it.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued downloads are not cancelled
        }
        else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            startService(intent);
        }
    }
    /**
     * True means the entry was found and its reset or file deletion has begun; it does not mean
     * the file is gone. The deletion outcome arrives later as DELETED or ERROR.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;

        // All conditions must hold, including CachePreferences.isAllowed() and the entry being
        // cached; otherwise false is returned and nothing changes.
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isAllowed() && cache.isCached(fromUri)) {
            result = true;

            final String path = cache.getPath(fromUri);
            // An entry with an empty path still makes the method return true, but it is left
            // untouched.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // delete file asynchronously
                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // After deletion the entry stays in the cache with downloaded
                                // false and status READY, unless onDestroy has dropped the cache.
                                if (cache != null) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                }

                                Intent deleteIntent = new Intent();
                                deleteIntent.setAction(AudioCacheService.BROADCAST_DELETED);
                                deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                deleteIntent.putExtra(EXTRA_FROM_URI, fromUri);
                                deleteIntent.putExtra(EXTRA_TO_PATH, path);
                                sendBroadcast(deleteIntent);
                            }
                            else {
                                // The error text names the path through the unable_to_delete_file
                                // string resource, and the URI goes in EXTRA_FILE, the same layout
                                // the downloader error broadcast uses.
                                String message = getString(R.string.unable_to_delete_file, path);

                                Intent errorIntent = new Intent();
                                errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                                errorIntent.putExtra(EXTRA_FILE, fromUri);
                                sendBroadcast(errorIntent);
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }

        return result;
    }

    /**
     * The status travels as the enum constant's name. For example, CacheState.DOWNLOADING is sent
     * as the string "DOWNLOADING", which a receiver can turn back with valueOf.
     */
    final void broadcastStatus(String filename, CacheItem.CacheState status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_STATUS);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        statusIntent.putExtra(EXTRA_FILE, filename);
        sendBroadcast(statusIntent);
    }
    /**
     * Generic error with an empty file name and no EXTRA_ERROR_MESSAGE. It is used for save and
     * load errors and for download errors that carry no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(errorIntent);
    }
    /**
     * The name goes under EXTRA_FILENAME, unlike the status and error broadcasts, which use
     * EXTRA_FILE.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(cancelledIntent);
    }

    /**
     * Turns FileDownloader results into status changes on the map and into this service's own
     * broadcasts. The hasItem checks drop results for URIs the current map does not hold, such as
     * downloads started before a cache switch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // address where file was downloaded from
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH); // where it will be stored on the phone
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            // A new if starts here, but the four action strings differ, so at most one branch
            // matches a given intent.
            if ("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // address where file was downloaded from
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH); // where it will be stored on the phone

                    // The downloaded flag is set before the status, so the entry is complete by
                    // the time its status becomes DOWNLOADED.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay flag the downloader returns is passed on unchanged in
                    // BROADCAST_DOWNLOADED.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(downloadIntent);
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // address where file was downloaded from
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

                    // Only the status changes here; this branch sends no broadcast of its own.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI); // address where file was downloaded from
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {

                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A message from the downloader is forwarded together with the URI. Without
                    // one, the generic broadcastError is sent, which names no file.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Matches each outcome to the save in flight by filename. SAVED, CANCELLED and ERROR all end
     * the save and then start any load queued by switchCache, so a failed save still lets the
     * switch go ahead.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A result for any name other than savingFilename is ignored and leaves the saving
                // state as it is.
                if (filename != null && filename.equals(savingFilename)) {

                    Intent saveIntent = new Intent();
                    saveIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    sendBroadcast(saveIntent);

                    saving = false;
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    saving = false;
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    saving = false;
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Only LOADED changes the active map. CANCELLED and ERROR clear the loading state but keep the
     * previous cache and loadedFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    loadedFilename = filename;
                    // The loaded map replaces the current one outright, so entries held only in
                    // the previous map are no longer reachable through this service.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    if (filename.equals(pendingLoadFilename)) {
                        pendingLoadFilename = "";
                    }

                    // The listener attached in onCreate belongs to the replaced map, so the same
                    // forwarding listener is attached to the new one.
                    cache.setListener(new PlaylistLoader.StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                            broadcastStatus(fromUri, status);

                            StatusListener listener = AudioCacheService.this.listener;
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(AudioCacheService.BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);

                    // The loading state is cleared last, after the new map is in place and LOADED
                    // has been sent.
                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loading = false;
                    loadingFilename = "";
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM only cause the service
     * to start.
     */
    public static final String ACTION_START = "com.fenvivo.kompilasilaguregeska.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.fenvivo.kompilasilaguregeska.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.fenvivo.kompilasilaguregeska.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.fenvivo.kompilasilaguregeska.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE";

    /**
     * Extra keys used both in this service's broadcasts and in the intents exchanged with the
     * downloader, saver and loader services.
     */
    public static final String EXTRA_FROM_URI = "com.fenvivo.kompilasilaguregeska.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.fenvivo.kompilasilaguregeska.extra.TO_PATH";
    public static final String EXTRA_STATUS = "com.fenvivo.kompilasilaguregeska.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.fenvivo.kompilasilaguregeska.extra.FILENAME";
    public static final String EXTRA_FILE = "com.fenvivo.kompilasilaguregeska.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = "com.fenvivo.kompilasilaguregeska.extra.AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = "com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.fenvivo.kompilasilaguregeska.extra.OVERWRITE";

    /**
     * Actions of the broadcasts this service sends, all with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_DOWNLOADING = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.fenvivo.kompilasilaguregeska.AudioCache.broadcast.SAVED";
}
