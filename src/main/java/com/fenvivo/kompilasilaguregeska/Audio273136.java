/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it start intents while following its
 * state through broadcasts. The playlist is either built on the spot from resource arrays or, when
 * those arrays call for expansion, loaded, expanded and saved by Audio273136_PlaylistManager,
 * which hands lists over through a static slot and reports back on PlaylistManagerReceiver. The
 * activity's playlist object, the service reference and the cache service are shared by the menus,
 * the receivers and the background CacheSyncTask. onStart binds the service and registers the
 * receivers, and onStop undoes both. Track details flow from showDialog(3) through the background
 * lookup started in onPrepareDialog, then fillTrackInfo, then showDialog(2).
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
 * Acts as the click listener for the control buttons, and as the track click and long-press menu
 * listener that AudioListAdapter calls back for each row.
 */
public class Audio273136 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    /**
     * The parent class names come from a string array resource, so changing the navigation parent
     * means editing that array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);        //parent class
    }

    /**
     * One static checker is shared by every instance; isParentReachable asks it with the key
     * "material" each time it runs.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    private static boolean firstLaunch = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds the last titlebar color passed to onToolbarSwatchReady; a value of -1 there leaves
     * this field and the controls' background unchanged.
     */
    private int toolbarColor;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio273136_activity_title) ; }

    @Override
    protected String getActivityTypeForAnalytics() {return "Audio";}

    /**
     * Builds "audio_event" by lowercasing "Audio" and appending "_event"; it is evaluated
     * alongside getActivityTitleForAnalytics after play, refresh and download actions.
     */
    private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * -1 marks the label as not yet chosen; onCreate fills it from LabelFormatter.getDefaultLabel,
     * and both share paths fall back to this label when no track text can be built.
     */
    int fallbackTitleRes = -1;
    /**
     * Last text handed to setTrackTitle. It is saved across recreation, and the service receiver
     * compares it with the no_track string to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled by onPrepareDialog each time that
     * dialog is shown; onSaveInstanceState also reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is captured only while the dialog is showing,
     * reset to 0 whenever fresh info is shown, and reapplied after layout when the description row
     * is filled.
     */
    int trackInfoScrollY;
    /**
     * These strings feed the info dialog rows; fillTrackInfo sets them, and a null or empty value
     * hides the matching heading, divider and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null means progress dialog 3 has work to run. It
     * is parcelled across recreation so onPrepareDialog can start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can cancel it; each
     * completion or error path sets it back to null.
     */
    AsyncInfoTask trackInfoTask;
    /**
     * Written from the TrackResolver error callback, hence volatile. isNewBadHtml compares an
     * item's uri with this value and skips the live lookup on a match, showing empty metadata
     * instead.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is up; the dialog's OK button and its cancel clear it. When it is
     * restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the playlist goes through the playlist manager service; only then does onStop save
     * it, onRestart reload or re-expand it, and the options menu keep its refresh action.
     */
    private boolean playlistExpandable;

    /**
     * When set, refreshList and onServiceConnected each start track 0 once and then clear it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Wires the controls first, then builds or requests the playlist; refreshList needs
     * recyclerView and layoutManager in place before the built-in list can be shown, so this order
     * has to stay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273136_activity_title);

        // The audio controls are inflated from a stub.
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped in through the stub; if inflation yields nothing, the
        // stub is hidden so it takes no space.
        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControls = audioControlsStub.inflate();
            if (audioControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons are looked up only to route their clicks to onClick,
        // which dispatches by view id.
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

        // The recycler view is used without a null check here, in playTrack and in the receivers,
        // so the layout must provide it. Fixed size lets it skip relayout when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // Becomes true when a track info lookup was in flight or the info dialog was open before
        // recreation; it selects a max age of 0 when the playlist is reloaded below.
        boolean restoreShowingTrackInfo;
        // Restore all dynamic content.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoTask will be created in onPrepareDialog().
            restoreShowingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text through setTrackTitle puts it back into the title view
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags let the refresh action, and a refresh animation requested before
            // the menu existed, survive recreation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else {
            restoreShowingTrackInfo = false;
        }

        autoPlayPending = false;

        // While the manager service is still loading or expanding, no new request is started; its
        // result arrives later on PlaylistManagerReceiver, which is registered in onStart.
        if (!Audio273136_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio273136_track_types,
                    R.array.Audio273136_track_files);
            if (playlistExpandable)
            {
                // The refresh action is shown for expandable lists. The max age passed to
                // loadPlaylist is 0 when track info is shown or being restored, otherwise 24 *
                // 3600 * 1000 = 86,400,000 ms, one day.
                needRefreshAction = true;
                // Load playlist from file.
                // Expire daily unless we need this track's info.
                loadPlaylist(showingTrackInfo ||
                        restoreShowingTrackInfo ? 0 : 24 * 3600 * 1000);
            }
            else {

                // Built-in playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is set in expandPlaylist, so a built-in list and an expanded one
                // carry one id when matched against the service's list.
                builder.playlistId = "Audio273136/playlist_756486_495624_273136";
                builder = builder.addTracks(this,
                        R.array.Audio273136_track_files,
                        R.array.Audio273136_track_titles,
                        R.array.Audio273136_track_descriptions,
                        R.array.Audio273136_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat modes are read from shared preferences, so choices made on an
                // earlier visit are applied to the freshly built list.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // refreshList creates the adapter for this list and scrolls back to the saved row.
                refreshList();
            }
        }
        else {
            // On recreation the expandable flag restored from the bundle is kept; only a fresh
            // start recomputes it from the resource arrays.
            if (savedInstanceState == null) {
                // Does this playlist need to be expanded?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio273136_track_types,
                        R.array.Audio273136_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Do we need to start the refresh animation?
            if (Audio273136_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure ads container
        AdHelper.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // displayRotation keeps -1 when no default display is returned.
            displayRotation = display.getRotation();
        }

        // -1 tells applyColorTheme to take the accent from the toolbar theme; onToolbarSwatchReady
        // may later replace it with a sampled color.
        applyColorTheme(-1);
    }

    /**
     * Called with the sampled toolbar colors. A titlebar color of -1 means none was found, and a
     * bodyTextColor of -1 again falls back to the theme inside applyColorTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titlebarColor, int bodyTextColor) {
        if (titlebarColor != -1) {
            toolbarColor = titlebarColor;
            // The audio controls are not themed, so their background is set by hand.
            LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(bodyTextColor);
    }

    /**
     * Only calls through; all saved fields are read back in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only when a service is bound and its list matches this activity's. Seeking, prev and
     * next, and the service broadcasts are all gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Asks the manager service to read the saved playlist file. Success comes back as
     * PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        // Load playlist.
        Intent importIntent =
                new Intent("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.LOAD", null,
                        this, Audio273136_PlaylistManager.class);
        importIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273136_playlist.json");
        importIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisec);
        startService(importIntent);
    }

    /**
     * Before the EXPAND request starts, an empty list carrying this screen's id, modes and owner
     * is handed to the manager through its static setLoadedPlaylist. The intent names the resource
     * arrays to expand from and asks for a save afterwards. PLAYLIST_EXPANDED then picks up the
     * result with getLoadedPlaylist.
     */
    private void expandPlaylist() {
        // Expand playlist.
        Intent expandIntent =
                new Intent("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio273136_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio273136/playlist_756486_495624_273136";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio273136_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273136_track_files);
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273136_track_titles);
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273136_track_descriptions);
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273136_track_types);
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273136_playlist.json");
        expandIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner replaces the refresh icon until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status stops it.
        startRefreshAnimation();
    }

    /**
     * The list to write is handed over through the same static slot before the SAVE request
     * starts; the PLAYLIST_SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        // Save playlist.
        Intent exportIntent =
                new Intent("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.action.SAVE", null,
                        this, Audio273136_PlaylistManager.class);
        exportIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273136_playlist.json");
        Audio273136_PlaylistManager.setLoadedPlaylist(playlist);
        startService(exportIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist object,
     * so the rows show whatever playlist the activity holds at the time of the call.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, (AudioListAdapter.TrackClickListener)this,
                        (AudioListAdapter.TrackMenuListener)this, playlist, R.layout.audio_list_row_audio273136));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row index written by saveListPosition is restored, or 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If we have new info and autoplay is pending, play now.
            if (autoPlayPending && playlist != null && audioService != null) {
                // A pending autoplay starts track 0 only if the service is stopped, or paused on a
                // different list; a service that is playing, or paused on this list, is left
                // alone. The flag is cleared once checked, whichever way the test goes.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Repeat mode comes from the shared "AudioActivity" preferences under REPEAT_MODE, defaulting
     * to OFF. Enum.valueOf either returns a constant or throws on an unknown name, so the fallback
     * to the playlist, the service or OFF is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences repeatModePref =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (repeatModePref != null) {
            String savedMode = repeatModePref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default;
     * setShuffleMode writes the value read here.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences shuffleModePref =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (shuffleModePref != null) {
            String savedMode = shuffleModePref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when there is none (for example an empty list). It
     * also stores the playlist's playback state name and current index in this activity's private
     * preferences; commit writes synchronously before the caller continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Marks a configuration change; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        Object savedState = super.onRetainCustomNonConfigurationInstance();
        return savedState;
    }

    /**
     * Each key here is read back in onCreate. The info dialog's scroll is measured from the live
     * view only while the dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // trackInfoItem is non-null only between the start of a lookup and its result, so its
        // presence tells onCreate that the progress dialog must resume.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Rebinds the player and registers the three receivers each time the screen comes to the
     * front, then refreshes the controls. On a first start audioService is still null here, so the
     * seek bar stays disabled until onServiceConnected calls updatePlaybackUi again.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Preferred player.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to player, if it exists and the connection is missing.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding, so a second onStart before the connection
            // arrives does not bind twice; onStop unbinds whenever it is set, even if the
            // connection never arrived.
            bindRequested = true;
            Intent playerIntent =
                    new Intent("com.fenvivo.kompilasilaguregeska.audio.action.START", null, this,
                            AudioService.class);
            playerIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null only while unregistered; onStop unregisters and nulls all
        // three, so each onStart registers fresh ones. Service broadcasts are then ignored by the
        // receiver until the service plays this list.
        if (audioServiceReceiver == null) {
            // Register the broadcast listener for state and seek position.
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            // Register the broadcast listener for ringtone results.
            IntentFilter filter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager results are handled only while this receiver is registered, between
        // onStart and onStop.
        if (playlistReceiver == null) {
            // Register the broadcast listener for playlist manager results.
            IntentFilter filter = new IntentFilter(
                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player controls to current data.
        updatePlaybackUi();

    }

    /**
     * Runs only when coming back from onStop. For expandable lists it reads the manager's last
     * status: EXPANDED starts a fresh expansion, and SAVED reloads the file with a one-day max
     * age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            // Does the playlist need to be expanded?
            PlaylistStatus playlistStatus = Audio273136_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load playlist from file.
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position is saved here so refreshList can scroll back after a reload or a
        // return to this screen.
        super.onPause();

        // Save list position
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written out when the screen leaves the foreground; this is skipped while
        // the manager is already saving or expanding.
        if (playlistExpandable && !Audio273136_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // for resync task
        if (cacheSyncTask != null) {
            // Cancelling with interruption lets doInBackground leave its loop, which checks
            // isCancelled on each track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // for player service, also before it connected or after it went away
        if (bindRequested) {
            // Clearing both flags lets the next onStart bind again. audioService keeps its last
            // reference until onDestroy or a new connection replaces it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With titleView null, the next updatePlaybackUi refreshes the title from the service and
        // setTrackTitle looks the view up again; updatePlaybackUi also finds seekBar again.
        titleView = null;
        seekBar = null;

        // This also clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so the superclass hook does not run when the user leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission opening the system
        // write-settings screen. The grant is checked with canWriteSettings rather than
        // resultCode, and on success the stored ringtone request continues to the storage check.
        if (requestCode == 50) {
            // Has permission to write system settings been granted?
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    applyWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the control buttons by view id. Branches that send intents to the service do
     * nothing while audioService is null, which is the case before the first connection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's list to the service and asks it to start at the
                    // list's current index, or at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent startIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this,
                                    audioService.getClass());
                    int requestTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", requestTrackIndex);
                    startIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this list, prev and next go through the service's
                // rewind and skip actions; otherwise only the activity's own index moves, and the
                // rows are redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getRewindAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getSkipAction(), null,
                                    this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a tap while on
                // ONE_TRACK gives ALL_TRACKS.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch(currentMode) {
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
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar set, share is pinned to the bar with its own icon; otherwise the
        // entry is removed.
        if (shareInActionBar) {
            // Show share icon in action bar.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            // Hide
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Storing it lets
        // startRefreshAnimation swap its view, and a request recorded earlier in
        // startProgressWhenReady is started now.
        if (needRefreshAction) {
            // Remember refresh menu item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh); // do not show refresh action item
        }

        // The three-argument superclass overload receives the inflater along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored mode each time the menu opens, so it
        // reflects changes made with the on-screen buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                MenuItem visibleShuffleItem =
                        shuffleSubmenu.findItem(
                                currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (visibleShuffleItem != null) {
                    visibleShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuId;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch(currentRepeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem visibleRepeatItem =
                        repeatSubmenu.findItem(menuId);
                if (visibleRepeatItem != null) {
                    visibleRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case that leaves this false passes the item on to the superclass in the return
        // statement.
        boolean selectionHandled = true;
        switch (item.getItemId()) {
            // Repeat entries take effect only with a playlist; without one they are reported as
            // unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                selectionHandled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                selectionHandled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                selectionHandled = false;
                break;

            case R.id.shuffle_mode_off:
                // Shuffle entries change and persist the mode but still report unhandled, so the
                // superclass also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;

            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The row position is saved before the refresh, so refreshList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                // Share text comes from the service's current track when it has one: the
                // listening_to form of its title, unless the title is empty or equals no_track,
                // followed by a space and the uri for streams. Without a service track, the list's
                // current item goes through getNowPlayingText, and an empty result uses the
                // fallback label.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = getNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, fallbackTitleRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;

            default:
                selectionHandled = false;
                break;
        }
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectionHandled = true;
        // Context items carry the track index as the item id and the action as the group id, as
        // set up in onCreateTrackMenu.
        int trackIndex = item.getItemId();
        // An id of NO_POSITION (-1) means the item is not a track action, so it goes to the
        // superclass.
        if (trackIndex != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // The group number doubles as the pending sound type and as the permission request
                // code, which onRequestPermissionsResult maps back: 1 ringtone, 2 notification, 3
                // alarm.
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // set as notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // set as alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    // Share text for a chosen row uses getNowPlayingText on that item and falls
                    // back to the default label; a null item or list shows an error toast instead.
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String nowPlayingText = getNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, fallbackTitleRes));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // track info
                    // Remembering the item and showing the progress dialog is all that happens
                    // here; onPrepareDialog starts the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            trackInfoItem = audioItem;
                            // The progress dialog starts the info lookup in onPrepareDialog().
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    // Downloads only items that are downloadable and not live. With the cache
                    // service bound the call goes straight to it; otherwise an intent starts
                    // AudioCacheService, with the autoplay extra true here and false in the plain
                    // download case.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                // Download the file, and when done, start playing it.
                                Intent downloadIntent =
                                        new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                // Kick off a download of the file.
                                Intent downloadIntent =
                                        new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Cancel this track's download.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                case 15:
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(trackIndex);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service holds this list and the index is
                    // valid; autoplay is switched off before the intent is sent.
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isValidIndex(trackIndex);
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isValidIndex(trackIndex);
                        if (isPlaying) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: // reset progress
                    // Rewinds the service when it plays this list, and resets the cached progress
                    // for the row's uri when the cache service is bound; the rows are redrawn only
                    // if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isValidIndex(trackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete cached file
                    // Deletion goes to the bound cache service or, without it, through a DELETE
                    // intent to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent =
                                        new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
            }
        }
        else {
            selectionHandled = super.onContextItemSelected(item);
        }
        return selectionHandled;
    }

    /**
     * Dialog 2 fills the info view from the trackInfo fields; dialog 3 starts the background
     * lookup for trackInfoItem. Because onPrepareDialog runs each time a managed dialog is shown,
     * including after recreation, a restored trackInfoItem restarts its lookup here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo &&
                    trackInfoView != null) {
                TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(
                                getString(R.string.track_has_no_title));
                    }
                }
                // Each optional row has a heading, a divider and a text view; all three become
                // visible with a non-empty value and are removed from layout otherwise. The same
                // pattern follows for album, year, stream info and description.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until the text has been laid out, since
                        // ScrollView clamps scrollTo to its content and would cut the saved offset
                        // against an empty view.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Process the item that needs it.
            final AudioItem item = trackInfoItem;
            // A null item means there is nothing to look up, which leads to the posted dismissal
            // at the end.
            if (item != null) {

                if (item.type.isLive()) {

                    // Live items whose uri is not the one recorded in lastBadHtml are resolved in
                    // the background; otherwise the info is shown with empty metadata.
                    if (isNewBadHtml(item.uri)) {
                        // Look up the stream info in the background.
                        trackInfoItem = item;
                        TrackResolver.TrackResolverCallback listener = new TrackResolver.TrackResolverCallback() {
                            @Override
                            public void onResolved(TrackData metadata) {
                                showTrackInfo(item, metadata);
                            }

                            // The page that could not be read is kept, and the progress gives way to the error toast.
                            @Override
                            public void onError(String html, int code) {
                                // Error codes -3 and -1 store the returned html in lastBadHtml;
                                // every error clears the task and item, then posts
                                // TrackInfoErrorTask through the handler.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                                trackInfoTask = null;
                                trackInfoItem = null;
                                handler.post(new TrackInfoErrorTask(Audio273136.this));
                            }
                        };
                        TrackResolver liveTask = new TrackResolver(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    }
                    else {
                        // Simulate metadata not found.
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                } else {

                    // Get the meta data from the file on a background thread.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Clears the lookup state and swaps the progress dialog for the info
                            // dialog. fillTrackInfo runs first because it empties artist, album
                            // and year; the tags are written afterwards so they are not
                            // overwritten.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            fillTrackInfo(item, StreamMetadata.empty());
                            // The file's tags fill artist, album and year; a file that could not be read has none.
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Assets are opened as a file descriptor on this thread; any other uri goes to
                    // MetadataFetchTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFileName = item.uri;
                            // The asset path is folder + "/" + url, or url alone when the folder
                            // is null or empty. For example, folder "music" and url "a.mp3" give
                            // "music/a.mp3".
                            // A screen recreated while its playlist loads again reads from the folder its id names.
                            String playlistFolder = playlist != null ? playlist.folder : "Audio273136";
                            String assetFilePath = playlistFolder != null &&
                                    !"".equals(playlistFolder) ? playlistFolder + "/" + assetFileName : assetFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // The dismissal is posted so it runs after this prepare call returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Dialog 2 is the info view and dialog 3 the indeterminate spinner; these ids must match the
     * showDialog, removeDialog and onPrepareDialog calls elsewhere in the class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                    // The inflated view is kept in trackInfoView because onPrepareDialog and
                    // onSaveInstanceState look up its children.
                    trackInfoView = LayoutInflater.from(this).
                            inflate(R.layout.audio_track_info, null);
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this);
                    dialog = builder
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
                }
                break;
            case 3: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the spinner stops the lookup and drops the item; removeDialog
                    // makes the next showDialog(3) build a fresh dialog.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Can be called from a background callback. The lookup state is cleared at once, while dialog
     * changes are posted to the handler, which was created on the main thread with the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the spinner with the info dialog, with the scroll reset so new
                    // content starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // Show it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * The empty marker is compared by reference. For example, title "Song" with description "Live"
     * gives "Song", two line separators, then "Live". A status of 0 reads as offline.
     * Artist, album and year are always emptied, so their rows stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Show metadata info.
            String newLine = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate, joined by the line separator.
            trackInfoShoutcast = (metadata.status != 0 ?
                    getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    newLine + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                    newLine + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) +
                    newLine + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) +
                    newLine + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            // Use the title in the item.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int i) {
        // No items are added for an out-of-range row or without a playlist. Each item uses the row
        // index as its id and the action code as its group, which onContextItemSelected reads
        // back.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i,
                        0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, the same check
            // setTrackAsSound makes.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, i,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, i,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, i,
                        0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, i,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Cancels any info lookup still running, stops the blink timer and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The blinking time stops with the screen.
        blinker.stop();

        audioService = null;
    }

    /**
     * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A title with no
     * details gives "Song", and remote items get a space plus the URL. Without a title, the URL is
     * used alone. A non-empty result goes through the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null && audioItem.title != null &&
                audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean artistPresent = artist != null
                    && artist.length() > 0;
            boolean albumPresent = album != null
                    && album.length() > 0;
            boolean yearPresent = year != null
                    && year.length() > 0;
            // More examples: album "B" and year "2001" without an artist give "Song (B, 2001)",
            // and a year alone gives "Song (2001)".
            if (artistPresent || albumPresent || yearPresent) {
                nowPlayingText += (audioItem.title + " (");
                if (artistPresent) {
                    nowPlayingText += artist;
                    if (albumPresent) {
                        nowPlayingText += ", " + album;
                    }
                    if (yearPresent) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (albumPresent) {
                    nowPlayingText += album;
                    if (yearPresent) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (yearPresent) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }
            else {
                nowPlayingText += audioItem.title;
            }
            if (audioItem.isStream()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += audioItem.uri;
            }
        }
        else if (audioItem != null && audioItem.uri != null &&
                audioItem.uri.length() > 0) {
            nowPlayingText = audioItem.uri;
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }


    /**
     * Stores the request before asking, so the answer arriving in onActivityResult can resume it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Any button other than positive clears the pending request, as does a
                        // dismissal in the cancel listener.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear pending data and stop here.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's package, and
                                // request code 50 returns here through onActivityResult.
                                intent.setData(Uri.parse("package:com.fenvivo.kompilasilaguregeska"));
                                startActivityForResult(intent, 50);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending data as request was canceled.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the check reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return hasPermission;
    }

    /**
     * Both buttons share retryListener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener retryListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, retryListener).
                setNegativeButton(android.R.string.cancel, retryListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Returns false for a null uri, so such a live item is shown with empty metadata.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the service gives for that url.
     */
    private boolean isCached(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once settings access is granted.
     * Without storage access it asks first, using the type as the request code so
     * onRequestPermissionsResult can finish the job; with access it sets the sound at once and
     * clears the pending request.
     */
    private void applyWithStoragePermission(final int type, final int requestTrackIndex) {

        // Remember which ringtone operation is pending.
        pendingRingtoneType = type;
        pendingTrackIndex = requestTrackIndex;

        // Has storage permission been granted?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown when the system suggests one; its positive button makes
            // the same request using the stored type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear pending data and stop here.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Audio273136.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending data as request was canceled.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request the permission without a dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setTrackAsSound(requestTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(requestTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(requestTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear pending data as we're done.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from applyWithStoragePermission and name the sound type; other codes
        // go to the superclass. An empty result array, as on cancel, sets nothing.
        switch (requestCode) {
            default: {
                // Let superclass handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        }

        // Clear pending data as request is complete.
        pendingRingtoneType = -1;
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the button, and
     * persists the choice under PLAYLIST_MODE for getShuffleMode. Menu selections pass a null
     * message, so only button taps show a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistFromService = (audioService != null ? audioService.getPlaylist() : null);
        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            // The service's list is reshuffled unless hasSameTracks reports it holds the
            // activity's tracks; with no activity list it is reshuffled whenever the mode is
            // SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playlistFromService.hasSameTracks(playlist) : true)) {
                playlistFromService.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Store the modified state so that it persists.
        SharedPreferences shufflePref =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (shufflePref != null) {
            SharedPreferences.Editor editor = shufflePref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the current icon with the accent color; SEQUENTIAL and any other mode
     * reset the icon and tint it with the muted color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Follows the same flow as setShuffleMode, saving under REPEAT_MODE; no list reordering is
     * involved.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store the modified state so that it persists.
        SharedPreferences repeatPref =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (repeatPref != null) {
            SharedPreferences.Editor editor = repeatPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon
            // and differ by tint, accent versus muted.
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are read from preferences, so the indicators follow the persisted choice.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so rapid mode taps update its text instead of queuing separate toasts.
     */
    private void showToast(String message) {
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
     * A color of -1 takes the accent from the toolbar theme's title color; any other value is used
     * as given. The muted color is the theme's subtitle color, or the accent itself when no
     * toolbar theme attribute resolves (resource id 0).
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        mutedColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mutedColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start muted here; updateModeIndicators retints them for the active
        // modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * These switches return constants; isAutoPlayEnabled returning false means the service's
     * autoplay is set off when the connection hands over a list.
     */
    private static boolean isUiUpdateEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

// -----------------------------------------------------------------------------
// Playback Services
// -----------------------------------------------------------------------------

    private AudioService audioService;
    /**
     * The receiver fields are non-null exactly while registered, between onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheConnection. While it is null, download and delete fall back to intents for
     * AudioCacheService, and cancel and progress reset skip the cache.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop. doInBackground reads its activity field without checks, so
     * that field must be set before execute.
     */
    private Audio273136.CacheSyncTask cacheSyncTask;
    private boolean configChanging;

    /**
     * The list shown in the adapter. It may be replaced by the service's matching instance on
     * connection or by the manager's loaded list, so code should not hold on to an old reference.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Cached views; seekBar and titleView are nulled in onStop and found again on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Non-null only while the menu contains the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * ARGB white with alpha 0xDF, used until applyColorTheme sets the theme colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int mutedColor = 0xDFFFFFFF;

    private int displayRotation = -1;

    /**
     * serviceBound is true between connection and disconnection; bindRequested is true from
     * bindService until onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * -1 means no ringtone request is waiting for a permission answer.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The first four switches are checked both when building the long-press menu and when an entry
     * is picked; the last one places share in the action bar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // The binder is a ServiceBinder whose serviceRef gives the running AudioService, so
            // calls below go straight to that object.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isProgressLoggingEnabled();
            // A service that is already paused starts the blinking clock right away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // If the service holds a non-empty list that matches ours, the activity adopts
                // that instance, so both sides share one object and its current index. If the
                // service has an empty or missing list, it gets ours. A different non-empty list
                // in the service is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        // The rows are rebound to the service's instance so they show its
                        // position.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // A pending autoplay starts track 0 once the service is known.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are retinted after the service's list may have been adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and bindRequested
            // still leads onStop to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Each connection switches the cache service to this screen's own cache file name.
            cacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio273136_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the main thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current-time text and flips blinkVisible, so repeated
            // ticks from BlinkTimer make the clock blink.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Blinking starts only once setCurrentTimeText has looked up the time view; the view is shown
     * immediately so the cycle starts from visible.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
        // The last tick may have hidden the time, and it stays shown while not blinking.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * the player. doInBackground returns true when any record changed, and onPostExecute then
     * redraws the list. It reads the activity's fields from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio273136 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramObjects) {
            boolean dataDirty;
            if (activity.playlist != null &&
                    activity.cacheService != null) {

                // Check preferences for auto-download and auto-delete.
                boolean autoDelete = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistOnAir =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off air, rows are compared with AudioItem.empty() instead of the service's
                    // current item.
                    AudioItem currentItem = isPlaylistOnAir ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    dataDirty = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = AudioItem.isSameItem(audioItem, currentItem);

                            // calculate state change
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(url);
                                // A downloaded record is marked not downloaded unless cleanup is
                                // enabled and its file still exists.
                                if (cacheItem.downloaded && !(autoDelete && activity.isCached(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    dataDirty = true;
                                }
                                CacheItem.CacheState cacheState =
                                        cacheItem.state;
                                // Queued entries start downloading when auto-download is on, for
                                // downloadable non-live items; entries still marked playing or
                                // streaming that are not the on-air current item are set to
                                // STOPPED.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistOnAir || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataDirty = true;
                                }
                            }
                            // The on-air current item's record follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isPlaylistOnAir && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        dataDirty = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        dataDirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataDirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // inactive: playlist loaded, audio off
                    int numTracks = activity.playlist.size();
                    // Without a player, only the downloaded flags are checked, by the same rule as
                    // above.
                    dataDirty = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // calculate state change
                            if (activity.cacheService.hasItem(url) &&
                                    activity.cacheService.getItem(url).downloaded &&
                                    !(autoDelete && activity.isCached(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                dataDirty = true;
                            }
                        }
                    }
                }
            }
            else {
                dataDirty = false;
            }
            return dataDirty;
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean resultObj = (Boolean) paramObject;
            // The Boolean result is unboxed; a cancelled task or a null list view skips the
            // redraw.
            if (!isCancelled() && resultObj && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and clock once a second while the service plays. Rescheduling goes
     * through seekBar.postDelayed, so the chain ends when playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition =
                            audioService.getPosition();
                    // A position of -1 is passed to the seek bar as is, and the clock shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isProgressLoggingEnabled();
                }
            }
        }
    };

    /**
     * Returns true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE, as on devices without a phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Re-reads the seek bar, then, only if the service plays this list, enables it and sets its
     * range, progress, clock texts and title from the service. It also starts the once-a-second
     * progressUpdater while playing and installs the seek listener; otherwise the bar is disabled.
     */
    void updatePlaybackUi() {
        // Get the seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Service should be running and have the right playlist to do this.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Set seek bar maximum.
                if (audioService.hasTrack()) {
                    // The range is the track duration from the service, so progress values are
                    // service positions directly.
                    seekBar.setMax(audioService.getDuration());

                    // Set playing track title if not yet set.
                    if (titleView == null) {
                        // titleView is null at first and after onStop or playTrack, which is what
                        // makes this branch refresh the title.
                        String trackTitle = audioService.getTitle();
                        setTrackTitle(trackTitle);
                    }

                    // May already have gotten new track.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00.
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Configure seek bar to seek to new position when user moves it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Dragging seeks the service only while it plays this list, but the clock
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show/hide the play and pause buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable seek bar because no track is loaded yet.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Zeroes the seek bar and clock, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing and holds this list; in every
        // other case the play button shows.
        boolean isPlayingCurrentList = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentList) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts a progress view into the refresh action; when the menu item does not exist yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        }
        else {
            // Request for later.
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the view up once and keeps it; the blink timer and startBlinking use the same field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the activity list's index first, so the row moves even when no item or service is
     * available. With both, the list is handed to the service and a play intent with the index is
     * sent. An unbound service is bound with that same intent, so onServiceConnected refreshes the
     * UI; otherwise the UI is refreshed right away.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
            startIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Clearing titleView makes updatePlaybackUi fetch the new title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no list, it simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isLoggingEnabled();
                // Callers assign the new list to `playlist` before calling, so this compares the
                // service's list with the new object. When the service already holds it, index
                // carrying is skipped and only the playback state is copied.
                if (!serviceList.equals(playlist)) {
                    // If the service's list does not match the new list, the method returns early
                    // and the service keeps its own list.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // When the service's list index does not point at the item the service is
                    // playing, that item is searched for in the new list, by item first and then
                    // by uri. For example, an item at index 2 of the old list found at index 4 of
                    // the new one makes 4 current; -1 is rejected by isValidIndex and the new list
                    // keeps its own index.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to find current track in new list via full item.
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Try to find in new list via URL.
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Listens for SetRingtoneService's success and error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Needs mounted external storage and a playlist. Live streams are refused with a message
     * naming the sound type, and ringtones are refused on devices without a phone radio; otherwise
     * SetRingtoneService receives the item, the list's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int soundIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem =
                        playlist.isValidIndex(soundIndex) ? playlist.getItem(soundIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(Audio273136.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio273136.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Kick off a request to set the ringtone.
                        Intent setRingtoneIntent =
                                new Intent(Audio273136.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio273136.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio273136.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio273136.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other; each caller
     * in this class passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Drops every broadcast unless the service plays this list, which also covers a null service.
     * State changes update the buttons, clock, blinking and title and then redraw the rows;
     * position, now-playing text and error broadcasts update the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }
            if ("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action)) {
                String playStateName =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                // The state extra holds an enum name parsed with valueOf, which throws on an
                // unknown name.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(playStateName);
                switch (playbackState) {
                    default:
                        break;

                    // Preparing shows the pause button early and zeroes the bar and clock for the
                    // new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Reset slider and clock.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        isUiUpdateEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped blanks the title unless it already shows no_track.
                    case Stopped:
                        // Reset slider and clock.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition =
                            intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    isProgressLoggingEnabled();
                }
            }
            else if ("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String trackTitle =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a text arriving while the service is
                // stopped blanks the title unless no_track is already shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    /**
     * The text is kept in statusText so it survives recreation and can be compared by the service
     * receiver.
     */
    private void setTrackTitle(String textTitle) {
        statusText = textTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(textTitle);
        }
    }

    /**
     * Applies the manager service's results. A loaded or expanded list replaces the activity's
     * list, takes the stored shuffle and repeat modes, is synced into the service, and is shown in
     * the rows and indicators; a failed load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or its
                // list matches the old one. Such a service is then handed the new list.
                boolean serviceHadPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode hangOnRepeatMode = getRepeatMode();
                Playlist.ShuffleMode hangOnShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio273136_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = hangOnRepeatMode;
                    playlist.shuffleMode = hangOnShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    if (serviceHadPlaylist) {
                        // If service has current playlist, update it.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isUiUpdateEnabled();
                    // After a load, the seek bar and blinking are refreshed here; the expand path
                    // leaves this to later updates.
                    updatePlaybackUi();
                    isProgressLoggingEnabled();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load starts expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHadPlaylist = audioService != null &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode hangOnRepeatMode = getRepeatMode();
                Playlist.ShuffleMode hangOnShuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio273136_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = hangOnRepeatMode;
                    playlist.shuffleMode = hangOnShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (serviceHadPlaylist) {
                        // If service has current playlist, update it.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The spinner stops whether or not a list was handed over.
                stopRefreshAnimation();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273136.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorStatus =
                        intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING acts, stopping the
                    // refresh spinner.
                    PlaylistStatus errorCode =
                            PlaylistStatus.valueOf(errorStatus);
                    switch (errorCode) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
