/*
 * Shows one audio playlist as a list with playback, shuffle and repeat controls, and drives an
 * AudioService through binding and action intents. The playlist is either built from resource
 * arrays in onCreate or loaded, expanded and saved by Audio273133_PlaylistManager. That manager
 * takes and returns the playlist object through its static current-playlist slot and reports by
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the player and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Track menus set sounds after two
 * permission steps, share tracks, or open a two-stage info dialog that survives recreation.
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
import android.widget.AdapterView;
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
 * Activity that lists and plays the tracks of an audio playlist.
 */
public class Audio273133 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable hands it this
     * activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True from the moment the info dialog (id 2) is about to show until its OK button or a cancel
     * clears it. It is saved across recreation, and onCreate then reloads the playlist regardless
     * of its age.
     */
    boolean showingTrackInfo;
    /**
     * Root of the info dialog's layout, inflated once in onCreateDialog. onPrepareDialog fills its
     * fields on every show, and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. It is saved with the state and
     * reapplied by a posted scrollTo in onPrepareDialog, and each new info fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The strings from here down are the info dialog's content. showTrackInfo fills them for
     * streams and the TrackInfoListener for files, both before showDialog(2). onPrepareDialog
     * shows each section only when its string is non-empty, and all of them are saved and restored
     * so a recreated screen can redraw the sheet.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Group 6 of the context menu sets it just before
     * showDialog(3), and it is cleared when a fetch ends or is cancelled. When it is non-null at
     * save time it goes into the bundle, and onCreate then treats a fetch as pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background fetch currently running for the info dialog. The progress dialog's cancel
     * listener and onDestroy cancel it, and each completion path sets it back to null.
     */
    AsyncInfoTask trackInfoTask;
    /**
     * Page text handed back by a failed stream status lookup (codes -1 and -3).
     * isDifferentFromLastBad compares a track's URI with it; when they are equal the lookup is
     * skipped and only title and description are shown. Volatile, so a value written on one thread
     * is seen by reads on any other.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether the refresh action appears, whether onStop saves the playlist and whether onRestart
     * reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 as soon as both a playlist and the player are present.
     * onServiceConnected and refreshList each check it and clear it after their attempt, and
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu, kept only while needRefreshAction holds. It is null
     * before the menu is built and after the action was removed, which is why showRefreshSpinner
     * defers its work through refreshSpinnerPending.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps its refresh action. It is set when the playlist is expandable
     * and saved across recreation, because the menu is built again after onCreate.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. It is replaced whenever the manager reports a loaded or expanded
     * playlist. onServiceConnected may swap it for the service's own object when the two match, so
     * that afterwards both sides change the same current index and modes.
     */
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when the player stops or its
     * now-playing text changes.
     */
    private String statusText;
    /**
     * Background color that onToolbarSwatchReady last applied to the music controls.
     */
    private int toolbarColor;
    /**
     * String resource used as the track label in share text when a track yields no description; -1
     * until onCreate picks the default label.
     */
    int fallbackTitleRes;
    private PlaylistLoader cacheLoader;
    /**
     * Player service, taken from the binder when the connection is made. A disconnect leaves it
     * set, and only onDestroy clears it; most methods test it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * Cache service reference, set only by cacheConnection. The sweep task and several menu
     * actions use it directly when present, and the menu actions fall back to intents addressed to
     * AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    /**
     * Sound request waiting on a permission step. Type 1, 2 or 3 stands for ringtone, notification
     * or alarm, position is the playlist index, and -1 in both means no request. The type doubles
     * as the permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private int pendingSoundType;
    private int pendingSoundPosition;
    /**
     * Receivers registered in onStart and unregistered in onStop. A non-null field means it is
     * currently registered, which keeps onStart from registering it twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Preferred player type, read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tints set by applyToolbarColors. Playback buttons and time labels use the accent. The
     * shuffle and repeat indicators use the accent for an active mode and the inactive tint
     * otherwise.
     */
    private int accentColor;
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or unbind. bindRequested is
     * true from a bindService call until onStop unbinds. Both are checked before binding, so the
     * connection is bound once per start.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * True while cacheConnection is connected.
     */
    private boolean cacheBound;
    /**
     * Cache sweep running in the background; onStop cancels it, which stops its loop between
     * items.
     */
    private CacheSweepTask cacheSweepTask;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track menu and
     * the share action of the options menu. The constructor turns all of them on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * Visibility to apply on the next blink tick; it flips on every tick.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Info-dialog
     * work started by fetch callbacks is posted through it.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate; it stays -1 if no display was returned.
     */
    private int lastRotation;

    // Connection to the player service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The binder must be a ServiceBinder whose serviceRef holds the AudioService, or the cast
        // throws. The seek bar and the blinker are set up first, then the two playlists are
        // reconciled, then a pending autoplay runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Set up the seekbar, if there is one, to update itself periodically.
            updateSeekBar();

            // If it's paused, blink the current time
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            if (playlist != null && audioService != null) {
                // If service has a playlist, use it if it matches ours.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;

                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Service playlist not set yet; stuff with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Runs only inside this block, with a playlist present; without one the request
                // waits for refreshList.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Reflect shuffle and repeat modes in the UI
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared and audioService keeps its old reference, so a later
            // playTrackAt binds again instead of calling updateSeekBar.
            serviceBound = false;
        }
    };

    // Connection to the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service is switched to this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio273133_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cache is marked as gone here, but audioCacheService itself keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Blinks the current time indicator when paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label. blinkOn starts false, so the first tick hides
        // the label, the second shows it, and so on. stopBlinker makes the label visible again but
        // leaves blinkOn as it was.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Update the seek bar periodically while a track is playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms only while the service reports playing, so a pause
            // ends the chain and updateSeekBar later starts a new one. A position of -1 shows 0:00
            // in the label.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 in pendingSoundType and pendingSoundPosition means no sound request is pending.
     * fallbackTitleRes -1 means onCreate picks the default label, and lastRotation stays -1 until
     * onCreate reads the display.
     */
    public Audio273133() {
        fallbackTitleRes = -1;
        pendingSoundType = -1;
        pendingSoundPosition = -1;
        // The player type stays STREAM until onStart reads the stored preference.
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = -536870913;
        inactiveColor = -536870913;
        // Both flags start false, so the first onStart binds the player.
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareVisible = true;
        blinkOn = false;
        handler = new Handler();
        lastRotation = -1;
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)", and a stream item then gets a space and its url appended. Without a title
     * the url alone is used; without either, the text is empty and not put in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            content = item.title;
            // Only the fields present go inside the brackets, joined with ", ". For example, album
            // "B" with year "1999" gives "Song (B, 1999)", year alone gives "Song (1999)", and
            // none of the three leaves "Song".
            if (hasArtist || hasAlbum || hasYear) {
                content += " (";
                if (hasArtist) {
                    content += artist;
                    if (hasAlbum) {
                        content += ", " + album;
                    }
                    if (hasYear) {
                        content += ", " + year;
                    }
                } else if (hasAlbum) {
                    content += album;
                    if (hasYear) {
                        content += ", " + year;
                    }
                } else if (hasYear) {
                    content += year;
                }
                content += ")";
            }
            // A stream keeps its URI even when it has a title, separated by a single space.
            if (item.isStream()) {
                if (content.length() > 0) {
                    content += " ";
                }
                content += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            content = item.uri;
        }
        // The text is wrapped in the listening_to format string. An empty result returns "", so
        // each caller can pick its own fallback.
        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    /**
     * Stores the request first, so every later branch (rationale dialog, system dialog, result
     * callback) can read it. The type is passed as the request code, which is why
     * onRequestPermissionsResult switches on 1, 2 and 3. With the permission already held, the
     * sound is set at once and the request is cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        // Writing the sound file needs the external storage permission.
        pendingSoundType = type;
        pendingSoundPosition = position;

        int permCheck =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before; a confirm dialog then explains
            // the need before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the write permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Let system show a request permission dialog and
                                        // continue if user grants permission
                                        ActivityCompat.requestPermissions(
                                                Audio273133.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingSoundType
                                        );
                                        break;
                                    // Cancel, or any other button, drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingSoundPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                            }
                        }
                );
            } else {
                // Let system show a request permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            // No permission check needed; set sound now.
            switch (type) {
                // Types 1 to 3 map to the RingtoneManager sound types. Any other type sets nothing
                // but still clears the request.
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingSoundPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back as
     * PLAYLIST_LOADED, whose playlist PlaylistManagerReceiver takes from the manager, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion. onCreate passes 0 while track info is
     * showing or pending and a day otherwise; onRestart passes a day.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent playlistCheckIntent =
                new Intent(
                        "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio273133_PlaylistManager.class
                );

        playlistCheckIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273133_playlist.json");

        // Only reload the playlist if it is older than the indicated age.
        playlistCheckIntent.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistCheckIntent);
    }

    /**
     * Called from fetch callbacks. The task fields are cleared at once so a later cancel of the
     * progress dialog finds no task, and the dialog work is posted to the handler. That work
     * removes the progress dialog (id 3), so the next showDialog(3) builds a new one, then shows
     * the info dialog (id 2) from the fields set here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Null or the shared empty metadata gives a sheet with the item's title and no
                    // stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // With a stream title, the heading holds the item title, a blank line and
                        // the stream title. For example, item "Radio" and stream title "Song" give
                        // "Radio", an empty line, then "Song".
                        if (metadata.getTitle().length() > 0) {
                            // Include title
                            trackInfoTitle = item.title + eol + eol + metadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Build the shoutcast metadata section
                        String onlineStatus = metadata.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Five lines joined with the system line separator: status, current and
                        // unique listeners, peak, maximum and bitrate. A status of 0 reads as
                        // offline, and any other value as online.
                        trackInfoShoutcast = onlineStatus +
                                eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // The sheet built here has no artist, album or year, so those sections are
                    // hidden. The scroll is reset for the new sheet.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints whatever drawable is shown, using the accent. SEQUENTIAL also resets
     * the drawable to the shuffle icon before tinting it with the inactive color. Nothing happens
     * when the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, stores it and updates the
     * indicator. message is shown as a toast only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Choosing SHUFFLE reorders this playlist immediately; choosing SEQUENTIAL only changes
        // the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // The service's list is not shuffled again when p.hasSameTracks(playlist) holds, since that
            // list was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !p.hasSameTracks(playlist))) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode to prefs
        SharedPreferences preferences =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent
     * color. OFF shows the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode.
     * message is shown as a toast only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is told first, then the local playlist. With neither present, the stored
        // preference alone carries the mode into later playlists.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save repeat mode to prefs
        SharedPreferences preferences =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back or an outside tap reaches only the cancel listener, so callers clear pending state
     * in both.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener resultListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, resultListener)
                .setNegativeButton(android.R.string.cancel, resultListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows, so one of the two is visible. Each button is looked up once
     * and then reused.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playbackIsActive = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playbackIsActive) {
                // Playback is active at this playlist; hide the play button.
                playButton.setVisibility(View.GONE);
            } else {
                // Playback is NOT active at this playlist; show the play button.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playbackIsActive) {
                // Playback is active at this playlist; reveal pause button.
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                // Playback is NOT active at this playlist; suppress pause button.
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with an empty URL. Otherwise it checks the file at the path
     * the cache service maps the URL to.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0 &&
                new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * False for a null URI, so a track without one gets no status lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Request code 50 is matched in onActivityResult, which continues with the storage step when
     * the setting was granted. The package URI opens this app's own entry on the settings page.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        // "Write settings" cannot be granted from a permission dialog; the user is sent
        // to the system settings page instead.
        pendingSoundType = type;
        pendingSoundPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.fenvivo.kompilasilaguregeska"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingSoundPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundPosition = -1;
                    }
                }
        );
    }

    /**
     * Called after a new playlist arrives. If the service holds a playlist that differs from it
     * and does not match it, the method returns without touching the service. If the service has
     * no playlist, it simply receives the new one.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Carry the service's current track and playback state over to the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When the service already holds this very playlist object, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is still the service's current
                    // item. Otherwise the current item is searched in the new list, first by
                    // object, then by URI. For example, a service at index 3 whose current item
                    // now sits at position 5 ends at index 5; an item not found gives -1, which
                    // isValidIndex rejects, so the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            index = newPlaylist.indexOf(serviceAudioItem);
                            if (index == -1) {
                                // Not found by object equality; check by URL.
                                index = newPlaylist.indexOf(serviceAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached only when the service's playlist is this object or matches the new one.
                // The playback state is copied so the rows can show playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created lazily with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied. The accent then comes from the title color of the toolbar
     * theme, and stays unchanged if no such theme attribute resolves. The inactive tint starts as
     * the accent and is replaced by the theme's subtitle color when the theme exists. Every
     * control that the layout contains is then tinted.
     */
    private void applyToolbarColors(int toolbarMidColor) {
        // Without a given color, take the accent color from the toolbar theme.
        if (toolbarMidColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = toolbarMidColor;
        }

        // Inactive icons use the toolbar theme's subtitle color, else the accent color
        inactiveColor = (accentColor);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // If music controls are present, apply the matching color scheme now.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView)findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        labelView = (TextView)findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        labelView = (TextView)findViewById(R.id.time_total);
        if (labelView != null) {
            labelView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid position, not a live
     * stream, and for ringtones a cellular radio. Each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, folder and type. type must be a
     * RingtoneManager sound type, since getSoundTypeName throws for anything else.
     */
    private void setItemAsSound(int position, int type) {
        // External storage must be available to set a sound.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Try to get the selected item at the requested playlist position.
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                // Don't do this if it is a live stream
                if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Let a service copy the file and set it as the requested sound.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // There is no playlist; just toast it and give up.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on the first call and cached. A layout without the view makes the call
     * do nothing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The playlist's current index moves first, so the selection moves even when no item or no
     * service is found. The item comes from the adapter, and a missing adapter or item ends the
     * call. With a service, the service gets this playlist and a start intent carrying the index;
     * startService keeps the service running apart from the binding.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", position);
            startService(playIntent);

            // updateSeekBar sets the title only while this field is null, so clearing it makes
            // updateSeekBar fetch the new track's title from the service.
            trackTitleView = null;

            // If the connection dropped, the same intent is used to bind again, and
            // onServiceConnected then sets up the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        playIntent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                // Set up the seekbar even though the service is already running
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lower-cases the type, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * with the state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The manager fills the empty playlist skeleton from the four resource arrays and saves it to
     * the JSON file, because SAVE_AFTER_EXPANDING is true. It answers with PLAYLIST_EXPANDED or
     * with an ERROR_EXPANDING status. The spinner runs until one of those broadcasts arrives or
     * onStop hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio273133_PlaylistManager.class
                );
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio273133/playlist_756486_495624_273133";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The playlist goes to the manager through setCurrentPlaylist before the service starts.
        // The result comes back through getCurrentPlaylist in PlaylistManagerReceiver.
        Audio273133_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio273133_track_files
        );
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio273133_track_titles
        );
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio273133_track_descriptions
        );
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio273133_track_types
        );
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273133_playlist.json"
        );
        expandIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);

        // Show progress on the refresh action.
        showRefreshSpinner();
    }

    /**
     * The first call creates the adapter, with this activity as both click and menu listener;
     * later calls only hand the adapter the current playlist. Either way the list then scrolls to
     * the index that savePosition stored, 0 if none.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create and attach the adapter to the view
                AudioListAdapter audioListAdapter =
                        new AudioListAdapter(
                                this,
                                this,
                                Audio273133.this,
                                playlist,
                                R.layout.audio_list_row_audio273133
                        );
                recyclerView.setAdapter(audioListAdapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the user's previous place in the list
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If we have a pending need to start a track playing, let's do it.
            if (autoPlayPending && playlist != null && audioService != null) {
                // A pending autoplay starts track 0 only when the player is stopped, or is paused
                // on some other playlist; a player paused on this playlist is left to resume. The
                // request is dropped either way.
                boolean atSameAlbum = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !atSameAlbum)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default when nothing was stored; valueOf throws
     * IllegalArgumentException for a name that is no RepeatMode constant. The playlist, the
     * service and OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            preferences.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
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
     * The stored name wins, with SEQUENTIAL as the default; valueOf throws for an unknown name.
     * The fallback chain runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            preferences.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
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
     * Stores the first fully visible row, 0 when none is, under listIndex in this activity's own
     * preferences, where refreshList reads it back. With a playlist, the playback state name and
     * the current track index are stored too. Returns at once if the list is not set up yet.
     */
    private void savePosition() {
        if (layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            // No item is completely visible.
            index = 0;
        }

        // Save the user's current index so we can return to the list to the same point.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that matches this one, whether it is playing,
     * paused or stopped. The playback controls and the service receiver use it to ignore other
     * playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From Android 6 (v23), WRITE_SETTINGS has to be checked through the API.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Stopping also forces the label visible, so it does not stay hidden after a blink. Nothing
     * happens before the label has been found.
     */
    private void stopBlinker() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, so ringtones are refused there. A
     * missing TelephonyManager counts as having a radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item the request is remembered in refreshSpinnerPending and replayed by
     * onCreateOptionsMenu. The flag is also saved across recreation.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            refreshSpinnerPending = false;
        } else {
            // Show it once the menu item exists.
            refreshSpinnerPending = true;
        }
    }


    /**
     * Removing the action view brings the refresh icon back. The pending flag is cleared even
     * without a menu item, so the next menu build shows no spinner.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinnerPending = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop clears it. It is enabled only
     * while the service holds this playlist. Its maximum is then the track duration, the labels
     * show position and duration, and the progress updater is scheduled for one second later while
     * the player plays. Without a track only the progress is reset.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag moves playback only when this playlist is in the service, but the
                // time label follows the thumb in any case. Changes not made by the user are
                // ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar bar) {
                                // No implementation needed
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar bar) {
                                // No implementation needed
                            }
                        }
                );
                // The play or pause button follows whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through setCurrentPlaylist rather than the intent, so it must be set
     * before startService.
     */
    private void savePlaylist() {
        // The manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver ignores.
        Intent playlistCheckIntent =
                new Intent(
                        "com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio273133_PlaylistManager.class);
        playlistCheckIntent.putExtra(
                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME",
                "Audio273133_playlist.json"
        );
        Audio273133_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistCheckIntent);
    }

    /**
     * Does nothing before the blink timer exists.
     */
    private void startBlinker() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Both indicators follow the stored preferences, which setShuffleMode and setRepeatMode keep
     * up to date.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // TrackClickListener implementation
    @Override
    public final void onTrackClick(int position) {
        // Play the selected track.
        if (position >= 0) {
            // Only non-negative positions reach this line.
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // TrackMenuListener implementation
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the list position;
        // onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share. An invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add the track info item
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                );
            } else {
                // With no item at a valid position, a generic header is used and the track info
                // entry is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Do not offer to set a ringtone on a non-cellular device.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (notificationAllowed) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmAllowed) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareAllowed) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                );
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Retrieve a list of parent class names for this activity, if any.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings page that requestWriteSettingsPermission
        // opened. If the setting is now granted and a request is waiting, the storage permission
        // step follows; otherwise the request is dropped. Every code then reaches the superclass.
        if (requestCode == 50) {
            // Back from the write-settings page; retry the pending sound request if allowed.
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundPosition != -1) {
                    setSoundWithPermission(pendingSoundType, pendingSoundPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback buttons send action intents addressed to the service's class instead of calling its
     * methods, so the service runs each command through its start path. Play, pause and stop do
     * nothing until the service is connected.
     */
    @Override
    public void onClick(View view) {
        // Handle clicks for the music control buttons
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play the current track
                if (audioService != null) {
                    // Play hands this playlist over first, so pressing play switches the player to
                    // this list. The track index is the playlist's current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    playIntent.putExtra(
                            "com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    playIntent.putExtra(
                            "com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE",
                            0
                    );
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // Skip to the previous track
                if (isCurrentPlaylistPlaying()) {
                    // When the player holds this playlist, it moves the track itself. Otherwise
                    // only the local selection steps back and the list is redrawn. Next works the
                    // same way.
                    Intent prevIntent = new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Move to the previous track
                    playlist.previous();

                    // Refresh the list display to reflect moving the selection mark
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Skip to the next track
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
                } else if (playlist != null) {
                    // Move to the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Refresh the list display to reflect moving the selection mark
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between the two modes and shows each change as a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }

            } else if (id == R.id.indicator_repeat) {
                // Step the repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three
                // presses starting at OFF end at OFF again.
                switch (repeatMode) {
                    case OFF:
                        // Set single-track repeat
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        // Set repeat-all
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        // Set repeat-off
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list position set when the menu was built, and INVALID_POSITION skips all
     * handling. Recognised groups return true even when their flag is off or nothing could be
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                // Sound groups need two grants in turn: the write-settings permission through the
                // settings page, then the storage permission through setSoundWithPermission.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            // Ask the user for the write-settings permission first
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            // Ask the user for the write-settings permission first
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            // Ask the user for the write-settings permission first
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        // The share text comes from describeTrack, with the fallback label when
                        // that text is empty. The share activity starts only when a text was
                        // built.
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem shareTrack = playlist.getItem(itemId);
                            if (shareTrack != null) {
                                String title = describeTrack(shareTrack);

                                // Sharing something that does not have a title is not too useful, so
                                // force one.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, fallbackTitleRes));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                // Info is fetched in two stages. The item is stored here, showDialog(3) shows the
                // progress dialog, and onPrepareDialog starts the fetch, whose result later opens
                // dialog 2.
                case 6:
                    // Display track info for the selected track
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            track.type.isLive();
                            gettingTrackInfo = track;
                            showDialog(3);
                        }
                    }
                    return true;
                // A bound cache service downloads directly. Otherwise a DOWNLOAD intent to
                // AudioCacheService carries the URI and the autoplay flag. Live streams and items
                // that cannot be downloaded are skipped.
                case 11:
                    // Download the selected track and play it when complete.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                downloadIntent.putExtra(
                                        "com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        audioItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY",
                                        true
                                );
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Same as group 11, but with autoplay off.
                case 12:
                    // Download the selected track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent(
                                                "com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                downloadIntent.putExtra(
                                        "com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        audioItem.uri
                                );
                                downloadIntent.putExtra(
                                        "com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY",
                                        false
                                );
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Cancel the download of the selected track.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Both groups play the chosen track.
                case 14:
                case 15:
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                // Pause, and stop in group 17, act only when the chosen row is the current track
                // of this playlist inside the player, so other rows cannot interrupt playback.
                case 16:
                    // Pause only if the selected item is the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(pauseIntent);
                    }
                    return true;
                case 17:
                    // Stop only if the selected item is the current track
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(stopIntent);
                    }
                    return true;
                // For the track in play, the player seeks to 0. With a cache service, the stored
                // progress for that URI is set to 0 as well. The list is redrawn only if something
                // was reset.
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack =
                                playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrent(itemId);
                        boolean resetPlaybackPosition = false;
                        if (playingThisTrack) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            }
                            resetPlaybackPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(itemId), 0);
                            resetPlaybackPosition = true;
                        }

                        // Force a refresh to get the current state display handled.
                        if (resetPlaybackPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes through the bound cache service or, without it, through a DELETE intent
                // carrying the URI.
                case 19:
                    // Delete the selected file from the cache.
                    if (playlist != null) {
                        AudioItem entryToDelete = playlist.getItem(itemId);
                        if (entryToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(entryToDelete.uri);
                            } else {
                                Intent deleteFileIntent =
                                        new Intent(
                                                "com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                deleteFileIntent.putExtra(
                                        "com.fenvivo.kompilasilaguregeska.extra.FROM_URI",
                                        entryToDelete.uri
                                );
                                startService(deleteFileIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here. The controls are inflated before their buttons are looked up, and the
     * list is set up before refreshList may run. Saved state is read before choosing how to load
     * the playlist, because a shown or pending info dialog forces a fresh load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set title text for specific activity
        setToolbarTitle(R.string.Audio273133_activity_title);

        // The stub becomes the music controls layout; NO_ID lets the inflated layout keep its own
        // id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Enable the music controls, if present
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view. setHasFixedSize tells it that changes to its
        // rows do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the constructor's value for no label chosen yet.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // Set when a saved info fetch was interrupted; it forces the playlist reload below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restore the status text if any.
                setTrackTitle(statusText);
            }

            // These flags are restored before the playlist branch below, which may overwrite
            // needRefreshAction and playlistExpandable.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // Three cases. With the manager neither loading nor expanding and resource tracks present,
        // the playlist manager loads it and a refresh action is shown. With no such resources,
        // the playlist is built from the resource arrays right now. While it loads or expands, no load
        // starts here and only the spinner reflects a running expansion.
        if (!Audio273133_PlaylistManager.isLoadingOrExpanding(this)) {
            // Use expandable playlist resources if they are there.
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio273133_track_types,
                            R.array.Audio273133_track_files
                    );

            if (playlistExpandable) {
                // Require the refresh action
                needRefreshAction = true;

                // Reload regardless of age while track info is being shown or fetched.
                loadPlaylistIfStale(
                        showingTrackInfo || trackInfoPending ?
                                0 :
                                DateUtils.DAY_IN_MILLIS
                );
            } else {
                // No expandable playlist resources; build the playlist from the arrays.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio273133/playlist_756486_495624_273133";
                playlistBuilder =
                        playlistBuilder.addTracks(
                                this,
                                R.array.Audio273133_track_files,
                                R.array.Audio273133_track_titles,
                                R.array.Audio273133_track_descriptions,
                                R.array.Audio273133_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Playlist already being loaded; put a refresh action if resources are there.
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio273133_track_types,
                                R.array.Audio273133_track_files
                        );

                needRefreshAction = playlistExpandable;
            }

            // Show the spinner if an expansion is running.
            if (Audio273133_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Rotation of the default display, read once here.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Initialize to base colors
        applyToolbarColors(-1);
    }

    /**
     * Id 2 is the info sheet, built once and refilled by onPrepareDialog; its OK and cancel clear
     * showingTrackInfo so it is not restored after recreation. Id 3 is an indeterminate progress
     * dialog; its cancel stops the fetch and removes the dialog, so the next request builds a
     * fresh one and restarts the fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when shareVisible holds and removed otherwise. The
     * refresh item is kept only when needed, and a spinner requested earlier is shown now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                // A spinner was requested before the menu existed; show it now.
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running info fetch is cancelled and the player reference dropped; the blinker is stopped
     * so it no longer touches the label.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If there is a task in progress, cancel it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // The blinking time stops with the screen.
        progressBlinker.stop();

        audioService = null;
    }

    /**
     * Refresh stores the list position first, so refreshList can scroll back once the expanded
     * playlist arrives. The shuffle items leave consumed false, so they also pass to the
     * superclass. The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Collect the current position so it may be restored
                savePosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case R.id.stop:
                // Handle menu item to stop audio play
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share prefers the player's current track: its title wrapped in listening_to
                // unless it is empty or the no_track text, with a stream's URI appended. Without a
                // track, the selected playlist item is described, and an empty result falls back
                // to the default label.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Sharing a currently-playing track takes precedence
                    title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing any track, but there is a selected track; share it
                    title = describeTrack(playlist.getCurrentItem());
                }

                // Sharing something that does not have a title is not too useful, so force one.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, LabelFormatter.getLabel(this, fallbackTitleRes));
                }

                // Trigger the requested action
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);

                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position.
        savePosition();

        retainingInstance = false;
    }

    /**
     * Runs before every show of a managed dialog. For id 2 it fills the sheet from the stored
     * strings. For id 3 it starts the background fetch, whose callbacks remove dialog 3 and open
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Prepare dialog for showing
        switch (id) {
            // Each optional section has a heading, a divider line and a text. All three show only
            // when the section's string is non-empty and are hidden otherwise, so a sheet reused
            // for another track keeps no stale section.
            case 2:
                // Fill in the fields as needed.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the title
                    TextView title =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Fill in the optional fields as-available.
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById( R.id.artist_line);
                    TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById( R.id.album_line);
                    TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById( R.id.year_line);
                    TextView yearText =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast Metadata
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to last known position.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the view has been laid out
                            // with its new text.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Get the metadata or file information as a background task; the task
                // shows the track info dialog when it is done.
                if (gettingTrackInfo != null) {
                    final AudioItem item = gettingTrackInfo;
                    // Live streams query the stream's status page. Files are read for their tags,
                    // either from the app's assets or through the URI.
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            gettingTrackInfo = item;

                            // Parse the stream's status page off the UI thread.
                            TrackResolver.TrackResolverCallback listener =
                                    new TrackResolver.TrackResolverCallback() {
                                        @Override
                                        public final void onResolved(
                                                final TrackData metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        // A page that came back (-1, it did not parse; -3, the body
                                        // of an HTTP error) is kept. Without an answer (-2) the
                                        // error toast replaces the progress dialog.
                                        @Override
                                        public final void onError(
                                                final String html,
                                                final int code) {
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = html;
                                                showTrackInfo(item, StreamMetadata.empty());
                                            } else {
                                                trackInfoTask = null;
                                                gettingTrackInfo = null;
                                                handler.post(new Audio273133ToastTask(Audio273133.this));
                                            }
                                        }
                                    };
                            // The task is kept in trackInfoTask so the progress dialog's cancel
                            // can stop it.
                            TrackResolver liveStreamInfoTask = new TrackResolver(listener);
                            trackInfoTask = liveStreamInfoTask;
                            liveStreamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // The last request for this URL failed; show what is known.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public final void onTrackInfo(
                                            final TrackInfo trackInfo) {
                                        // The sheet shows the file's tags. A file that could not
                                        // be read (null) has none, so only title and description
                                        // show.
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                };
                        // Assets are opened as file descriptors under the playlist folder; for
                        // example, folder "Audio273133" and URI "a.mp3" give "Audio273133/a.mp3".
                        // openFd throws IOException for an asset that is missing or stored
                        // compressed.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String trackUrl = item.uri;
                                // A screen recreated while its playlist loads again reads
                                // from the folder its id names.
                                String folder = playlist != null ? playlist.folder : "Audio273133";
                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                            } catch (IOException e) {
                                // The asset could not be opened; treat as unavailable.
                                e.printStackTrace();
                                // On failure both fields are cleared so the saved state does not
                                // start the fetch again. Showing title and description is posted,
                                // so it runs after onPrepareDialog has returned.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other files go to MetadataFetchTask with their URI.
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Requested track info is no longer available.
                    if (handler != null) {
                        // The removal is posted, so it runs after the dialog's preparation has
                        // returned.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subItem =
                        submenu.findItem(
                                (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type from setSoundWithPermission, and an empty result
     * array means the request was cancelled. The pending request is cleared after every result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingSoundPosition = -1;
    }

    /**
     * Only an expandable playlist is refreshed here. A manager status of EXPANDED runs the
     * expansion again, SAVED reloads the saved file if it is over a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio273133_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
     * written only while the sheet is showing; otherwise onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending. Its presence on restore sets trackInfoPending
        // in onCreate.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action, so the player is created if needed and its position can be
     * shown; bindRequested blocks a second bind until onStop. The three receivers are registered
     * only while their fields are null, and the seek bar is refreshed last with whatever service
     * is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it is not bound, to monitor the playback position.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent(
                    "com.fenvivo.kompilasilaguregeska.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            playIntent.putExtra(
                    "com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    playIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        // Register for player state broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for set-ringtone broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver =
                    new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                    new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // After the superclass call, state is written back, then the bindings and receivers from
        // onStart are released.
        super.onStop();
        // Expandable playlists are written back when the activity leaves the screen, except while
        // a save or an expansion is already queued.
        if (playlistExpandable && !Audio273133_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist unless a save is already pending.
            savePlaylist();
        }

        // Stop our handlers
        if (cacheSweepTask != null) {
            cacheSweepTask.cancel(true);
            cacheSweepTask = null;
        }

        // Unbind the service
        if (bindRequested) {
            // unbindService is called only once bindService was, connected or not; unbinding a
            // connection that was never bound throws IllegalArgumentException.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister for receiving media-player-broadcasts
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for receiving set-ringtone-broadcasts
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references
        trackTitleView = null;
        // Dropping the cached seek bar and title view makes updateSeekBar and setTrackTitle look
        // them up again after the next start.
        seekBar = null;

        // Restore refresh button to enabled state.
        hideRefreshSpinner();
    }

    /**
     * A toolbar color of -1 leaves the controls' background unchanged. The image color goes to
     * applyToolbarColors, where -1 likewise means taking the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarMidColor, int imageMidColor) {
        // Set the toolbar color on the music controls
        if (toolbarMidColor != -1) {
            toolbarColor = toolbarMidColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(imageMidColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both result actions are accepted and ignored, so setting a sound gives no feedback on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Receives the results of the set-ringtone service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's answers, and PLAYLIST_NOT_LOADED starts an expansion. For a loaded or
     * expanded list, playbackSync is computed before the field is replaced, because it compares
     * the service's playlist with the old one. The stored modes are then applied to the new list,
     * which is merged with the service, shown, and handed to the service when playbackSync holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playbackSync;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist p;
            if ("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it plays ours or none
                playbackSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();

                // Load the pending playlist
                p = Audio273133_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // A loaded list is saved back right away. An expanded one is not saved here,
                    // since the manager saves it after expanding.
                    savePlaylist();

                    if (playbackSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();
                    // A player paused on this playlist gets the blinking time label again.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service if it plays ours or none
                playbackSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                repeat = getRepeatMode();
                shuffle = getShuffleMode();

                // Load the pending playlist
                p = Audio273133_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeWithServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playbackSync) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                hideRefreshSpinner();
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed.
            } else if ("com.fenvivo.kompilasilaguregeska.Audio273133.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra(
                                "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS"
                        );
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Expansion failed; stop spinning so the user can retry.
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another screen's
     * playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receives player state changes from the audio service

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = isCurrentPlaylistPlaying();
            if (playing) {
                // Only handle broadcasts while the service plays this activity's playlist
                if ("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                    intent.getIntExtra(
                            "com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE",
                            0
                    );
                    // The STATE extra must be a PlaybackState name; a missing or unknown value
                    // makes valueOf throw.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time.
                        // Stopped resets the bar and shows play. Playing restarts the seek bar
                        // updates. Paused starts the blinking label.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);

                            stopBlinker();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            // stop the blinker and make sure the time stays visible
                            stopBlinker();

                            // A stopped player clears the title unless the title already shows the
                            // no_track text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinker();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start the current time blinker
                            startBlinker();
                            break;

                        default:
                            break;
                    }
                    // Any state change redraws the list, so the rows show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION",
                                0
                        );
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. Otherwise the text becomes an empty title only
                    // when a service exists, is stopped, and statusText is set and is not
                    // no_track. For example, a stopped player whose title showed "Song" gets an
                    // empty title, while a playing one shows the new text.
                    String text =
                            intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        // While stopped, clear the text unless it already shows 'no track'.
                        if (!(audioService == null ||
                                audioService.getPlaybackState() != AudioService.PlaybackState.Stopped ||
                                statusText == null ||
                                statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * owner must be set before execute, because doInBackground reads the playlist and both
     * services through it on a background thread. The result is a Boolean that tells onPostExecute
     * whether any cache entry changed and the list needs redrawing.
     */
    final class CacheSweepTask extends AsyncTask {
        Audio273133 owner;

        @Override
        protected final Object doInBackground(Object[] voids) {
            // Bring the cache state of each playlist item in line with the files and the player.
            boolean needRefresh;
            // Without a playlist or a cache service, nothing is checked and false is returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheCleanupEnabled = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's current item, and the current-track branch below is
                    // skipped because sameAlbum is false.
                    boolean sameAlbum = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = sameAlbum ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    needRefresh = false;
                    // The loop tests isCancelled before each item, so the cancel from onStop stops
                    // it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // The downloaded flag is cleared when cleanup is off or the cached
                                // file is missing.
                                if (cacheItem.downloaded && !(cacheCleanupEnabled && owner.isCachedFileAvailable(url))) {
                                    // Marked as downloaded but the file is missing
                                    owner.audioCacheService.setDownloaded(url, false);
                                    needRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are restarted only when auto download is on and
                                // the item can be downloaded. An entry marked playing or streaming
                                // that is no longer the current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAlbum || !isCurrentItem)) {
                                    // Not the track in play any more
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // The current track's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (sameAlbum && isCurrentItem) {
                                // Reflect the state of the track in play
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded files are checked.
                    int size = owner.playlist.size();
                    needRefresh = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url) &&
                                    owner.audioCacheService.getItem(url).downloaded &&
                                    !(cacheCleanupEnabled && owner.isCachedFileAvailable(url))) {
                                owner.audioCacheService.setDownloaded(url, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else {
                needRefresh = false;
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
            // No action needed.
        }

        @Override
        protected final void onPostExecute(Object aBoolean) {
            // Refresh the list if any item's state changed.
            Boolean needRefresh = (Boolean)aBoolean;
            // Nothing is redrawn after a cancel or when no entry changed. The cast relies on
            // doInBackground returning a Boolean, which each of its paths does.
            if (!isCancelled() && needRefresh && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
