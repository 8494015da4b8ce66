/*
 * Runs a music playlist screen. It builds the playlist from resource arrays, or has
 * Audio273134_PlaylistManager load or expand it in the background, and shows the tracks in a
 * RecyclerView. Play, pause, skip, shuffle and repeat requests go to a bound AudioService, mostly
 * as action intents sent through startService. State comes back as broadcasts:
 * AudioServiceReceiver updates the seek bar, title and buttons, and PlaylistManagerReceiver swaps
 * in a playlist that the manager loaded or expanded. Binding and receiver registration happen in
 * onStart and are undone in onStop, and shuffle and repeat modes live in a shared preferences file
 * that is read again on every query. Track context menus set a track as a system sound after
 * write-settings and storage permission steps, open a track info sheet, or drive the cache
 * service.
 */
package com.fenvivo.kompilasilaguregeska;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener, track click listener and track menu listener, so the adapter
 * built in refreshList routes row taps and row context menus back into playTrackAt and
 * onCreateTrackMenu.
 */
public class Audio273134 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it about the
     * "material" key each time the base class needs to know whether the parent screen can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means no label resource has been chosen yet; onCreate fills it from LabelFormatter, and
     * the share paths use that label as the "listening to" text when no track text can be built.
     */
    int fallbackTitleRes = -1;

    /**
     * Set by playerConnection when the bind completes and cleared in onDestroy, so every use is
     * null-checked: taps, broadcasts and menu picks can arrive before the service has connected or
     * after the screen is gone.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only when onServiceConnected runs, while bindRequested is set as
     * soon as bindService is called; onStart checks both so one start never binds twice.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first service connection or refreshList call with a service present starts
     * track 0 and then clears the flag; onCreate sets it false, so no automatic start comes from
     * creation itself.
     */
    private boolean autoPlayPending;

    private int toolbarSwatch;
    /**
     * A starting tint that applyThemeColors replaces at the end of onCreate and again whenever a
     * toolbar swatch arrives; the indicator updaters read both colors, so they must run after
     * that.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Gates for the track context menu entries and the share action; each is checked both when the
     * menu is built and again when an entry is picked.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * True when the playlist comes from the playlist manager service (loaded from a saved file or
     * expanded) rather than built in place; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is saved across recreation so the menu
     * matches the playlist kind after rotation.
     */
    private boolean needRefreshAction;

    /**
     * Holds a sound request across the write-settings screen and the storage permission prompt:
     * type 1 is ringtone, 2 notification and 3 alarm, and -1 in either field means nothing is
     * pending.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    private Playlist playlist;
    private PlaylistLoader loader;

    /**
     * Exists only after onCreateOptionsMenu has run; progressPending remembers a spinner request
     * that arrived before then, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;

    /**
     * Reused by showToast, so quick repeated taps on shuffle or repeat replace the text of the one
     * toast instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * (resolver errors, track info results) touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int rotation = -1;

    /**
     * Connection for the player service; it takes the playlist the service already has when that
     * playlist matches ours, and otherwise hands ours over without starting playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; casting it lets this screen
            // call the service directly instead of only through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and play/pause buttons now that the service can
            // be queried.
            updateSeekBar();
            // A service found paused on connect starts the time blink at once, since no
            // STATE_CHANGED broadcast will come to start it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Update the interface with the current service details
            if ((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no tracks takes our playlist at its first position, with autoplay
                // off so handing it over does not start sound.
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    // The service doesn't currently have a playlist, so assign ours
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already has a playlist.
                    // If it is the same as ours, use the service's instance.
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // Starts track 0 once after connecting when the screen asked for it, then clears
                // the flag so a rebind doesn't restart playback.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // keep indicators up to date
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so calls
            // still null-check the service rather than this flag.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; once connected it points the cache at this screen's own
     * data file, and on disconnect it also drops the loader reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The file name is specific to this screen, so its cache entries are kept in a file of
            // their own.
            audioCacheService.switchCache("Audio273134_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time text between visible and invisible; stopBlinking
            // stops the timer and forces the text visible so it never stays hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the time and the second shows it again.
     */
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton, pauseButton;
    /**
     * Vertical scroll offset of the track info sheet; it is saved with the instance state and
     * applied again after the sheet's text is laid out.
     */
    int trackInfoScrollY;

    // Dialog-related variables
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info sheet (dialog 2) is meant to be on screen; it is saved so the
     * sheet reopens after recreation, and cleared by OK or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the title view; it is saved and written back in onCreate, because the view
     * itself does not survive recreation.
     */
    String statusText;
    /**
     * volatile so a write from the resolver's error callback is seen by the main thread whichever
     * thread that callback runs on; it is also saved in the bundle.
     */
    volatile String lastInfoHtml;
    /**
     * Track whose info is being fetched while the progress dialog (dialog 3) is up; it is non-null
     * from the menu pick until the result arrives, the fetch fails or the dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that dialog cancellation and onDestroy can cancel it; the
     * result callbacks set it back to null.
     */
    AsyncInfoTask infoTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheStatusTask cacheStatusTask;
    /**
     * Read from PodcastPreferences on each onStart; STREAM is the value until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is called first; the views looked up below come from the layout it
        // installs.
        super.onCreate(savedInstanceState);

        // Set header title
        setToolbarTitle(R.string.Audio273134_activity_title);

        // Get a reference to the player controls and hook up the buttons events
        ViewStub controlbar = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a stub; a stub that inflates to nothing is hidden so no
        // empty bar takes space.
        if (controlbar != null) {
            controlbar.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlbar.setInflatedId(View.NO_ID);
            if (controlbar.inflate() == null) {
                controlbar.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet held; updatePlayPauseButtons repeats the same
        // lazy lookup, so either may run first.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null) {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if ( next != null ) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is looked up without a null check, so the layout must contain the recycler id
        // or the next call throws.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 placeholder is replaced, so a value set earlier on this object is kept.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // Becomes true when the sheet was showing or an info fetch was in flight at save time; it
        // forces the age limit to 0 when the playlist is loaded below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The keys must match those written in onSaveInstanceState; a missing key gives false,
            // null or the 0 default.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInfoHtml     = savedInstanceState.getString("LastBad7Html");
            pendingTrack     = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = showingTrackInfo || (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // When the manager is not already loading, the track arrays decide the path: an expandable
        // playlist is loaded through the manager, any other is built here at once.
        if (!Audio273134_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273134_track_types, R.array.Audio273134_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load playlist receiver will expand it
                int maxAge = (showingTrackInfo || trackInfoPending) ? 0 : 24*60*60*1000;
                // set once daily
                loadPlaylist(maxAge);
            } else {
                // Build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Tracks come from four parallel resource arrays (files, titles, descriptions,
                // types); the modes come from preferences so a rebuilt playlist keeps the user's
                // shuffle and repeat choice.
                builder.playlistId = "Audio273134/playlist_756486_495624_273134";
                builder = builder.addTracks(this,
                        R.array.Audio273134_track_files,
                        R.array.Audio273134_track_titles,
                        R.array.Audio273134_track_descriptions,
                        R.array.Audio273134_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Attaches or updates the adapter and restores the saved scroll position.
                refreshList();
            }
        } else {
            // A load is already running (for example after rotation mid-load), so none is started;
            // a fresh start works out the playlist kind again, and a running expansion shows the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273134_track_types, R.array.Audio273134_track_files);
                needRefreshAction = playlistExpandable;
            }
            if ( Audio273134_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The display rotation at creation is recorded; -1 stays when no display is returned.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are written on every pause, so refreshList can
        // scroll back after recreation or a return.
        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read the player type preference and bind to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start: serviceBound skips it when already connected,
        // bindRequested when a bind is still pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.audio.action.START", null, this,
                        AudioService.class);
                // Player type 0 is sent with the bind intent whatever playerType was just read.
                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Register the audio service receiver.
        // Receives broadcasts from the audio service.
        // This receiver is unregistered when the activity is stopped.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop dropped the seek bar reference, so it is found again and filled from the service
        // if connected.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back through the manager on every stop unless a save is
        // already running.
        if (playlistExpandable && !Audio273134_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding only once a bind was asked for keeps unbindService from throwing for a
        // connection that was never bound; one that has not connected yet is released too.
        if (bindRequested) {
            // Unbind from the background audio service.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the audio service receiver.
        if (audioServiceReceiver != null) {
            // Every receiver registered in onStart is removed here; without this the system would
            // report leaked receivers and broadcasts would reach a stopped screen.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next start looks them up again; the refresh spinner
        // is cleared because the menu may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            // Cancel pending task, can't update UI
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        // The blinking time stops with the screen.
        blinkTimer.stop();
        // Dropping the reference stops callbacks that outlive the screen from driving the service
        // through it.
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if ( v == null ) {
            return;
        }

        // Controls are told apart by view id, so each branch needs a matching id in the inflated
        // layout.
        int id = v.getId();
        if ( id == R.id.play ) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, replacing
                // whatever it held, then asks it to play the playlist's current index; for example
                // a cursor moved to 3 with next sends TRACK_INDEX 3, and a missing playlist sends
                // 0.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.stop ) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if ( id == R.id.prev ) {
            // While the service holds a matching playlist, prev and next are sent to the service
            // as rewind and skip actions.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else {
                // Otherwise only this screen's cursor moves and the list is redrawn to mark the
                // new row; nothing starts playing until play is pressed.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.next ) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle is a two-state toggle between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated sheet is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen a sheet the user closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog, so the next
                // request builds a fresh one; it acts only while a task is held.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the track info request
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The sheet is filled only when it is meant to show and its view exists; the same
            // applies to each of the five sections below.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead of a
                    // blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, stream-data and description sections follows
                // one rule: non-empty text shows its heading, divider and text, otherwise all
                // three are GONE so no empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new description is laid out; before that the content may not be tall
                        // enough to reach the offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if ( id == 3 ) {
            final AudioItem track = pendingTrack;
            if ( track != null ) {
                // Live streams are sent to TrackResolver for stream data; files go to a tag
                // reader.
                if (track.type.isLive()) {
                    // The track's uri is compared with lastInfoHtml; when they are equal no
                    // resolver runs and the sheet opens with empty stream data.
                    boolean isNewInfoHtml = isNewInfoHtml(track.uri);
                    if ( isNewInfoHtml ) {
                        pendingTrack = track;
                        TrackResolver.TrackResolverCallback resolverDelegate = new TrackResolver.TrackResolverCallback() {
                            @Override
                            public void onResolved(TrackData trackData) {
                                // A resolved result goes to showTrackInfo, which dismisses the
                                // progress dialog and opens the sheet on the UI thread.
                                showTrackInfo(track, trackData);
                            }

                            // For -1 and -3 the page that could not be read is kept in
                            // lastInfoHtml. The progress dialog gives way to the error toast.
                            @Override
                            public void onError(String html, int code) {
                                if (code == -1 || code == -3) {
                                    lastInfoHtml = html;
                                }
                                infoTask = null;
                                pendingTrack = null;
                                // The error toast is posted through the handler, so it is shown on
                                // the main thread.
                                handler.post(new TrackInfoErrorToast(Audio273134.this));
                            }
                        };
                        TrackResolver trackResolver = new TrackResolver(resolverDelegate);
                        infoTask = trackResolver;
                        trackResolver.execute(track.uri);
                    } else {
                        // Info page unchanged, show the track without stream data
                        showTrackInfo(track, TrackData.empty());
                    }
                } else {
                    // Read the track info of a local or remote file
                    pendingTrack = track;
                    // Tracks stored in the app's assets are read through a file descriptor; any
                    // other uri is handed to MetadataFetchTask.
                    boolean inAssetDir = track.isAsset();
                    TrackInfoListener receiver = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The file's tags fill artist, album and year. A file that could not
                            // be read has none, so the sheet shows title and description only.
                            infoTask = null;
                            pendingTrack = null;
                            // The progress dialog is removed before the sheet opens, so the two
                            // never show together.
                            removeDialog(3);
                            trackInfoTitle = track.title;
                            // A missing tag result sets artist, album and year to empty strings,
                            // which hides those sections.
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (inAssetDir) {
                        AssetInfoTask trackTask = new AssetInfoTask(receiver);
                        infoTask = trackTask;
                        try {
                            String path = track.uri;
                            // A screen recreated while its playlist loads again reads from the folder its id names.
                            String folder = playlist != null ? playlist.folder : "Audio273134";
                            if ( folder != null && ! "".equals(folder)) {
                                // The playlist's folder is prefixed to the asset name: folder
                                // "Audio273134" and uri "a.mp3" give "Audio273134/a.mp3", while an
                                // empty or null folder leaves the uri as it is.
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below clears the request and shows the sheet
                            // with title and description only.
                            trackTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, TrackData.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask trackTask = new MetadataFetchTask(receiver);
                        infoTask = trackTask;
                        trackTask.execute(track.uri);
                    }
                }
            } else if ( handler != null ) {
                // With no pending track (for example a dialog restored without a request) the
                // progress dialog removes itself; the removal is posted so it runs after this
                // prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if ( shareMenuEnabled ) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if ( shareMenuItem != null ) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-driven playlists; a spinner requested before
        // the menu existed is shown now.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( progressPending ) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Mark the current shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(itemId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        // Mark the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            SubMenu submenu = item.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS marks "off".
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh the playlist
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String status = "";
                // With a track in the service, the share text is the listening_to string with the
                // service title unless that title is the no_track text; a stream item adds a space
                // and its uri.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTitle();
                    if ( text != null && text.length() > 0
                        && ! text.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, text);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ( nowPlayingItem != null && nowPlayingItem.isStream() ) {
                        if ( status.length() > 0 ) {
                            status += " ";
                        }
                        status += nowPlayingItem.uri;
                    }
                } else {
                    // Without a service track, the share text is built from the playlist's current
                    // item, if there is one.
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            status = buildTrackDisplayText(playlist.getCurrentItem());
                        }
                    }
                }
                // When neither source gives text, the fallback label is shared, so the text is
                // never empty.
                if ( status.length() == 0 ) {
                    status = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackTitleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so after changing the mode the item also reaches the
                // superclass.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are handled here only when a playlist exists; otherwise they fall
                // through to the superclass and the mode does not change.
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        if ( handled ) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist the stored status decides: EXPANDED rebuilds it
        // through the manager, SAVED reloads the file with a one-day age limit, and any other
        // status does nothing.
        if ( playlistExpandable ) {
            PlaylistStatus storedStatus;
            AdHelper.resume();
            storedStatus = Audio273134_PlaylistManager.getStoredStatus(this);
            if ( storedStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if ( storedStatus == PlaylistStatus.SAVED) {
                int maxAge = 0;
                maxAge = 24*60*60*1000; // set once daily
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The info request is saved only while one is pending, so onCreate reads null for it
        // otherwise.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastInfoHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The sheet's scroll offset is read from the live view only while the sheet is showing;
        // otherwise the last stored value is saved.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Saved fields are read back in onCreate rather than here.
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        // -1 means no swatch; the controls keep their background and the colors come from the
        // theme in applyThemeColors.
        if ( toolbarSwatch != -1 ) {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if ( controls != null ) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the "material" key each time.
        boolean parentReachable = parentChecker.check(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the pending sound type used as the code in
            // requestStoragePermissionForItem; they map to ringtone, notification and alarm.
            case 1:
                // Only a grant of the first permission carries the request on; a denial or an
                // empty result drops it without a message.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes this screen did not
        // send.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; on return, a grant moves on
        // to the storage step with the stored request and a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionForItem(pendingSoundType, pendingItemIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273134_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Audio" gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Builds the "listening to" line for an item, or an empty string when the item has neither
     * title nor uri.
     */
    private String buildTrackDisplayText(AudioItem item) {
        String name = "";
        if ( item != null ) {
            name = item.title;
            // An item with no title falls back to its bare uri, without series details or a stream
            // suffix.
            if (name == null || name.length() == 0) {
                String text = item.uri;
                if (text != null && text.length() > 0) {
                    name = item.uri;
                } else {
                    name = "";
                }
            } else {
                String seriesName = item.seriesName;
                String episodeNumber = item.episodeNumber;
                String seasonNumber = item.seasonNumber;
                boolean haveSeriesName = (seriesName != null && seriesName.length() > 0);
                boolean haveEpisodeNumber = (episodeNumber != null && episodeNumber.length() > 0);
                boolean haveSeasonNumber = (seasonNumber != null && seasonNumber.length() > 0);
                // Series, episode and season are added in brackets, comma-separated, in that order
                // and skipping empty parts: title "Intro", series "S" and episode "2" give "Intro
                // (S, 2)"; season "3" alone gives "Intro (3)".
                if (haveSeriesName || haveEpisodeNumber || haveSeasonNumber) {
                    String append = name + " (";
                    if (haveSeriesName) {
                        append += seriesName;
                        if (haveEpisodeNumber) {
                            append += ", " + episodeNumber;
                        }
                        if (haveSeasonNumber) {
                            append += ", " + seasonNumber;
                        }
                    } else if ( haveEpisodeNumber) {
                        append += episodeNumber;
                        if (haveSeasonNumber) {
                            append += ", " + seasonNumber;
                        }
                    } else if ( haveSeasonNumber) {
                        append += seasonNumber;
                    }
                    append += ")";
                    name = append;
                }
                // For a stream, a space and the stream uri are appended after the bracketed part.
                if ( item.isStream() ) {
                    if ( name.length() > 0 ) {
                        name += " ";
                    }
                    name += item.uri;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    private void setTrackTitle(String value) {
        // statusText is stored even when the view is missing, so the text is saved and shown again
        // after recreation.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        // The view is found on first use and then reused until onStop or another reset drops it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(value);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, write-settings access needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step for a sound request when write-settings access is missing: the request is stored,
     * a confirm dialog explains it, and OK opens the system screen whose result comes back in
     * onActivityResult with code 50.
     */
    private void requestSettingsPermissionForItem(final int soundType, final int itemIndex) {

        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens
                        // straight at its own toggle.
                        intent.setData(Uri.parse("package:com.fenvivo.kompilasilaguregeska"));
                        startActivityForResult(intent, 50);
                        break;
                    // Cancel and any other button drop the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step for a sound request: the request is stored, then the storage permission is
     * checked; the sound type doubles as the permission request code, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestStoragePermissionForItem(final int soundType, final int itemIndex) {

        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain why the permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio273134.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // permission has already been granted
            switch (soundType) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value; dismissing by
        // back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * soundType here must be a RingtoneManager type, because getSoundTypeLabel throws for anything
     * else. The checks run in order: external storage must be mounted, the index must be valid,
     * live streams are refused, and a ringtone is refused when hasTelephony() is false.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            if ( playlist != null ) {
                AudioItem item = null;
                // An out-of-range index leaves the item null, which shows the could-not-get-item
                // toast.
                if ( playlist.isValidIndex(itemIndex) ) {
                    item = playlist.getItem(itemIndex);
                }
                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        // can't set sound to live stream
                        String label = getSoundTypeLabel(soundType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, label),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Send request to service for setting the item as sound
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            // Reached only when hasTelephony() is false, which happens when the
                            // telephony manager reports PHONE_TYPE_NONE.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The actual change is done by SetRingtoneService with the item, the
                            // playlist folder and the sound type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Don't set ringtone if no SD card to hold it
            String label = getSoundTypeLabel(soundType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * pos is an adapter position; the item is looked up through the adapter, so nothing is sent to
     * the service when the adapter is missing or has no item there.
     */
    private void playTrackAt(int pos) {

        if (playlist != null) {
            // The playlist cursor moves first, so the playlist handed to the service already
            // points at the chosen track.
            playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            item = adapter.getItem(pos);
        }

        if (item != null && audioService != null) {
            // Set playlist to the current playlist.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // TRACK_INDEX carries the tapped position, so the service plays that row; for example
            // a tap on row 2 sends 2.
            intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", pos);
            startService(intent);
            // Dropping the title view makes updateSeekBar look it up again and write the new
            // title.
            trackTitleView = null;
            // With the service not yet bound, the same play intent is used to bind, and controls
            // refresh when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // force controls to update
                updateSeekBar();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            // SEQUENTIAL and any unknown mode reset the drawable and use the inactive tint;
            // SHUFFLE only switches the tint to active.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    Resources res = getResources();
                    Drawable shuffleDrawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    shuffleDrawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(shuffleDrawable);
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Turning shuffle on reorders this screen's playlist immediately; turning it off only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's playlist gets the mode too, but is shuffled only when it lacks the
            // same tracks as ours, so one shared track list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || ! currentPlaylist.hasSameTracks(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity",
                Context.MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by enum name and commit writes synchronously, so
                // getShuffleMode sees it at once.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // Menu picks pass null and show no toast; control taps pass the text to show.
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            switch (repeatMode) {
                case OFF:
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    res = getResources();
                    drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter, and this screen's playlist gets it
        // directly, so both follow the new mode even when they are different objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity",
                Context.MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity",
                Context.MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            // The stored name defaults to OFF; valueOf throws IllegalArgumentException if the
            // stored text is not a RepeatMode name.
            String name = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        // The playlist, then the service, then OFF are used only when no preferences object was
        // obtained.
        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity",
                Context.MODE_PRIVATE);
        if ( sharedPrefs != null ) {
            // Same lookup as getRepeatMode, defaulting to SEQUENTIAL, with the same fallbacks.
            String name = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public final void onTrackClick(int pos) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if ( pos >= 0 ) {
            playTrackAt(pos);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the track index, which
        // onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is added only when the item exists.
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when hasTelephony() returns true. The other entries
            // depend only on their enabled flags.
            if ( ringtoneEnabled && hasTelephony() ) {
                menu.add(Menu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled ) {
                menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled ) {
                menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareEnabled ) {
                menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // Access the selected menu item and the item the user selected
        int index = menuItem.getItemId();
        // The item id is the track index set when the menu was built; -1 is not a track and goes
        // to the superclass.
        if (index != -1) {
            handled = true;

            switch (menuItem.getGroupId()) {
                case (Menu.FIRST) : {
                    // Sound entries check the enabled flag again, then go through write settings
                    // first and storage permission second.
                    if ( ringtoneEnabled ) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(1, index);
                        } else {
                            requestSettingsPermissionForItem(1, index);
                        }
                    }
                    break;
                }
                case (Menu.FIRST + 1) : {
                    if ( notificationEnabled ) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(2, index);
                        } else {
                            requestSettingsPermissionForItem(2, index);
                        }
                    }
                    break;
                }
                case (Menu.FIRST + 2) : {
                    if ( alarmEnabled ) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForItem(3, index);
                        } else {
                            requestSettingsPermissionForItem(3, index);
                        }
                    }
                    break;
                }
                case (Menu.FIRST + 3) : {
                    if ( shareEnabled ) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String name = buildTrackDisplayText(item);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, fallbackTitleRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if ( intent != null ) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case (Menu.FIRST + 5) : {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            boolean isStream = track.type.isLive();
                            // pendingTrack is set before showDialog(3), because preparing that
                            // dialog is what starts the fetch.
                            pendingTrack = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Downloads are offered only for downloadable, non-live tracks; group 11
                        // asks for autoplay after the download, group 12 does not.
                        if (track != null && track.isDownloadable() && ! track.type.isLive()) {
                            // A connected cache service is called directly; otherwise the download
                            // is requested with an intent that starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && ! track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", track.uri);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Cancelling needs the connected cache service; without one the pick
                            // does nothing.
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the chosen track.
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean equalPlaylists = playlist.matches(audioService.getPlaylist());
                        // Pause and stop are sent only when the service holds a matching playlist
                        // and the chosen row is its current track, so other rows have no effect.
                        if (equalPlaylists && playlist.isCurrent(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean equalPlaylists = playlist.matches(audioService.getPlaylist());
                        if (equalPlaylists && playlist.isCurrent(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean equalPlaylists = playlist.matches(audioService.getPlaylist());
                        boolean refreshAdapter = false;
                        // Rewinding the current track seeks the player to 0 and resets its cached
                        // progress; for any other row only the cached progress is reset, which
                        // needs the cache service.
                        if (equalPlaylists && playlist.isCurrent(index)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            refreshAdapter = true;
                        } else if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            refreshAdapter = true;
                        }
                        if ( refreshAdapter ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The cached copy is removed directly through the connected cache
                            // service, or with a DELETE intent that starts it.
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // flag.
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();
            if ( !"com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to this screen: loaded and expanded playlists replace the
     * current one, a failed load starts an expansion, and an expansion error clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {

            String action = data.getAction();
            if ( "com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the playlist is replaced: true when a service exists and either
                // holds no playlist or holds one matching the old one; a service playing an
                // unrelated playlist is left alone.
                boolean updateService = !((audioService == null)
                    || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result is read from the manager's shared current playlist, not from the
                // broadcast.
                Playlist loadedPlaylist = Audio273134_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes are applied over whatever the file held, so user choices
                    // survive reloads.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the service the new playlist while keeping its current track, then
                    // rebinds the list to the new object.
                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back at once.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets the time blink started, since
                    // no state broadcast will arrive for that.
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ( "com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                    // A missing or too old saved playlist is rebuilt from the track arrays.
                    expandPlaylist();
            } else if ( "com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean updateService = !((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio273134_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expanded playlist is not saved here; the expand intent asked the manager
                    // to save after expanding.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner is cleared whether or not an expanded playlist was found.
                hideRefreshAction();
            } else if ( !"com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.broadcast.ERROR".equals(action) ) {
                PlaylistStatus status;
                String statusName = data.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // The STATUS extra must name a PlaylistStatus, or valueOf throws; only
                    // ERROR_EXPANDING changes anything here.
                    status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            // Every broadcast is ignored unless the service holds a playlist matching ours, so
            // playback started elsewhere does not change these controls.
            if ( isCurrentPlaylistPlaying() ) {
                if ( "com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action) ) {
                    String stateName = data.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                    data.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState; valueOf throws on a missing or
                    // unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the new title, switches to the pause button and resets
                        // the position to 0:00.
                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped finds the seek bar again if onStop dropped it, resets it,
                            // and clears the title unless it already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing: {
                            // Playing refreshes the seek bar, which also schedules the one-second
                            // position updater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                            }
                        case Paused:
                            // Paused shows the play button and starts the time blink.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so row markers follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( "com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action) ) {
                    if (seekBar != null) {
                        // The position extra is set on the seek bar as is, in the same units as
                        // the duration used for its maximum, and formatted for the time text.
                        int streamPosition = data.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(streamPosition);
                        setCurrentTimeText(TimeFormatter.format(streamPosition));
                    }
                } else if ( "com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    String nowPlaying = data.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                    // may be null or blank
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
                            if ( statusText != null
                                    && ! statusText.equals(getString(R.string.no_track)) ) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else {
                    if ( "com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action) ) {
                        // Nothing to update on a track change
                    } else {
                        if ( "com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action) ) {
                            // An error message, when present, replaces the track title.
                            String text = data.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                            if (text != null) {
                                setTrackTitle(text);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the service the loaded playlist, keeping the service's current track and state.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers assign the playlist field before calling, so playlist and loadedPlaylist
                // are normally the same object here, and a service that holds an earlier copy of
                // the same playlist gets its current track carried over.
                if (!svcPlaylist.equals(playlist)) {
                    // A service holding an unrelated playlist is left untouched.
                    if (!svcPlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the loaded playlist
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track not found leaves the loaded playlist's cursor as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // keep service's state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or its playlist matched; the service then
            // plays from the loaded instance.
            audioService.setPlaylist(loadedPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found; otherwise it stops the timer and forces
        // the time visible in case a tick left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String filename) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the file at the cache's path for that name must exist.
        return audioCacheService != null
                && filename != null
                && filename.length() > 0
                && new File(audioCacheService.getPath(filename)).exists();
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // With the menu item present, the spinner view is set now; without it the request is
        // remembered for onCreateOptionsMenu.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later menu build shows no
     * spinner.
     */
    void hideRefreshAction() {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The manager reads the saved file and broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * maxAge is the age limit in milliseconds it is given.
     */
    private void loadPlaylist(long maxAge) {
        // Start the playlist manager service to load the saved playlist
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.LOAD", null, this,
                Audio273134_PlaylistManager.class);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273134_playlist.json");
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Start the playlist manager service to expand the playlist
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273134_PlaylistManager.class);

        // The playlist is built here without tracks, only with its id, modes and owner; the
        // manager gets the track resource ids as extras and fills it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio273134/playlist_756486_495624_273134";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist playlist = builder.build();
        // The manager works on its shared current playlist, so this must be set before the expand
        // intent is sent.
        Audio273134_PlaylistManager.setCurrentPlaylist(playlist);

        // Pass the track resource arrays via extras
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273134_track_files);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273134_track_titles);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273134_track_descriptions);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273134_track_types);

        // Push filename and extras
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273134_playlist.json");
        // Asks the manager to save once expansion finishes, so the next start can load the file
        // instead of expanding again.
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the background service.
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    private void savePlaylist() {
        // Just save the playlist (e.g. on backgrounding)
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273134.PlaylistManager.action.SAVE", null,
                this, Audio273134_PlaylistManager.class);

        // Pass the filename via extras
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273134_playlist.json");

        // Pass the playlist
        Audio273134_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the background service.
        startService(intent);
    }

    /**
     * Creates the adapter on first call with this screen as click and menu listener, and
     * afterwards only swaps its playlist, so row views are reused.
     */
    void refreshList() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273134));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the scroll position
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                // Scrolls to the row saved by saveScrollState, or to the top when none is stored.
                int index = pref.getInt("listIndex", 0);
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Evaluates as stopped OR (paused AND a different playlist): a stopped service
                // always starts track 0, a service paused on our own playlist is left paused, and
                // a service that is playing is never interrupted; the flag is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is reported and the service holds our
        // playlist; otherwise the play button shows.
        boolean playCurrent = playing && isCurrentPlaylistPlaying();

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Saves the current list position and playlist state to the activity preferences.
     */
    private void saveScrollState() {
        int index;
        if ( layoutManager != null ) {
            // The first fully visible row is saved; NO_POSITION (no row fully visible) is stored
            // as 0.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);

                    // Store the playlist state
                    if ( playlist != null ) {
                        // Also stores the playlist's playback state name and current index
                        // alongside the position.
                        ed.putString("playerState", playlist.playbackState.name());
                        int currentTrackIndex = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", currentTrackIndex);
                    }

                    ed.commit();
                }
            }
        }
    }

    void updateSeekBar() {
        // The seek bar is looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            // The bar is enabled only while the service holds our playlist; otherwise it is
            // disabled and left as it was.
            if ( audioService != null && isCurrentPlaylistPlaying() ) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int progress;
                    // A title view dropped by playTrackAt or onStop is filled again from the
                    // service.
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getTitle());
                    }
                    progress = audioService.getPosition();
                    // A position of -1 is shown as 0 and "0:00"; a duration of -1 likewise shows
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, the updater is scheduled one second out and reschedules
                    // itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call; only user drags seek, and only
                // while the service holds our playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if ( text == null || text.length() == 0 ) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private boolean isNewInfoHtml(String uri) {
        // Return whether the uri is different from the cached page.
        return (uri != null) && ( ! uri.equals(lastInfoHtml) );
    }

    void showTrackInfo(final AudioItem track, final TrackData trackData) {
        // Fill in the track info and show the dialog on the UI thread
        infoTask = null;
        pendingTrack = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (trackData != null
                            && trackData != TrackData.empty()
                            ) {
                        String br = System.getProperty("line.separator");

                        String title = trackData.getTitle();
                        // A non-empty stream title goes under the track title after two line
                        // breaks.
                        if (title.length() > 0) {
                            trackInfoTitle = track.title + br + br + trackData.getTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Builds the stream data lines: online when status is non-zero, then
                        // listener counts, peak, maximum and bitrate.
                        sb.append( trackData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ).append( br );
                        sb.append( getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) ).append( br );
                        sb.append( getString(R.string.metadata_peak_listeners, trackData.peakListeners) ).append( br );
                        sb.append( getString(R.string.metadata_max_listeners, trackData.maxListeners) ).append( br );
                        sb.append( getString(R.string.metadata_bitrate, trackData.bitrate) );
                        trackInfoShoutcast = sb.toString();

                    } else {
                        // Metadata returned nothing
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream tracks have no tags, so artist, album and year are empty and those
                    // sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum  = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewInfoHtml(track.uri);
                }
            });
        }
    }

    private void applyThemeColors(int swatch) {

        // With no swatch, the active color is the toolbar theme's title color when the theme
        // attribute resolves; otherwise the previous active color stays.
        if ( swatch == -1 ) {
            // If no swatch, try to derive label colors from theme
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( themeId != 0 ) {
                activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = swatch;
        }
        // The inactive color starts equal to the active one and becomes the theme's subtitle color
        // when the theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( themeId != 0 ) {
            inactiveColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null ) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null ) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackNameView = (TextView) findViewById(R.id.track_title);
        if ( trackNameView != null ) {
            trackNameView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if ( timeCurrentView != null ) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if ( prevView != null ) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if ( nextView != null ) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active for modes that are on.
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicatorView != null ) {
            shuffleIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicatorView != null ) {
            repeatIndicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if ( totalTimeView != null ) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Update the time indicator
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops by itself when the service or seek bar is gone, as after onStop.
            if ( audioService != null) {
                if ( seekBar != null ) {
                    int playerPosition = audioService.getPosition();
                    if (playerPosition != -1) {
                        seekBar.setProgress(playerPosition);
                        String curTime = TimeFormatter.format(playerPosition);
                        setCurrentTimeText(curTime);
                    } else {
                        // A -1 position is passed as is; the seek bar clamps it to its minimum,
                        // and the text shows "0:00".
                        seekBar.setProgress(playerPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Run again after 1 second while still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Matches cache entries with the playlist off the main thread; owner must be set before
     * execute, since every step reads its fields.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio273134 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {

                // Cache preferences are read once per run, so a change takes effect on the next
                // run.
                boolean checkFiles = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean equalPlaylists = owner.playlist.matches(owner.audioService.getPlaylist());
                    // The service's current item counts as active only when the service holds our
                    // playlist; otherwise an empty item is used as the active one.
                    AudioItem activeAudioItem = equalPlaylists ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    playlistChanged = false;
                    // Each loop stops early once the task is cancelled, for example from onStop.
                    for (int i = 0; (i < count) && ! isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean itemIsActive = AudioItem.isSameItem(audioItem, activeAudioItem);
                            if (owner.audioCacheService.hasItem(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filename);
                                // Clear the downloaded flag unless the cached file is confirmed to exist
                                if (cacheItem.downloaded && !(checkFiles && owner.cachedFileExists(filename))) {
                                    owner.audioCacheService.setDownloaded(filename, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are downloaded only with auto download on and
                                // only for downloadable, non-live tracks.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if ((audioItem.isDownloadable() && !audioItem.type.isLive())) {
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (! equalPlaylists || ! itemIsActive)) {
                                    // play has been stopped, reset
                                    owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            if (equalPlaylists && itemIsActive) {
                                // Also adjust status for current track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only check the downloaded flags
                    int count = owner.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (owner.audioCacheService.hasItem(filename)
                                    && owner.audioCacheService.getItem(filename).downloaded
                                    && !(checkFiles && owner.cachedFileExists(filename))) {
                                owner.audioCacheService.setDownloaded(filename, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else {
                playlistChanged = false;
            }
            // true means at least one entry changed, which makes onPostExecute redraw the list.
            return playlistChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
            // when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if ( ! isCancelled() && changed && owner.recyclerView != null ) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
