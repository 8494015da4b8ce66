/*
 * Lists audio tracks and drives a bound AudioService through start intents, mirroring its state in
 * a seek bar, play and pause buttons, a title line and shuffle and repeat indicators. The playlist
 * is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio273131_PlaylistManager, which hands it over through a static slot and reports back by
 * broadcast. onStart binds the service and registers three receivers; onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes persist in shared preferences and are copied to both
 * the local and the service playlist. A per-track context menu sets ringtones behind permission
 * prompts, shares text and opens a track-info sheet filled by background tasks.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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

public class Audio273131 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences(MODE_PRIVATE), which savePlaylistState and refreshTrackList use for the
     * list position, player state and current track.
     */
    private static final String PREFS_NAME = "com.fenvivo.kompilasilaguregeska.AudioActivity";

    /**
     * Ids for the managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS is what starts the info
     * fetch, because onPrepareDialog launches the background task. DIALOG_TRACK_INFO is the
     * finished sheet, filled from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Codes 1 to 3 are passed to ActivityCompat.requestPermissions and come back in
     * onRequestPermissionsResult. They are also kept in pendingRequestCode while a prompt is open.
     * REQUEST_WRITE_SETTINGS goes through startActivityForResult instead and is handled only in
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each context menu entry uses one of these as its group id, which picks the action in
     * onContextItemSelected, while the item id carries the track position. onCreateTrackMenu adds
     * the ringtone, notification, alarm, share and track info groups; onContextItemSelected also
     * handles the remaining ids.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_QUEUE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;

    /**
     * onCreateTrackMenu reads these flags to decide which entries to add, and
     * onContextItemSelected reads them again before acting. shareActionEnabled instead controls
     * the toolbar share item in onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Null until onCreate builds it or a PlaylistManagerReceiver broadcast delivers it.
     * onServiceConnected can swap it for the service's own matching instance so both sides share
     * one current index.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheBinding;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is true from the
     * bindService request until onStop, and onStart binds only when both are false, so a second
     * onStart before the connection arrives does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the delete and download
     * context actions fall back to start intents for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the toolbar keeps its refresh item. It is saved as NeedRefreshAction so a recreated
     * screen builds the same menu.
     */
    private boolean refreshNeeded;
    /**
     * -1 means not yet chosen; onCreate fills it from LabelFormatter. Both share paths use it to
     * build the fallback listening_to text when no track text can be formed.
     */
    int fallbackTitleRes = -1;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * onRestart and onStop act only for such playlists.
     */
    private boolean playlistExpandable;
    /**
     * onCreate always resets this to false. While it is true, refreshTrackList or
     * onServiceConnected starts playback at track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configRetained;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Evaluates to 0xDFFFFFFF. applyThemeColors replaces it with a theme or swatch colour, but it
     * stays as is when no toolbar theme attribute resolves and no override is given.
     */
    private int activeIconColor = -1 ^ (1 << 29);
    private int inactiveIconColor = -1 ^ (1 << 29);
    /**
     * -1 means no ringtone request is waiting. Both permission paths store the request type and
     * track here before showing a prompt, because the asynchronous callbacks need them. Every
     * completion, refusal or cancel puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text put in the title line. It is saved as StatusText and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * A single Toast is reused by showToast, so quick repeated taps change the text of the toast
     * already shown instead of queuing new ones.
     */
    private Toast toast = null;

    /**
     * State of the track-info sheet. All of it except trackInfoView and trackInfoTask goes into
     * the saved instance state, so the sheet can be rebuilt with the same text and scroll position
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * isNewHtml compares a track uri with this value. When they are equal, the live-stream lookup
     * is skipped and a sheet without stream metadata is shown instead. TrackResolver's onError
     * writes it; the field is declared volatile.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched, or null. A non-null value saved across recreation
     * makes onCreate ask the playlist manager for a fresh load with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    AsyncInfoTask trackInfoTask;

    private static boolean initialized = true;

    // Visibility toggled on each tick of the blink timer
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Because blinkVisible starts false, the first tick after start hides the time, the
            // next shows it, and so on. The callback does nothing while the time view has not been
            // looked up.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273131_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with this activity and the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the controls and the list, restores saved state, then chooses the playlist source. A
     * non-expandable playlist is built synchronously here. An expandable one is requested from the
     * playlist manager, and the list fills later through PlaylistManagerReceiver. When the manager
     * is already loading, onCreate waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273131_activity_title);

        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // The stub inflates the shared music_controls layout. If inflation gives no view, the
            // stub is hidden so the screen lays out without the controls.
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps its own layout id instead of taking the stub's.
            musicControlsView.setInflatedId(View.NO_ID);
            View musicControls = musicControlsView.inflate();
            if (musicControls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, which updatePlayPauseButtons and
        // applyThemeColors also rely on. The other buttons only need their click listener. Every
        // button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the label when no value has been set yet, so an earlier assignment survives.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // True when the saved state shows an info fetch was still running. It forces a playlist
        // reload with maximum age 0 below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restore saved state

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html". A key spelled differently reads back as null or false without an
            // error.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = gettingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title straight away, before the service connects and reports its
            // own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is not busy, the playlist is either requested (expandable) or built
        // here. Otherwise the running load will answer with a broadcast, so only flags and the
        // spinner are set.
        if (!Audio273131_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273131_track_types, R.array.Audio273131_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, so a saved playlist up to a day old is
                // accepted. While the info sheet is shown or its fetch is under way the age is 0,
                // which asks for a fresh load.
                final long maxAgeMillisecs = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Built from four parallel resource arrays with a fixed playlist id, the persisted
                // shuffle and repeat modes and this class as owner. The same id and owner are used
                // in expandPlaylist, so playlists from either path can be compared against the
                // service's.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio273131/playlist_756486_495624_273131";
                builder = builder.addTracks(this,
                        R.array.Audio273131_track_files,
                        R.array.Audio273131_track_titles,
                        R.array.Audio273131_track_descriptions,
                        R.array.Audio273131_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }

        } else {
            // On a fresh start the expandable flag is computed here. After recreation the restored
            // values from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273131_track_types, R.array.Audio273131_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio273131_PlaylistManager.isExpanding(this)) {
                // Shows the spinner if the menu already exists, otherwise marks it pending for
                // onCreateOptionsMenu.
                showRefreshAction();
            }
        }

        // Override default audio output for this Activity to be the content (music) stream, instead of the ringtone stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colours from the toolbar theme.
        // onToolbarSwatchReady later reapplies them with a swatch colour.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state. onPause clears the flag
        // again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Mirrors the restore block in onCreate key by key. The track-info item is written only when a
     * fetch is pending, so its absence reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read from the live sheet while it is showing. Otherwise the
        // value from the previous save or restore is written as it stands.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) stops the running info task and the field is cleared. gettingTrackInfoItem
        // is also cleared so nothing waits on a task that is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // The blinking time stops with the screen.
        blinkTimer.stop();

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch colour was found, so the controls bar keeps its background. The body
        // text colour is still passed on, and -1 there again means theme colours are used.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference changed on another screen takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE creates the service if
            // needed. The result arrives in audioServiceConnection.
            Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start and stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // If the service is not connected yet, this disables the seek bar. onServiceConnected
        // calls it again once the service is available.
        updateSeekBar();
    }

    /**
     * Gives the service a freshly loaded playlist without losing its place. If the service holds a
     * matching but separate copy, the index of the item it is actually playing is carried into
     * newPlaylist, and its playback state is copied. A service playlist that does not match
     * returns before any hand-over, so unrelated playback is left alone. With no service playlist
     * at all, newPlaylist is handed over directly.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // When the service already holds the activity's playlist object, no index repair
                // is needed. At both receiver call sites that field is already newPlaylist, so a
                // service that holds an earlier copy of this playlist gets its index carried over.
                if (!servicePlaylist.equals(playlist)) {

                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service copy says index 3, but its current item now sits at
                    // position 5 in the reloaded list. isSameItem fails at 3, indexOf finds the
                    // item at 5, and 5 becomes the new current index. If neither the item nor its
                    // uri is found, index stays -1 and is only applied when isValidIndex accepts
                    // it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Current index is not valid, or no longer the actual current item, try to find the actual item
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The list rows read the playback state from the playlist, so it follows the
                // service's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // trackIndex is reset to 0 on every hand-over. Every other place that calls
            // setPlaylist in this class does the same.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected void onPause() {
        // Called on every pause, so the scroll position and current track survive even if the
        // activity is killed afterwards.
        super.onPause();

        savePlaylistState();

        configRetained = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. EXPANDED repeats the expansion,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio273131_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while a save is already in progress, so two saves do not overlap.
        if (playlistExpandable && !Audio273131_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding happens once a bind was asked for, connected or not, and both flags are reset
        // so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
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

        // Dropping these cached views makes the next updateSeekBar look them up again. A null
        // trackTitleView also lets updateSeekBar take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressStartPending, so a spinner pending from this session is not shown
        // after a restart.
        hideRefreshAction();
    }

    /**
     * Stores the first completely visible row. When none is fully visible, for example on an empty
     * list, findFirstCompletelyVisibleItemPosition returns -1 and 0 is stored instead. commit()
     * writes synchronously before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist itself is passed through the manager's static slot, not through the intent. It
     * must be set before startService so the service finds it. The intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.SAVE", null,
                this, Audio273131_PlaylistManager.class);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273131_playlist.json");
        Audio273131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
     * expands the playlist in the second case.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.LOAD",
                null, this, Audio273131_PlaylistManager.class);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273131_playlist.json");
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Uses matches rather than identity, so a separate but equivalent copy held by the service
     * counts as this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so list state is kept. It
     * then scrolls to the position stored by savePlaylistState. A pending auto-play starts track 0
     * only if the service is stopped, or paused on a different playlist. The flag is cleared once
     * the service was available to check, whether or not playback started.
     */
    void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273131));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            // Set list index so list scrolls to position when it's shown
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingThisPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item always shows in the toolbar with the share icon;
        // otherwise the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when a refresh action is needed. A spinner asked for
        // before the menu existed (progressStartPending) is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked submenu entries always follow the persisted
     * modes. For shuffle, SEQUENTIAL checks "off" and any other mode checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem modeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = loadRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(resourceId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so the superclass also sees them. The repeat cases
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Text is chosen in this order. First the service's now-playing text, skipping the
                // "no track" placeholder, plus the uri for a stream. Then the playlist's current
                // item. Finally a label derived from fallbackTitleRes.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        // Unlike formatListeningTo, here the stream uri is appended after the
                        // listening_to text, not inside it. So a stream titled "T" gives the
                        // listening_to text for "T", a space, then the uri.
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = formatListeningTo(audioItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expanded list is refreshed later
                // with the stored index. expandPlaylist shows the spinner.
                savePlaylistState();
                expandPlaylist();

                handled = true;

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                break;
            case R.id.goto_current_track:
                // This entry always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stopping goes through a start intent with the service's own stop action rather
                // than a direct call. handled stays true even when no service is connected.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Hands over the whole playlist and plays its current index, or 0 without a
                    // playlist. Unlike playTrackAt, this path does not call setAutoPlay(false).
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays a matching playlist, prev and next are sent to it.
                    // Otherwise only the local current index moves and the list redraws; no
                    // playback starts.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The indicator flips between SEQUENTIAL and SHUFFLE and shows a toast naming the
                // new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = loadShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode modeRepeat = loadRepeatMode();
                    switch (modeRepeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop clears the field. The bar is enabled
     * only while the service plays this playlist, with the track duration as its maximum. A
     * position or duration of -1 shows "0:00". While playing, progressUpdater is posted for one
     * second later, and the change listener is attached again on each call.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when no title view is cached, as
                    // after onStop or playTrackAt clears it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled. Seeking happens only when the service plays
                        // this playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops once playback
     * pauses, or once onStop clears seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible. The playing state only counts while the service
     * plays this playlist; for example, a service playing another playlist leaves the play button
     * shown.
     */
    private void updatePlayPauseButtons(boolean playPressed) {
        playPressed = playPressed && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPressed) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPressed) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both time setters look up their view once and cache it, and do nothing when the layout lacks
     * it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the stop logic
     * still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Records the pending request first, because the rationale dialog and the system prompt finish
     * asynchronously and their callbacks read those fields. Without the permission, the result
     * arrives in onRequestPermissionsResult with the same code. With it, the track is set at once
     * and the pending values are cleared.
     */
    private void ensureStoragePermission(final int requestCode, final int requestedTrackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = requestedTrackIndex;

        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so the result comes
                                        // back under the ringtone, notification or alarm code that
                                        // was requested.
                                        ActivityCompat.requestPermissions(Audio273131.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel writing file
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAs(requestedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setTrackAs(requestedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setTrackAs(requestedTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system screen that lets this package write settings, identified by a package:
     * uri. The return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with
     * ensureStoragePermission using the stored values. Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestedTrackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = requestedTrackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back or a tap outside goes
     * to the cancel listener instead.
     */
    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // Only one permission is requested, so only the first result is checked. An empty
                // array, as when the prompt is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, granted or not, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The decision rests on canWriteSettings, not on resultCode. Both pending values
                // must still be set to continue with the storage permission step.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no per-app write-settings grant, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as a device without telephony; a missing TelephonyManager counts
     * as having it. The ringtone menu entry and setTrackAs use this check.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable. SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With no stored value the default is SEQUENTIAL. Enum.valueOf never returns null and throws
     * IllegalArgumentException for a name that is not in the enum, so the fallback to the
     * playlist, the service or SEQUENTIAL is reached only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get previous mode from service
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE reshuffles the local playlist on every call. The service's playlist is reshuffled
     * too, unless hasSameTracks reports it identical to the local one that was just shuffled. The
     * mode is persisted, and a toast appears only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

        }
        // The service playlist gets the same mode. It is reshuffled separately only when it is not
        // already the locally shuffled track set.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast with a message, if supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the active colour. ALL_TRACKS uses the plain
     * repeat icon in the active colour, and OFF and any other mode use it in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup as loadShuffleMode with OFF as the default. valueOf throws for an unknown stored
     * name, and the fallback runs only when prefs is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                // Get previous mode from service
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service receives the mode through its setter and the local playlist through its field.
     * Then the indicator and the stored preference follow, so a later loadRepeatMode returns this
     * value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast with a message, if supplied
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is created lazily with empty text and reused. Each call only changes its text and
     * shows it again.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the colours from the theme. The active colour is the toolbar theme's title
     * colour, and the inactive colour its subtitle colour (else the active one). Without
     * a toolbar theme attribute the active colour keeps its previous value and both colours are
     * equal.
     */
    private void applyThemeColors(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeIconColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeIconColor = colorOverride;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
        }

        // Play, pause, previous, next, title and both time texts use the active colour. Shuffle
        // and repeat start in the inactive colour, and the indicator updates recolour them once a
        // mode is known.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }
        TextView positionText = (TextView) findViewById(R.id.time_current);
        if (positionText != null) {
            positionText.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationText = (TextView) findViewById(R.id.time_total);
        if (durationText != null) {
            durationText.setTextColor(activeIconColor);
        }
    }

    /**
     * Before the options menu exists refreshMenuItem is null, so the request is remembered in
     * progressStartPending and applied by onCreateOptionsMenu. Once applied the flag is cleared.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Removes the spinner action view and also drops any pending request, so a later menu build
     * shows no spinner.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Puts an empty playlist shell with the same id, modes and owner as onCreate into the
     * manager's static slot. The intent carries the four resource-array ids, the file name and
     * SAVE_AFTER_EXPANDING. The manager reports with PLAYLIST_EXPANDED or ERROR, and
     * PlaylistManagerReceiver then hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio273131_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio273131/playlist_756486_495624_273131";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273131_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273131_track_files);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273131_track_titles);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273131_track_descriptions);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273131_track_types);
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273131_playlist.json");
        intent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException. The callers in this class only pass those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, the item not live, and telephony present for the ringtone type. Each failure shows its
     * own toast. On success SetRingtoneService gets the item, the playlist folder and the type,
     * and reports with RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAs(int index, int ringtoneType) {
        final boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());

        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Show error message explaining why ringtone can't be set
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Show error message explaining why ringtone can't be set
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays a playlist that matches this one.
     * STATE_CHANGED maps the state name with valueOf, which throws for an unknown name. Each state
     * updates the buttons, progress and blinking, and the list then redraws to show the new state
     * in its rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                    int playerType = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            // Preparing already shows pause and a reset position, so the controls
                            // react before audio starts.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateSeekBar reads the new duration and restarts progressUpdater
                            // for the new track.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                // While paused the current time blinks; the Preparing, Playing and
                                // Stopped cases stop the timer and make the time visible again.
                                blinkTimer.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing extras read as position 0. Nothing happens while the seek bar is
                        // not cached, as after onStop.
                        int position = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. Text arriving while the service is
                    // stopped blanks the title instead, unless the title shows no_track. For
                    // example, a stream text after a stop, with "Song" still in the title, gives
                    // "".
                    String newText = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    newText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(newText);

                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line; a missing message leaves it unchanged.
                    String msg = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * On connect the service reference is read from the binder, the seek bar is refreshed and a
     * paused player starts the blink timer. The service then gets this playlist if it has none, or
     * the activity adopts the service's matching playlist so the current track is kept. A pending
     * auto-play starts track 0. Finally both indicators are refreshed from the stored modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            // Set blinking timer based on current state
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's list replaces it
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Use the service's playlist, in order to keep the current track
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayPending is cleared on every onCreate. While it is set, playback starts at
                // track 0 as soon as the service connects.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes. audioService keeps its reference and serviceBinding stays
            // true, so onStop still unbinds and playTrackAt can bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect the service reference is read from the binder and the service switches to the
     * cache file "Audio273131_cache.dat". Disconnecting clears the bound flag and
     * pendingCacheBinding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("Audio273131_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheBinding = null;
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);

            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position) {
        // Each entry carries the track position as its item id, which onContextItemSelected reads
        // back. The track info entry is added only when the item exists. The ringtone entry also
        // requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text, then wraps it in the listening_to string. Title "Song", artist "A"
     * and year "1999" give "Song (A, 1999)". With no artist it starts at the album, as in "Song
     * (Album, 1999)". A stream also appends a space and its uri. With no title only the uri is
     * used, or "" when there is none, which is returned as it is.
     */
    private String formatListeningTo(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis holds whichever of artist, album and year exist, in that order
                // and separated by commas. With only a year, "Song" becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, or "" when the uri is null or empty.
                final String uri = audioItem.uri;
                nowPlayingText = uri != null && uri.length() > 0 ? audioItem.uri : "";
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * The item id carries the track position set in onCreateTrackMenu, and the group id
     * picks the action. Each handled group returns true even when it did nothing, so the
     * superclass never sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        final int itemId = aItem.getItemId();
        // An item id of -1 skips every case and goes to the superclass.
        if (itemId != -1) {
            switch (aItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        // Each ringtone-type action needs the write-settings grant first, then the
                        // storage permission, and only then setTrackAs. Each step hands over to
                        // the next through the pending fields when it must wait for the user.
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        // Only remembers the item and shows the progress dialog. The fetch itself
                        // starts in onPrepareDialog.
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            gettingTrackInfoItem = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String listeningTo = formatListeningTo(item);
                                // When the item gives no text, the share falls back to the label
                                // built from fallbackTitleRes.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, fallbackTitleRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_PLAY:
                // Play and resume both restart playback at the chosen position through
                // playTrackAt.
                case CONTEXT_MENU_GROUP_RESUME:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        // Stop and pause only act when the chosen row is the current track of a
                        // playlist the service is playing; otherwise nothing is sent.
                        boolean sameTrackPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        if (sameTrackPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean sameTrackPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        if (sameTrackPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        // The cached progress is reset to 0 either way. For the track that is
                        // playing, the service also seeks to 0. Without a cache service and on
                        // another track, nothing changes and the list is not redrawn.
                        boolean sameTrackPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                        if (sameTrackPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            needsRefresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // When the cache service is not bound, the deletion is sent as a start
                            // intent on the application context with the track uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                // Ask the cache service to delete the cached file
                                final Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                // Only downloadable, non-live items are queued. The bound call passes false as its
                // last argument, matching the AUTOPLAY false of the intent fallback.
                case CONTEXT_MENU_GROUP_QUEUE_FOR_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    // Ask the cache service to download the track without playing
                                    final Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_GROUP_QUEUE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLive()) {
                                if (audioCacheService != null) {
                                    // Same path as the queue entry, but the bound call passes true
                                    // as its last argument where the intent fallback sets AUTOPLAY
                                    // true.
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    // Ask the cache service to download the track, playing when downloaded
                                    final Intent intent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    return true;
            }
            return super.onContextItemSelected(aItem);
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * The local current index moves even when nothing can play. The item comes from the adapter,
     * so the index must lie within the list it shows. Playback needs a service reference; before
     * the first connection only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Forces updateSeekBar to look the title view up again and fill it from the
                // service.
                trackTitleView = null;

                // This branch runs only when a service reference exists but serviceBound is false,
                // which is the state after onServiceDisconnected. The play intent then doubles as
                // the bind intent.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Created with the activity, so posted runnables run on its thread. The background callbacks
     * use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Clears the fetch state at once, then builds the sheet on the UI thread. Without metadata, or
     * with the shared empty instance, only the item title is used. Otherwise the stream title
     * follows after two line breaks, for example "Radio", blank line, "Song", and a block of
     * status, listener and bitrate lines is added. Artist, album and year are always blank on this
     * path.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        gettingTrackInfoItem = null;
        trackInfoTask = null;

        if (uiHandler != null) {
            final AudioItem fItem = item;
            final StreamMetadata fMetadata = metadata;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // Build track info string
                    if (fMetadata == null || fMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (fMetadata.getTitle().length() > 0) {
                            trackInfoTitle = fItem.title + lineSeparator + lineSeparator + fMetadata.getTitle();
                        } else {
                            trackInfoTitle = fItem.title;
                        }
                        trackInfoShoutcast =
                                (fMetadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                fMetadata.currentListeners, fMetadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                fMetadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                fMetadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                fMetadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(fItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. For this
     * reason the progress dialog is removed after every fetch, so the next request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the sheet with OK or back clears the flag, so a later save does
                        // not restore an open sheet.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with back stops a running task and drops the progress dialog.
                        // Without a running task nothing is cleared here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. Each section (artist, album, year, stream block, description)
     * hides its heading, separator and text together when empty. The saved scroll offset is
     * applied after layout through post, and only when a description is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumTitleHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumTitleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitleHeading != null) {
                        albumTitleHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumTitleText != null) {
                        albumTitleText.setText(trackInfoAlbum);
                        albumTitleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitleHeading != null) {
                        albumTitleHeading.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumTitleText != null) {
                        albumTitleText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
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
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the fetch that the progress dialog stands for. Live items use TrackResolver,
            // unless their uri equals lastBadHtml, in which case the sheet opens without stream
            // data. Other items are read from the app assets or by MetadataFetchTask. With no item
            // set, the dialog is removed and a short toast is shown.
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                if (item.type.isLive()) {
                    final Runnable onFinishedCallback = new Runnable() {
                        @Override
                        public void run() {
                            trackInfoTask = null;
                        }
                    };
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackResolver liveStreamInfoTask = new TrackResolver(new TrackResolver.TrackResolverCallback() {
                            @Override
                            public void onResolved(TrackData trackData) {
                                onFinishedCallback.run();

                                showTrackInfo(item, trackData);
                            }

                            // A page that could not be read is kept, and the progress gives way to
                            // the error toast.
                            @Override
                            public void onError(String html, int responseCode) {
                                onFinishedCallback.run();
                                gettingTrackInfoItem = null;
                                // For response codes -3 and -1 the returned page text is kept in
                                // lastBadHtml; for any code the progress dialog gives way to
                                // TrackInfoErrorTask on the UI thread.
                                if (responseCode == -3 || responseCode == -1) {
                                    lastBadHtml = html;
                                }
                                uiHandler.post(new TrackInfoErrorTask(Audio273131.this));
                            }
                        });
                        trackInfoTask = liveStreamInfoTask;
                        // The task is stored first so a cancel from the progress dialog or
                        // onDestroy can reach it.
                        liveStreamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    final Runnable onFinishedCallback = new Runnable() {
                        @Override
                        public void run() {
                            trackInfoTask = null;
                        }
                    };
                    // Local items are read from the app's assets, and other non-live items are
                    // fetched by uri. The sheet shows the file's tags, and only title and
                    // description for a file that could not be read.
                    final TrackInfoListener tagsListener = new TrackInfoListener() {
                        // A null trackInfo leaves artist, album and year blank, so the sheet still
                        // opens with title and description.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            onFinishedCallback.run();
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            trackInfoTitle = item.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // A screen recreated while its playlist loads again reads from the folder its id names.
                            final String folder = playlist != null ? playlist.folder : "Audio273131";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});

                        } catch (IOException e) {
                            // When the asset cannot be opened, the sheet still opens with the
                            // item's title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler != null) {
                                // The sheet shows the item's title and description.
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        }
                    } else {
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(tagsListener);
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio273131.this,
                                    "Could not get track info", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml. A null lastBadHtml therefore lets every
     * non-null uri through.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored modes, sync it with the
     * service and refresh the list. LOADED also saves it again, updates the seek bar and resumes
     * blinking for a paused player. NOT_LOADED falls back to expanding. EXPANDED, and ERROR with
     * ERROR_EXPANDING, hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so the comparison uses the previous list.
                // A service with no playlist counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist currentPlaylist = Audio273131_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    // Only a service that held no playlist, or the previous matching one, is
                    // switched to the new instance.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist currentPlaylist = Audio273131_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvivo.kompilasilaguregeska.Audio273131.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not in the enum. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player. owner must be set before
     * execute, since doInBackground reads it directly. With a service it marks missing downloads,
     * starts queued auto-downloads, stops rows that no longer play and tags the current item as
     * streaming, playing or paused. Without a service only the file check runs. The loops stop
     * early once cancelled.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object> {

        Audio273131 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUi = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheCleanupEnabled = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item, so isSameItem matches no row and every PLAYING or STREAMING row is set
                    // to STOPPED.
                    AudioItem currentItem = playingThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.isSameItem(audioItem, currentItem);

                            // Check if item is in cache
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    // With cleanup disabled, exists is always false, so every
                                    // downloaded item is marked as not downloaded.
                                    boolean exists = cacheCleanupEnabled && owner.audioCacheService != null && uri != null
                                            && uri.length() > 0 && new File(owner.audioCacheService.getPath(uri)).exists();
                                    if (!exists) {
                                        // Mark item as not downloaded
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // A queued item is downloaded only with auto-download on and only
                                // when it is downloadable and not live, without playing it
                                // afterwards.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Check if cacheable and not live stream
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        // Download the track without playing
                                        owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        // Mark item that is no longer playing as stopped
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateUi = true;
                                    }
                                }
                            }

                            // Mark the current item with the player's state
                            if (playingThisPlaylist && isCurrentItem) {
                                // A paused player sets PAUSED; a stopped one leaves the current
                                // row's state unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        // Mark current item as streaming
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    } else {
                                        // Mark current item as playing
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {

                    // Service not started, just check if files have been deleted
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Check if item is in cache
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem item = owner.audioCacheService.getItem(uri);
                                if (item.downloaded) {
                                    boolean exists = cacheCleanupEnabled && owner.audioCacheService != null && uri != null
                                            && uri.length() > 0 && new File(owner.audioCacheService.getPath(uri)).exists();
                                    if (!exists) {
                                        // Mark item as not downloaded
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updateUi;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. The list redraws only
            // when a record changed and the task was not cancelled.
            boolean updateUi = (Boolean) result;
            if (!isCancelled() && updateUi) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        // Refresh list
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
