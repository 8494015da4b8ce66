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
import android.text.format.DateUtils;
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
 * Implements the control bar's click listener and the adapter's track-click and track-menu
 * callbacks, so taps and long-presses on list rows come back into this activity, which owns both
 * the playlist and the service connection.
 */
public class Audio273130 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean cacheLoad = true;

    /** Parent activity resolver */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /** Text shown in the track title view */
    private String statusText;

    /**
     * Id of the managed dialog that shows the collected track details. onCreateDialog inflates it
     * once and onPrepareDialog refills its fields from the trackInfo* strings each time it is
     * shown.
     */
    static final private int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog. onPrepareDialog starts the actual lookup for this
     * id, so every showDialog call with it starts a fetch for pendingTrackInfoItem.
     */
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /** Request code for the write settings screen */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** Actions that need the storage permission; also used as permission request codes */
    private static final int ACTION_SET_RINGTONE = 1;
    /**
     * The values 1 to 3 are passed to requestPermissions as request codes and matched again in
     * onRequestPermissionsResult. A new action therefore needs a case there, or its result goes to
     * the superclass and nothing is set.
     */
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;

    /** Context menu groups */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action an entry means, while the item id of each
     * entry carries the track index it was created for.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * onCreateTrackMenu adds entries only for the track info, ringtone, notification, alarm and
     * share groups. The download, cache and playback groups are still handled when an entry with
     * that group id is selected.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_ENQUEUE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY_FILE = 14;
    private static final int CONTEXT_GROUP_PLAY_EXTERNAL_PLAYER = 15;
    private static final int CONTEXT_GROUP_POSTPONE_FILE = 16;
    private static final int CONTEXT_GROUP_STOP_FILE = 17;
    private static final int CONTEXT_GROUP_SEEK_TO_START = 18;
    private static final int CONTEXT_GROUP_REMOVE_FROM_LIBRARY = 19;

    /** Is there an asynchronous task loading track info? */
    AsyncInfoTask trackInfoTask;
    /** Pending request for track info */
    AudioItem pendingTrackInfoItem;
    /** Last bad HTML returned, so we don't try again unnecessarily */
    volatile String lastBadHtml;
    /** Is the track info dialog showing? */
    boolean showingTrackInfo;
    /** Resources for track info dialog */
    private View trackInfoView;
    /**
     * The track info strings are written by the lookup callbacks, read by onPrepareDialog and
     * saved in onSaveInstanceState, so the details dialog can be refilled after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured on save while the dialog
     * shows, restored by a posted scrollTo after layout, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;

    /** Cache key of the playlist */
    private static final String playlistCacheKey = "Audio273130/playlist_756486_495624_273130";

    /** The playlist we're managing */
    private Playlist playlist;
    /** Can the playlist be expanded? */
    private boolean playlistExpandable;
    /** Start the refresh animation once the refresh action is available */
    private boolean startProgressWhenReady;
    /** Is there a refresh action to display? */
    private boolean needRefreshAction;
    /** The refresh action icon */
    private MenuItem refreshMenuItem;
    /** Play the first track once the list and the service are ready */
    private boolean autoPlayPending;
    /** Is the configuration being retained? */
    private boolean retainingConfig;

    /** Playlist loader */
    private PlaylistLoader pendingLoader;

    /** The view that shows which track is playing */
    private TextView trackTitleView;
    /** Seek bar */
    private SeekBar seekBar;
    /** Current time display */
    private TextView timeCurrentView;
    /** Total time display */
    private TextView timeTotalView;
    /** Play button */
    private ImageButton playButton;
    /** Pause button */
    private ImageButton pauseButton;

    /** The label shared when no track is playing. */
    int fallbackTitleRes = -1;

    /** Track action we are going to perform after acquiring permissions */
    private int pendingPermissionAction = -1;
    /** Track index we're going to perform an action after acquiring permissions */
    private int pendingPermissionTrack = -1;

    /** Player type to use */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reused toast */
    private Toast toast = null;

    /** Toolbar color */
    private int toolbarColor;

    /** Active color */
    private int activeColor = 0xdfffffff;
    /** Inactive color */
    private int inactiveColor = 0xdfffffff;

    /** Is the audio service currently bound? */
    private boolean serviceBound = false;
    /** Do we have a pending service bind request? */
    private boolean serviceBindPending = false;
    /** The audio service, after it connects */
    private AudioService audioService;

    /** Offer setting a track as ringtone? */
    private boolean ringtoneEnabled = true;
    /** Offer setting a track as notification sound? */
    private boolean notificationEnabled = true;
    /** Offer setting a track as alarm sound? */
    private boolean alarmEnabled = true;
    /** Should we include a "share" option in the context menu? */
    private boolean shareEnabled = true;
    /** Should we include a "share" option on the options menu? */
    private boolean shareMenuEnabled = true;

    /** Is the current track position blinker visible? */
    private boolean blinkVisible = false;
    /** Blinks the current position when playback is paused */
    private BlinkTimer blinker;

    /** Display rotation when the activity was created */
    private int lastRotation = -1;

    /** So we can post to the UI thread */
    private final Handler handler = new Handler();

    /** Service connection */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once bindService has connected. It caches the service, refreshes the seek bar and
        // buttons, then reconciles the service's playlist with this activity's before applying the
        // saved shuffle and repeat indicators.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is taken from the binder's serviceRef. The cast assumes the
            // bound service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Initialize the progress bar
            updateSeekBar();

            // A service already paused when this screen connects starts the blinking time right
            // away, as the Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Holds the service's current playlist for the comparison below. It stays null when
            // this activity has no playlist yet.
            Playlist incoming = null;

            // Nothing is reconciled until this activity has a playlist. A playlist that arrives
            // later from the manager is synced by PlaylistManagerReceiver instead.
            if (playlist != null && audioService != null) {
                incoming = audioService.getPlaylist();

                // An idle service with no tracks adopts this playlist without starting playback:
                // the index field is reset to 0 and autoplay is turned off.
                if (incoming == null || incoming.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(incoming)) {
                    playlist = incoming;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(incoming);
                    }
                }

                // A pending autoplay starts the first track only once both the playlist and the
                // service exist, and then clears itself so it fires once.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators show the modes saved in preferences rather than what the service
            // reports, so they match the menu check marks and the toggle logic in onClick.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /** Reference to the list view */
    protected RecyclerView recyclerView;
    /** Items layout manager */
    protected LinearLayoutManager layoutManager;

    /** Cache service connection */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connection for the cache service. On connect it stores the instance and switches it to
        // the cache file that belongs to this screen.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is switched on every connection, before this activity makes any other
            // call to the cache service.
            audioCacheService.switchCache("Audio273130_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and drops any pending loader; audioCacheService
            // keeps its reference.
            cacheServiceBound = false;

            // Drop the pending loader
            pendingLoader = null;
        }
    };

    /** Audio Cache Service */
    private AudioCacheService audioCacheService;
    /** Is the cache service bound? */
    private boolean cacheServiceBound;

    /** Asynchronous task updates the cached status of items in the list */
    private CacheStatusTask cacheStatusTask;

    /**
     * Registered in onStart and unregistered and set to null in onStop. The null check in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same lifecycle as the service receiver: created and registered in onStart, unregistered and
     * cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's load, expand, save and error results for the lifetime
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Create the blinker */
    {
        // Each tick toggles the current-time label between visible and invisible to produce a
        // blink while paused. Code that stops the blinker sets the label visible again itself,
        // because stopping can leave it hidden.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The label may not be inflated yet. Ticks before that do nothing and do not flip
                // the phase.
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // The phase is flipped after the change, so a tick that hides the label is
                    // followed by one that shows it.
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /** Seek bar updater */
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second while it plays and reschedules itself. The loop
        // ends as soon as a poll finds playback not running; updateSeekBar starts it again.
        @Override
        public final void run() {
            // After onDestroy clears audioService, a callback that is still pending ends here.
            if (audioService == null) {
                return;
            }

            // onStop sets seekBar to null, so a poll that fires after the activity stops does
            // nothing and does not reschedule.
            if (seekBar != null) {
                int now = audioService.getPosition();

                // A position of -1 means the service has none. The bar is given the value
                // unchanged and the label shows 0:00.
                if (now != -1) {
                    seekBar.setProgress(now);
                    setTimeCurrent(TimeFormatter.format(now));
                } else {
                    seekBar.setProgress(now);
                    setTimeCurrent("0:00");
                }

                // Update again in a second
                if (audioService.isPlaying()) {
                    // The next poll is scheduled only while playing, so pausing or stopping ends
                    // the loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The activity title string is the name reported to analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label for analytics, shared by the audio screens.
        return "Audio";
    }

    /** Description of each ringtone type. */
    private String getTypeName(int which) {
        // Turns a RingtoneManager type into the user-facing name used in the error toasts of
        // setRingtoneForItem. Any other value throws, so callers must pass one of the three types.
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
    }

    /**
     * Sets the total time view to show the given time string.
     *
     * @param time Time string to display, e.g. "3:30".
     */
    private void setTimeTotal(String time) {
        // The view is found once and cached. If the layout lacks it, the call does nothing instead
        // of failing.
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Plays the given track index in the list.
     *
     * @param index Starting position.
     */
    private void playTrack(int index) {
        // The playlist's current index is set before anything else, so the adapter highlights the
        // chosen row and the service sees it as current even if playback cannot start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Find the item corresponding to the index
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        // The adapter lookup confirms that the index names a row. Nothing is sent unless an item
        // comes back and the service is connected.
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // Every play request hands over this activity's playlist, replacing whatever the
            // service was playing, resets the service's index field and turns off autoplay.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Play the requested position
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio273130.this, audioService.getClass());
            intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar call rewrite the title
            // from the service, because it checks for a null view.
            trackTitleView = null;

            // Make sure we stay bound
            if (!serviceBound) {
                // If not bound, the service is bound again with the same intent. Setting the flag
                // keeps onStart from binding a second time and tells onStop to unbind.
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound, so the control bar is refreshed now instead of waiting for the
                // connection callback.
                updateSeekBar();
            }
        }
    }

    /**
     * Sets the current time view to show the given time string.
     *
     * @param time Time string to display, e.g. "3:30".
     */
    private void setTimeCurrent(String time) {
        // The view is found once and cached. A missing view turns the call into a no-op, which
        // matters for broadcasts that arrive before the controls are inflated.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Updates the seek bar: it is disabled unless the service plays this playlist.
     */
    void updateSeekBar() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or with the service playing another playlist, the bar is only
            // disabled. Position, title and buttons are left as they are.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            // The max is set before the progress because the bar clamps progress to its max: with
            // an old max of 100, a position of 950 would otherwise show as 100.
            seekBar.setEnabled(true);

            // Set the max first so it doesn't burp
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is rewritten only when the cached view was dropped, as playTrack and
                // onStop do, so a newer title from a broadcast is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTitle());
                }

                // Update the current status
                int position = audioService.getPosition();

                // -1 means no position is known. The bar goes back to 0 and the label to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                // Display the total time
                int duration = audioService.getDuration();
                // An unknown duration (-1) shows 0:00 as the total.
                if (duration != -1) {
                    setTimeTotal(TimeFormatter.format(duration));
                } else {
                    setTimeTotal("0:00");
                }

                // Start refreshing the position
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop, which progressUpdater continues for as
                    // long as playback runs.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // With no track loaded, the bar stays enabled but rests at zero. Its max and the
                // time labels keep their earlier values.
                seekBar.setProgress(0);
            }

            // A new listener is attached on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The setProgress calls from the poller and from
                    // broadcasts pass fromUser as false, so they never feed back into seekTo.
                    if (fromUser && audioService != null) {
                        // If we're playing this playlist, seek
                        if (isPlayingThisPlaylist()) {
                            // The playlist is checked again because the service may have switched
                            // playlists since the bar was enabled. The time label follows the
                            // thumb either way.
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                /** Not implemented */
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                /** Not implemented */
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play and pause visibility is settled last, after the service is known to be playing
            // this playlist.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates the repeat indicator.
     *
     * @param mode The repeat mode to show.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in
        // the active tint, and ALL_TRACKS the plain icon in the active tint. Any other value falls
        // back to the OFF look.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the shuffle indicator.
     *
     * @param mode The shuffle mode to show.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only retints and keeps the icon the button already has. SEQUENTIAL and any other
        // value restore the shuffle icon in the inactive tint.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator
                        .setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator
                    .setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing Is any track playing in the media player at all?
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when something plays and it is this playlist. If the service plays
        // another screen's list, this screen still offers play.
        boolean isPlayingThisPlaylist = false;

        if (playing && isPlayingThisPlaylist()) {
            isPlayingThisPlaylist = true;
        }

        // The two buttons are looked up once and cached. Either one may be absent from the layout,
        // and then only the other changes.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a toast with the given message.
     *
     * @param message The message; nothing is shown if it is empty.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing.
        boolean show = message != null && message.length() > 0;

        if (show) {
            if (toast == null) {
                // One toast is created and reused, so rapid taps replace its text instead of
                // queueing several toasts. It starts empty and is filled by setText below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles a theme color change.
     *
     * @param newColor The new color from the theme, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int newColor) {
        // -1 takes the active color from the title color of the toolbar theme. If that theme
        // attribute resolves to 0, activeColor keeps its previous value.
        if (newColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            activeColor = newColor;
        }
        // The inactive color defaults to the active one, then becomes the subtitle color of the
        // same toolbar theme when that theme exists.
        inactiveColor = activeColor;

        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, styleId), activeColor);
        }

        // Playback buttons and time text take the active color. The shuffle and repeat indicators
        // start in the inactive color until their update methods apply the tint for each mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Applies the shuffle mode and saves it in shared preferences.
     *
     * @param shuffleMode the new shuffle mode
     * @param toastString The string to toast. If blank, no toast will be displayed.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        // Works on the activity's playlist in place: setting SHUFFLE reorders its items, so the
        // list order changes at once.
        Playlist playlist = this.playlist;
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens every time SHUFFLE is chosen, so choosing it again produces a new
            // order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // The service's playlist gets the same mode. It is reshuffled only when it does not report
        // the same tracks as this playlist, so a list whose tracks match this one is not reordered
        // by this call.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Saved under PLAYLIST_MODE in a preferences file that getSavedShuffleMode reads back.
        // commit writes the change synchronously before the toast is shown.
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty toast string, as the options menu passes, updates everything without a
        // message.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Applies the repeat mode and saves it in shared preferences.
     *
     * @param repeatMode the new playback mode
     * @param toastString The string to toast. If blank, no toast will be displayed.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // The service, the local playlist, the indicator and the preference are updated in that
        // order. The preference is what later reads use.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Stored under REPEAT_MODE as the enum name, which getSavedRepeatMode turns back into the
        // enum with valueOf.
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. The result code is not consulted;
        // canWriteSettings decides whether the remembered action continues to the storage step or
        // is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set, since -1 marks "no pending action". The storage step
                // then sets them again itself.
                if (pendingPermissionAction != -1 && pendingPermissionTrack != -1) {
                    requestStorageThenSet(pendingPermissionAction, pendingPermissionTrack);
                }
            } else {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        }

        // The superclass still receives this and every other request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the user to allow writing system settings before setting a ringtone.
     *
     * @param action Action that we want to perform after getting user approval.
     * @param trackIndex Index we want to operate on.
     */
    private void requestWriteSettingsThenSet(final int action, int trackIndex) {
        // Store pending
        this.pendingPermissionAction = action;
        // The action and track are stored before the dialog so that onActivityResult can resume
        // with them after the settings screen returns.
        this.pendingPermissionTrack = trackIndex;

        String description = getString(R.string.write_settings_permission_request);
        // The positive button opens this app's page in the write-settings screen. The negative
        // button, any other button and a cancel all clear the pending action.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry instead of a list of apps.
                        writeSettingsIntent.setData(Uri.parse("package:com.fenvivo.kompilasilaguregeska"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionAction = -1;
                pendingPermissionTrack = -1;
            }
        };

        // Both dialog buttons share clickListener, which tells them apart by the button id it
        // receives.
        showPermissionDialog(description, clickListener, cancelListener);
    }

    /**
     * Makes sure we may write to the external storage, then performs the action.
     *
     * @param action Action that we want to perform after getting user approval.
     * @param trackIndex Index we want to operate on.
     */
    private void requestStorageThenSet(final int action, int trackIndex) {
        // Store pending
        this.pendingPermissionAction = action;
        // Stored first because a denied or asynchronous request ends in
        // onRequestPermissionsResult, which reads pendingPermissionTrack to know which row to act
        // on.
        this.pendingPermissionTrack = trackIndex;

        // There are three paths. If the permission is missing and a rationale should be shown, an
        // explanation dialog comes first. If it is missing without a rationale, the request is
        // made directly. If it is already granted, the action runs now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if we should show the rationale first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action, so the result handler
                                // knows which sound type to set, e.g.
                                // ACTION_SET_NOTIFICATION_SOUND (2) comes back as request code 2.
                                ActivityCompat.requestPermissions(
                                        Audio273130.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionAction
                                );
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showPermissionDialog(description, clickListener, cancelListener);
            } else {
                // The action is the request code. ACTION_SET_ALARM_SOUND (3) returns as request
                // code 3 and sets an alarm sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }

        } else {
            // Already got permission
            switch (action) {
                // Maps the action code to a RingtoneManager type. An unknown code does nothing but
                // still clears the pending state below.
                case ACTION_SET_RINGTONE:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM_SOUND:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending
            pendingPermissionAction = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Shows a permission request dialog.
     *
     * @param description The description to display.
     * @param clickListener The listener for a click.
     * @param cancelListener The listener for a cancel.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Builds and shows a one-time dialog. Both buttons report to clickListener, and a cancel
        // such as the back key reports to cancelListener, so every exit from the dialog reaches
        // one of the two.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the ringtone for the given position in the list.
     *
     * @param index Index.
     * @param ringtoneType Ringtone type; one of RingtoneManager.TYPE_*.
     */
    private void setRingtoneForItem(int index, int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, track
        // not live, and for ringtones a phone radio. Each failure shows a long toast and stops. On
        // success the item is handed to SetRingtoneService, whose result broadcasts
        // SetRingtoneReceiver listens for.
        final String audioFolder;
        AudioItem item, playableItem;

        String state = Environment.getExternalStorageState();
        // Any state other than mounted, including mounted read-only, aborts with a message that
        // names the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
            .makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show();
            return;
        }

        if (playlist != null) {
            item = null;

            // Checking the index first means a stale index, for example one remembered across a
            // permission request, gets the could-not-get-item toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                // Live streams have no fixed file that could become a sound, so they are refused
                // with a message naming the type.
                if (item.type.isLive()) {
                    Toast
                    .makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Reached only for TYPE_RINGTONE when hasTelephony() is false.
                    // Notification and alarm sounds are still set on devices without a phone
                    // radio.
                    Toast
                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
                } else {
                    // The item itself, the playlist folder and the type travel as extras. The item
                    // goes in as a parcelable extra, the same way it is saved as a parcel in
                    // onSaveInstanceState.
                    playableItem = item;
                    audioFolder = playlist.folder;

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", playableItem);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen: inflates the control bar, wires its buttons, prepares the list, restores
     * dialog and refresh state, then either starts loading an expandable playlist or builds the
     * fixed one from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Perform default initialization
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273130_activity_title);

        // Inflate the music controls; hide the stub if nothing was inflated
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The music controls live in a ViewStub. Once inflated, the stub leaves the hierarchy and
        // later lookups find the controls by their own ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the root of music_controls declares.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();
            // inflate returns the new root view. If it is null, the stub is hidden so it takes no
            // space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached for updatePlayPauseButtons. Every control routes
        // its taps to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler is used without a null check here and by many handlers, so the layout has
        // to provide it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // With a fixed size, changes to the adapter's contents do not force the list to measure
        // itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // fallbackTitleRes starts at -1, so the default label is resolved once per instance and
        // then used by both share paths.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // Records whether a track info lookup was running when the state was saved. Such a lookup
        // forces a fresh playlist load below.
        boolean trackInfoPending = false;

        // Restore previous state
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info lookup was under way when the state was saved.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also seeds statusText again, so the next
            // save keeps it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu can show the refresh action
            // again and resume its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off for each new instance.
        autoPlayPending = false;

        // If the manager is already loading, an earlier instance started that load and its
        // broadcast will deliver the playlist. Otherwise this instance starts a load or builds the
        // fixed list.
        if (!Audio273130_PlaylistManager.isLoading(this)) {
            // Whether the playlist can be expanded is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio273130_track_types, R.array.Audio273130_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action. A showing or pending track info
                // lookup passes a maximum age of 0 instead of a day, so the manager is told that
                // no cached copy is young enough.
                needRefreshAction = true;

                // Load the playlist now; a cached copy may be up to a day old
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved shuffle and repeat modes, then shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = playlistCacheKey;
                builder = builder.addTracks(this, R.array.Audio273130_track_files,
                        R.array.Audio273130_track_titles, R.array.Audio273130_track_descriptions,
                        R.array.Audio273130_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // On a fresh start during a load, the refresh action still has to appear. After
            // recreation the restored flags already carry it.
            if (savedInstanceState == null) {
                // Still need to display the refresh button
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio273130_track_types, R.array.Audio273130_track_files);
            }

            // If the playlist is expanding, display the progress bar
            if (Audio273130_PlaylistManager.isExpanding(this)) {
                // Only an expansion in progress, not a plain load, shows the refresh spinner. It
                // is started now or deferred until the menu exists.
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme. onToolbarSwatchReady may replace them later
        // with the swatch's complement.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Perform default cleanup
        super.onDestroy();

        // Cancels an outstanding lookup so its callback does not run on a destroyed activity, and
        // clears the pending item so nothing restarts it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The blinking time stops with the screen.
        blinker.stop();

        // Dropping the service reference makes a progressUpdater callback that is still pending
        // return at once.
        audioService = null;
    }

    @Override
    protected void onPause() {
        // Perform default pause operations
        super.onPause();

        // The scroll position and playback state are written on every pause, so refreshList can
        // scroll back to the same row later.
        saveListState();

        // The flag is cleared on pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change, so it is true only between that call and the next pause.
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // Perform default restart operations
        super.onRestart();

        // Only an expandable playlist can change while the screen is stopped. A status of EXPANDED
        // starts another expansion, SAVED reloads with a one-day cache limit, and any other status
        // leaves the list alone.
        if (playlistExpandable) {
            AdHelper.resume();

            // It might have expanded
            PlaylistStatus status = Audio273130_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist now
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Perform default restore operations
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Perform default resume operations
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save default instance state data
        super.onSaveInstanceState(outState);

        // The item is written only while a lookup is pending, so its absence on restore means no
        // lookup was running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // written, and restore falls back to 0.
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
        // statusText restores the title line after recreation, for example after a rotation while
        // a track plays.
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the configuration is being retained
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the playback service, registers the three receivers and refreshes the seek bar. onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Pick up any changes to the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            // The flag is set before bindService, so a repeated onStart or a playTrack call does
            // not bind again before the connection arrives.
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.fenvivo.kompilasilaguregeska.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            // AudioServiceReceiver drops them all while another playlist plays.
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

        if (setRingtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService for success and failure.
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's results. LOADED and EXPANDED do not carry the playlist in the
            // intent; the receiver reads it from Audio273130_PlaylistManager.getCurrentPlaylist.
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the seek bar
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If necessary, save the playlist
        if (playlistExpandable && !Audio273130_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is handed to the manager to save, unless the manager is
            // already saving or expanding.
            savePlaylist();
        }

        // Stops a cache status scan that is still running, so it does not touch the list after the
        // screen stops.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind the service so it doesn't leak, also before it connected or after it went away
        if (serviceBindPending) {
            // serviceBindPending stays true after the connection arrives, so this branch also ends
            // a live binding. Both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Kill view references for garbage collection
        trackTitleView = null;
        // Setting the cached views to null makes setTrackTitle and the title check in
        // updateSeekBar look them up again after a restart.
        seekBar = null;

        // Stop displaying the refresh indicator
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control bar by view id. Previous and next go to the service only
     * while it plays this playlist; otherwise they move the local current index and redraw the
     * list, so the choice takes effect at the next play.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at its current index, or
                    // at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous sends the service's rewind action.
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
            } else if (id == R.id.next) {
                // Next sends the skip action while this list plays. Otherwise the playlist
                // advances with reason MANUAL, which lets Playlist apply its own shuffle and
                // repeat rules.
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
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference, not the playlist field, so the button
                // always flips what was last stored, e.g. a saved SEQUENTIAL becomes SHUFFLE.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles through the saved modes from OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, each step showing its toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu, then removes share or refresh according to the flags and
        // captures the refresh item for the spinner.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu if necessary
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Share is pinned to the action bar with its icon whenever it is enabled.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            // Action progress bar
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now that refreshMenuItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation defer instead of changing an item
            // that was removed from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the ViewStub, the recycler and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int contextTrackIndex = item.getItemId();
        if (contextTrackIndex != -1) {
            switch (item.getGroupId()) {
                // On API level M and above, each sound entry first needs write-settings access and
                // then the storage permission. The feature flag is checked again, but the entry
                // counts as handled either way.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ACTION_SET_RINGTONE, contextTrackIndex);
                        } else {
                            requestWriteSettingsThenSet(ACTION_SET_RINGTONE, contextTrackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ACTION_SET_NOTIFICATION_SOUND, contextTrackIndex);
                        } else {
                            requestWriteSettingsThenSet(ACTION_SET_NOTIFICATION_SOUND, contextTrackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(ACTION_SET_ALARM_SOUND, contextTrackIndex);
                        } else {
                            requestWriteSettingsThenSet(ACTION_SET_ALARM_SOUND, contextTrackIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(contextTrackIndex);

                            if (item2 != null) {

                                // describeItem returns an empty string when the item has neither
                                // title nor uri. The share text then falls back to the
                                // listening_to string with the default label.
                                String currentlyplaying = describeItem(item2);

                                if (currentlyplaying.length() == 0) {
                                    currentlyplaying = getString(R.string.listening_to,
                                    LabelFormatter.getLabel(this, fallbackTitleRes));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentlyplaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows the progress dialog. onPrepareDialog for that dialog
                // starts the actual fetch.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextTrackIndex);

                        if (item2 != null) {
                            item2.type.isLive();
                            pendingTrackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;
                // Both play entries call playTrack with the row's index, the same path as tapping
                // the row.
                case CONTEXT_GROUP_PLAY_FILE:
                    playTrack(contextTrackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case CONTEXT_GROUP_PLAY_EXTERNAL_PLAYER:
                    playTrack(contextTrackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                case CONTEXT_GROUP_POSTPONE_FILE:
                    // Pause and stop act only when the service holds an equivalent playlist and
                    // the row is its current track. For any other row nothing happens.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextTrackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio273130.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_STOP_FILE:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextTrackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio273130.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                // If the row is the current track of an equivalent playlist in the service, the
                // service seeks to 0. Either way, a bound cache service has its saved progress for
                // that uri reset. The list is redrawn if anything changed.
                case CONTEXT_GROUP_SEEK_TO_START:
                    if (audioService != null && playlist != null) {
                        boolean needsupdate = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(contextTrackIndex)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Tell the cache service, too
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(contextTrackIndex), 0);
                            }

                            needsupdate = true;
                        } else if (audioCacheService != null) {
                            // A row that is not playing only has its stored progress reset, so it
                            // starts from the beginning the next time it plays.
                            audioCacheService.setProgress(playlist.getUriAt(contextTrackIndex), 0);
                            needsupdate = true;
                        }

                        if (needsupdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download calls the cache service directly when bound, and otherwise starts it
                // with a DOWNLOAD intent. It passes true as the third argument and in the AUTOPLAY
                // extra, where enqueue passes false; that is the only difference between the two
                // entries.
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextTrackIndex);

                        // Items that are not downloadable and live streams are skipped silently.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true);
                            } else {
                                // Start the downloader service
                                Intent downloadIntent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, Audio273130.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_ENQUEUE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextTrackIndex);

                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, false);
                            } else {
                                // Start the downloader service
                                Intent downloadIntent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, Audio273130.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. Without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(contextTrackIndex);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                // Removal deletes the cached file directly, or starts the cache service with a
                // DELETE intent for the item's uri when it is not bound.
                case CONTEXT_GROUP_REMOVE_FROM_LIBRARY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextTrackIndex);

                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                // Start the cache service to delete the file
                                Intent deleteIntent = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE", null, Audio273130.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", item2.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Creates the two managed dialogs. Their contents are filled in onPrepareDialog, which runs
     * each time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                        // recording the scroll offset and onCreate no longer forces a fresh
                        // playlist load.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                // Displays a progress indicator
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the lookup reports no progress.
                progressDialog.setIndeterminate(true);

                // Register a cancel handler
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the stored lookup, clears the pending item and removes
                        // the dialog so the next request builds a new one. With no task stored,
                        // the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Share prefers the service's current track, adding its uri when it is a stream.
            // Otherwise it uses this playlist's current item, and with neither it uses the default
            // label.
            case R.id.share:
                String currentlyplaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();

                    // A title that equals the no-track placeholder counts as no title, so the
                    // placeholder is never shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        currentlyplaying = getString(R.string.listening_to, trackTitle);
                    }

                    // If the current track shows its location, append it
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (currentlyplaying.length() > 0)
                            currentlyplaying += " ";
                        currentlyplaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described. An index
                    // of -1 means none is selected.
                    currentlyplaying = describeItem(playlist.getCurrentItem());
                }

                if (currentlyplaying.length() == 0) {
                    currentlyplaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackTitleRes));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentlyplaying);
                startActivity(intent);
                handled = true;
                break;
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand and reload the playlist
                saveListState();
                // The scroll position is saved first, then the manager is asked to expand.
                // PlaylistManagerReceiver installs the result and refreshList scrolls back to the
                // saved row.
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries need a playlist. Without one they do nothing here and fall
                // through to the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog, each optional field's heading, separator line and text are shown
        // together when the value is non-empty and hidden together otherwise, so no empty section
        // is left behind.
        if (id == DIALOG_TRACK_INFO) {
            // Make sure we still show any existing track information
            if (showingTrackInfo && trackInfoView != null) {
                // The title always shows, with a placeholder when it is empty.
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // If there's no title, indicate as much
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the layout is complete
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers scrollTo until after layout, when the description's
                        // height is known. An earlier scroll would be clamped to the empty content
                        // and land at 0.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Live streams go through
            // TrackResolver, asset tracks through AssetInfoTask on an opened descriptor, and other
            // tracks through MetadataFetchTask. Each path ends by removing this dialog.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                final boolean isStreamDetails = item.type.isLive();
                final AudioItem finalItem = item;

                if (isStreamDetails) {
                    // differsFromLastBadHtml returns false for a null uri or one equal to
                    // lastBadHtml. In that case no fetch runs and an empty info sheet is shown
                    // straight away.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        TrackResolver.TrackResolverCallback streamCallback = new TrackResolver.TrackResolverCallback() {
                            @Override
                            public final void onResolved(TrackData trackData) {
                                showTrackInfo(finalItem, trackData);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // Codes -3 and -1 keep the page that could not be read.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                                // The task and item are cleared before the toast is posted, so the
                                // cancel handler of the dialog has nothing left to cancel.
                                pendingTrackInfoItem = null;
                                trackInfoTask = null;

                                // The callback runs on the UI thread; all UI work and
                                // removeDialog() are posted to the handler. That handler was
                                // created with the activity, on the UI thread.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String description = null;

                                            if (code == -2) {
                                                // Only a server that did not answer (-2) gives a message; a page is no description.
                                                description = html;
                                            }

                                            if (description == null || description.length() == 0) {
                                                description = getString(R.string.exception_unexpected);
                                            }

                                            // The toast names the uri and the reason. Removing the
                                            // dialog makes the next request create it again.
                                            String message = getString(R.string.error_decoding, finalItem.uri, description);
                                            Toast.makeText(Audio273130.this, message, Toast.LENGTH_LONG).show();

                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Fetch the stream information asynchronously; call back when finished
                        TrackResolver resolver = new TrackResolver(streamCallback);
                        // Stored as trackInfoTask before execute, so the dialog's cancel handler
                        // and onDestroy can stop it. The stream uri is its only parameter.
                        trackInfoTask = resolver;
                        resolver.execute(new String[]{item.uri});
                    } else {
                        // Just show something
                        showTrackInfo(item, TrackData.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // A file that could not be read has no tags and takes the error path.
                            if (trackInfo == null) {
                                onTrackInfoError(null);
                                return;
                            }
                            // On success the task and the progress dialog are cleared, then the
                            // details sheet is filled from the file's tags and shown.
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // The sheet shows the file's tags with the item's title and description.
                            trackInfoTitle = finalItem.title;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            // Files have no stream status, so that section is hidden by its empty
                            // value.
                            trackInfoShoutcast = "";
                            trackInfoDescription = finalItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        // The error path posts a toast with the exception's localized message, or
                        // the generic text when there is none, and removes the dialog.
                        public final void onTrackInfoError(final Exception e) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String description = null;

                                        if (e != null) {
                                            description = e.getLocalizedMessage();
                                        }

                                        if (description == null || description.length() == 0) {
                                            description = getString(R.string.exception_unexpected);
                                        }

                                        String message = getString(R.string.error_decoding, finalItem.uri, description);
                                        Toast.makeText(Audio273130.this, message, Toast.LENGTH_LONG).show();

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // If it's an asset file, handle it differently
                    if (item.isAsset()) {
                        // Packaged assets are read through an AssetFileDescriptor, since they have
                        // no ordinary file path.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        trackInfoTask = assetInfoTask;

                        try {
                            String name = item.uri;
                            // A screen recreated while its playlist loads again reads from the folder its id names.
                            String folder = playlist != null ? playlist.folder : "Audio273130";

                            // Track names are relative to the playlist folder: folder X and track
                            // a.mp3 open X/a.mp3. A null or empty folder opens the name as is.
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }

                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed. Both cases end in the unable-to-find-file toast
                            // below.
                            AssetFileDescriptor assetFile = getAssets().openFd(name);
                            assetInfoTask.execute(new AssetFileDescriptor[] {assetFile});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        String description = getString(R.string.unable_to_find_file);
                                        String message = getString(R.string.error_decoding, finalItem.uri, description);
                                        Toast.makeText(Audio273130.this, message, Toast.LENGTH_LONG).show();

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live nor assets go to MetadataFetchTask with
                        // their uri.
                        MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to look up, the dialog is dismissed with a not-found toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            String message = getString(R.string.unable_to_find_file);
                            Toast.makeText(Audio273130.this, message, Toast.LENGTH_LONG).show();

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries that match the saved shuffle and repeat modes
     * are checked. An unknown repeat value checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the saved shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                // Any saved mode other than SEQUENTIAL checks the "on" entry.
                MenuItem mode = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }

        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode actualRepeat = getSavedRepeatMode();

                MenuItem mode;
                switch (actualRepeat) {
                    case OFF:
                        mode = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        mode = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        mode = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        mode = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // The request code is the action from requestStorageThenSet. A grant sets the sound for
        // the remembered track; a denial or an empty result, as when the request is interrupted,
        // sets nothing.
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case ACTION_SET_ALARM_SOUND:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                // Other codes go to the superclass. The pending state is cleared after every
                // result, including these.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear pending
        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Hands work to the playlist manager. An empty playlist with the current settings is
        // stored through the manager's static setCurrentPlaylist, and the intent carries the
        // resource array ids and the file name. The answer comes back as PLAYLIST_EXPANDED or
        // ERROR.
        Intent expandPlaylistIntent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.EXPAND", null, Audio273130.this.getApplicationContext(), Audio273130_PlaylistManager.class);

        // Hand the manager an empty playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = playlistCacheKey;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The playlist travels through setCurrentPlaylist, not in the intent. The receiver reads
        // the filled list back with getCurrentPlaylist.
        Audio273130_PlaylistManager.setCurrentPlaylist(builder.build());

        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273130_track_files);
        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273130_track_titles);
        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273130_track_descriptions);
        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273130_track_types);

        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273130_playlist.json");
        // Asks the manager to save the expanded list under the same file name that loadPlaylist
        // and savePlaylist use.
        expandPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Shows the spinner now, or once the options menu is built if it is not ready yet.
        startRefreshAnimation();
    }

    /**
     * Saves the scroll position and the playback state of the playlist.
     */
    private void saveListState() {
        // Stores the first fully visible row. RecyclerView.NO_POSITION, returned when no row is
        // fully visible, becomes 0.
        int first = 0;

        if (layoutManager != null) {
            first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            // Save first visible
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            // getPreferences uses this activity's own file, separate from the file that holds the
            // shuffle and repeat modes.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", first);

                    // The playback state and current index are stored together with the row only
                    // when a playlist exists.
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
     * Gets the saved repeat mode from the preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads REPEAT_MODE with OFF as the default. valueOf never returns null and throws for a
        // stored name that is not a RepeatMode constant, so the fallbacks below run only when no
        // preferences object comes back.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the saved shuffle mode from the preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme as the repeat mode: PLAYLIST_MODE with SEQUENTIAL as the default, and
        // valueOf throws for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Returns whether the service is playing this playlist.
     *
     * @return {@code true}, if we're playing back this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // Compared with matches(), not by reference; a reloaded copy of this list still counts as
        // the same playlist.
        return audioService != null
            && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Can we write settings? */
    private boolean canWriteSettings() {
        // True below API level M, where this step is not needed. From M on it reports
        // Settings.System.canWrite.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Whether the device has a phone radio; assumed when the telephony service is missing.
     *
     * @return Whether the device can use a ringtone.
     */
    private boolean hasTelephony() {
        // A missing telephony service counts as having a phone radio. Only a reported
        // PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
        boolean hasTelephony = false;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /** Starts the refresh animation, or remembers to once the action exists */
    private void startRefreshAnimation() {
        // Replaces the refresh icon with a progress layout as its action view. If the item does
        // not exist yet, the flag makes onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the refresh animation */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // A null action view brings back the plain icon. The flag is cleared either way, so a
            // later menu build does not restart the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillisecs Max age of the cache file, in milliseconds
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Starts the manager's LOAD with the shared json file name and an age limit. The manager
        // replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an
        // expansion.
        Intent loadPlaylistIntent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.LOAD",
                null,
                Audio273130.this,
                Audio273130_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273130_playlist.json");
        loadPlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadPlaylistIntent);
    }

    /**
     * Shows the track info after all parameters have loaded.
     * @param item The original playlist item.
     * @param foundData The new track data.
     */
    void showTrackInfo(final AudioItem item, final TrackData foundData) {

        // Clear the track task
        trackInfoTask = null;
        // The task and item are cleared first so cancellation has nothing left to stop. All dialog
        // work is posted to the handler.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    AudioItem foundItem = item;
                    TrackData foundTrackData = foundData;

                    // A null result or the value of TrackData.empty(), compared by reference,
                    // shows only the item's title without a status section.
                    if (foundTrackData != null && foundTrackData != TrackData.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String songTitle = foundTrackData.getTitle();

                        if (songTitle.length() > 0) {
                            // A found song title goes below the item title after a blank line,
                            // e.g. Radio X, an empty line, then Song Y.
                            trackInfoTitle = foundItem.title + newLine + newLine + songTitle;
                        } else {
                            trackInfoTitle = foundItem.title;
                        }

                        // The status reads online when status is non-zero, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate, joined with the
                        // platform line separator.
                        trackInfoShoutcast = (foundTrackData.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, foundTrackData.currentListeners, foundTrackData.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, foundTrackData.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, foundTrackData.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, foundTrackData.bitrate);
                    } else {
                        trackInfoTitle = foundItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams have no tags, so artist, album and year are empty and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = foundItem.description;

                    trackInfoScrollY = 0;

                    // Show it now
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // Stores the current playlist through the manager's setCurrentPlaylist and asks it to SAVE
        // to the shared json file. The PLAYLIST_SAVED reply needs no action here.
        Intent savePlaylistIntent = new Intent("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.action.SAVE",
                null,
                Audio273130.this,
                Audio273130_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273130_playlist.json");

        Audio273130_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the service is on.
     *
     * @param newPlaylist The freshly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Carries over which track the service is on before giving newPlaylist to the service.
        // When the service's playlist is an equivalent list that does not equal the current field,
        // its index is reused if it still points at the service's current item; otherwise that
        // item is searched for in newPlaylist, first as an item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();

                // See if the previous index was in this list
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that neither equals the current field nor matches the new
                    // one is left untouched, and the method returns early.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Start from the service's own index, which is kept if it still names the
                    // service's current item.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the index doesn't match the service's item, look the item up
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // No match for the item; match its location instead
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not found (-1) keeps newPlaylist's own current index. If
                    // the service's track now sits at position 2 of the new list, 2 becomes
                    // current.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list's rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service takes the new list whenever both are present and its index field is
            // reset, except after the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Whether the cached file of the given location exists.
     */
    private boolean cachedFileExists(String url) {
        // True only with a bound cache service, a non-empty url and a file at the path the cache
        // service gives for it.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored. Any other index plays through playTrack.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int contextTrackIndex) {
        // Each entry uses the action as group id and the track index as item id, which
        // onContextItemSelected reads back. An invalid index leaves the menu empty.
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(contextTrackIndex)) {
            item = playlist.getItem(contextTrackIndex);

            if (item != null) {
                // Use the song name as the title
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item was found for the row.
                menu.add(CONTEXT_GROUP_TRACK_INFO, contextTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // Use generic text
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio. Notification and alarm sounds are
            // offered without one.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, contextTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, contextTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM, contextTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, contextTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Gets the event prefix.
     * @return An event prefix to be used for analytics.
     */
    private static String getEventPrefix() {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns a "listening to" description of the given item.
     * @param selected The item to describe.
     * @return The description.
     */
    private String describeItem(AudioItem selected) {
        // Builds title (artist, album, year) leaving out empty parts, appends the uri for streams
        // and wraps the result in the listening_to string. An untitled item falls back to its uri,
        // and with neither the result is empty. E.g. title Song, artist A and year Y give Song (A,
        // Y).
        String currentlyplaying;

        if (selected != null) {
            String trackTitle = selected.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artistText = selected.artist;
                String albumText = selected.album;
                String yearText = selected.year;

                hasArtist = artistText != null && artistText.length() > 0;
                hasAlbum = albumText != null && albumText.length() > 0;
                hasYear = yearText != null && yearText.length() > 0;

                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and the parts are separated by a comma and a space.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artistText;
                        if (hasAlbum) {
                            trackTitle += ", " + albumText;
                        }
                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        trackTitle += albumText;
                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasYear) {
                        trackTitle += yearText;
                    }
                    trackTitle += ")";
                }

                // Streams get their location appended after a space, so the shared text contains
                // the address to open.
                if (selected.isStream()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += selected.uri;
                }

                currentlyplaying = trackTitle;
            } else {
                String trackFile = selected.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    currentlyplaying = selected.uri;
                } else {
                    currentlyplaying = "";
                }
            }
        } else {
            currentlyplaying = "";
        }

        // Empty stays empty instead of becoming a bare listening_to phrase, so callers can test
        // the length and pick their own fallback.
        return currentlyplaying.length() > 0 ? getString(R.string.listening_to, currentlyplaying) : "";
    }

    /**
     * Determines whether this differs from the last bad HTML.
     * @param html The location to check.
     * @return {@code true} if it is not null and not the last bad one.
     */
    private boolean differsFromLastBadHtml(String uri) {
        // A null uri counts as matching, so no fetch is attempted without one.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int complementColor) {
        // -1 means no primary color. Otherwise the music controls take it as their background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Color the music controls
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The complement becomes the active color. A complement of -1 falls back to the theme
        // colors as in onCreate.
        applyThemeColors(complementColor);
    }

    /** Sets the track title view. */
    private void setTrackTitle(String title) {
        // Records the text in statusText, which onSaveInstanceState keeps and AudioServiceReceiver
        // compares with the no-track placeholder.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Listens for requestWriteSettings broadcasts */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /** Listens for playlist broadcasts */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's playlist with the saved modes, sync
            // it into the service and redraw. LOADED also saves it again and refreshes the seek
            // bar; EXPANDED stops the spinner. NOT_LOADED starts an expansion.
            String action = intent.getAction();

            if ("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Is the service playing the playlist we had?
                boolean updateService = true;

                // Decided before the swap, against the old playlist: a connected service with no
                // playlist, or with one matching the old list, receives the new list below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Any shuffle or repeat mode that's set in prefs will override the loaded value
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio273130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist may return early for a service playlist that does not
                    // match. The updateService step below then leaves the service alone as well.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Saving right after a load writes the list back with the modes taken from
                    // preferences.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // If we're paused on this playlist, blink the position
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A paused service on this list blinks the time, just as the Paused
                        // broadcast would.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is built again by expanding from the resources.
                expandPlaylist();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Is the service playing the playlist we had?
                boolean updateService = true;

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Preserve any existing repeat or shuffle mode
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio273130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Just stop the animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Audio Cache Service receiver */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Audio Service receiver */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the control bar from playback broadcasts. All of them are ignored while the
            // service is missing or plays another playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Doesn't apply to us
                return;
            }

            if ("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState actualState = AudioService.PlaybackState.valueOf(state);

                switch (actualState) {
                    // Preparing shows the title and the pause button and resets the position to
                    // zero before the first position update arrives.
                    case Preparing:

                        // Display the currently playing track
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        // We're loading it; stop blinking
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Wipe the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped resets the bar, looking it up again if onStop cleared it, shows
                    // play, makes the time visible and clears the title unless it already shows
                    // the no-track text.
                    case Stopped:
                        // Wipe the progress bar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already says there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs updateSeekBar again, which sets the max for the new track and
                    // restarts the one-second poll.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        // Stop blinking, just in case
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the bar where it is and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so the list marks the new playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A position broadcast moves the bar directly. The position is 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows the no-track placeholder. While the player is
                // stopped, non-empty text is blanked, unless the current title is unset or already
                // the placeholder.
                String songName = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                if (songName == null || songName.length() == 0) {
                    songName = getString(R.string.no_track);
                } else {
                    // If the player is stopped, wipe any existing text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            songName = "";
                        }
                    }
                }

                // Display the name
                setTrackTitle(songName);
            } else if ("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title as it
                // is.
                String name = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                if (name != null) {
                    setTrackTitle(name);
                }
            }
        }
    }

    /**
     * Refresh the list after it has been loaded or expanded.
     */
    void refreshList() {
        // Creates the adapter on first use and otherwise hands it the new playlist, then scrolls
        // to the row saved by saveListState and runs any pending autoplay.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio273130));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Seek to the saved index
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls to the row saved by saveListState, or to row 0 when none was stored.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay starts track 0 only if the service is stopped, or paused on another
                // playlist. A paused matching playlist is left to be resumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Task to update the cached status of items in the list.
     */
    final class CacheStatusTask extends AsyncTask {

        /** Activity needed to determine item status */
        Audio273130 activity;

        /**
         * Updates the cached status of all items in the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and walks every playlist item, bringing the cache records in
            // line with the playback service: queued items are downloaded when auto-download is
            // on, and playing or streaming marks move to the item that is actually current.
            // Returns whether anything changed.
            boolean changed = false;

            // activity must be set before execute, since it is read without a null check. Without
            // a playlist or a bound cache service the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisActivity = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() takes the place of the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isPlayingThisActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Sometimes, the file registers as being downloaded, even though it really doesn't exist
                                if (cacheItem.downloaded && !(autoDelete && activity.cachedFileExists(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading when auto-download is on, except
                                // items that are not downloadable and live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    // Download if it's downloadable and not a live stream
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisActivity || !isCurrentItem)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current item on this playlist is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the current item's status
                            if (isPlayingThisActivity && isCurrentItem) {
                                // The current row is marked STREAMING or PLAYING depending on how
                                // the service plays it, or PAUSED when paused. A stopped service
                                // leaves the status set above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(autoDelete && activity.cachedFileExists(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread. It redraws the list only when the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Notify the list to update itself
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
