/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps the on-screen
 * controls in step with that service. The list comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio273129_PlaylistManager, which loads, expands and saves
 * a JSON copy and answers through broadcasts caught by PlaylistManagerReceiver. The playlist field
 * is the shared state: the adapter, the service, the cache task and the menus all read it, and
 * onServiceConnected and syncServicePlaylist decide which Playlist object the screen and the
 * service share. Service broadcasts drive the seek bar, title and play or pause buttons, while
 * shuffle and repeat modes persist in shared preferences. Context menu items start track-info
 * dialogs, cache downloads and a permission chain that ends in SetRingtoneService.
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
 * Activity to show a list of playable audio files
 */
public class Audio273129 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * String resource for the fallback label used in share text when no track title is known; -1
     * until onCreate resolves it through LabelFormatter.
     */
    private int fallbackTitleRes = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it under "StatusText". The Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Request code of a pending ringtone, notification or alarm request: 1, 2 or 3, or -1 when
     * nothing is pending. It travels with pendingTrackIndex, and every path that drops or
     * completes the request resets both to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the track waiting for a permission or settings grant; -1 when no
     * request is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart; the play and bind intents built here put
     * 0 in their PLAYER_TYPE extra regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for active controls; the start value is replaced by applyThemeColors during onCreate
     * and again whenever the toolbar swatch arrives.
     */
    private int highlightColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyThemeColors derives
     * it from the theme's subtitle color, falling back to highlightColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onServiceDisconnected. Nearly every caller checks it for null first.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, download and delete requests go to
     * AudioCacheService through startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending turns true when
     * bindService is called and is the flag onStop uses to decide whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheCleanupTask cacheCleanupTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog for id 2; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved while the dialog is showing and replayed by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. fillTrackInfo or the tag listener writes
     * them before showDialog(2), and all of them go into the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up; non-null
     * means a fetch is in progress, and it is saved under "GettingTrackInfo" so a recreated screen
     * knows that.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by every completion path.
     */
    AsyncInfoTask trackInfoTask;
    /**
     * Written from the resolver's onError callback for codes -3 and -1 and compared against a
     * track uri by hasNewBadHtml; volatile so a write from one thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * These flags gate both the context menu entries added in onCreateTrackMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track list is managed by Audio273129_PlaylistManager; onStop then saves it and
     * onRestart may reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; whichever of
     * onServiceConnected or refreshAdapter sees both first plays and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system retains state for a configuration change and cleared on the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh toolbar item, or null when the menu is not yet built or has no refresh action;
     * startRefreshAnimation needs it to show the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start it; saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners reset it, and
     * onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The track list shown by the adapter. It may be replaced by the service's own matching object
     * or by one delivered from the playlist manager, so other code must not hold on to an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the time-label blink: when false the next tick hides the label, when true it shows
     * it.
     */
    private boolean blinkOn = false;
    /**
     * Created once in the constructor, so start and stop calls elsewhere never meet a null timer.
     */
    private BlinkTimer blinker;
    /**
     * Created with the activity on its main thread, so posted runnables touch views and dialogs on
     * that thread.
     */
    private final Handler handler = new Handler();
    private static boolean sFirstRun = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Screen rotation read during onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;

    /**
     * The constructor only builds the blink timer; all view and service setup waits for onCreate
     * and onStart.
     */
    public Audio273129() {
        this.blinker = new BlinkTimer(new Runnable() {
            // Each tick flips the time label between VISIBLE and INVISIBLE. INVISIBLE
            // keeps its layout space, so the controls do not shift while blinking.
            public final void run() {
                // The time label is found lazily by setCurrentTimeText, so early ticks may find no
                // view and leave blinkOn unchanged.
                if(Audio273129.this.currentTimeView != null) {
                    if(Audio273129.this.blinkOn) {
                        Audio273129.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio273129.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio273129.this.blinkOn = !Audio273129.this.blinkOn;
                }

            }
        });
    }

    /**
     * Always asks for the toolbar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Window colors are left to the base class.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the audio_main layout; every findViewById in onCreate depends on the ids it holds.
     */
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved state, then chooses how the playlist arrives:
     * from an ongoing manager load, a new manager load, or built here from resources.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio273129_activity_title);
        // On a second pass the stub is already replaced and findViewById returns null, so
        // inflation happens once.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in the music_controls layout.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other controls are looked up once here.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Every control shares this activity as listener, and onClick tells them apart by view id.
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; a missing one fails on the next line. Fixed size
        // lets the list skip re-measuring when items change.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // -1 means not yet resolved, so a label set earlier is kept.
        if(this.fallbackTitleRes == -1) {
            this.fallbackTitleRes = LabelFormatter.getDefaultLabel(this);
        }

        // True when a fetch or an open info dialog is being restored; it forces a fresh playlist
        // load below.
        boolean gettingTrackInfo = false;
        // Each key read here is written under the same name in onSaveInstanceState; a renamed key
        // silently restores null or false.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means the progress dialog was up, which counts the same as
            // an open info dialog.
            gettingTrackInfo = this.trackInfoItem != null?true:this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen before any service broadcast arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is not requested on creation; the flag is reset so a recreated screen does not
        // start track 0.
        this.autoPlayPending = false;
        // A manager load still running from an earlier instance is not repeated; its broadcast
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if(Audio273129_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                // Only a fresh start computes the flags here; after recreation they came from the
                // bundle. Both fields get the same value, so an expandable list gets the refresh
                // action.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273129_track_types, R.array.Audio273129_track_files);
            }

            // During an expansion the spinner is requested; if the menu is not built yet,
            // startRefreshAnimation just marks it pending for onCreateOptionsMenu.
            if(Audio273129_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            // Nothing is loading, so the expandable check decides between asking the manager and
            // building the list synchronously here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio273129_track_types, R.array.Audio273129_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: an info dialog that was open passes 0; otherwise DAY_IN_MILLIS,
                // 86,400,000 ms, is the accepted age of the saved copy.
                long maxAge = 0L;
                // A track info sheet that was open, or still being fetched, makes the load pass a
                // max age of 0. Otherwise it passes 24 hours.
                if(!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
                // receiver expand the list from resources.
                this.loadPlaylist(maxAge);
            } else {
                // The four resource arrays are read together, so entry i of each describes the
                // same track. The playlistId is the same string expandPlaylist uses, and the modes
                // come from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio273129/playlist_756486_495624_273129";
                builder = builder.addTracks(this, R.array.Audio273129_track_files, R.array.Audio273129_track_titles, R.array.Audio273129_track_descriptions, R.array.Audio273129_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                // Creates the adapter on first use and scrolls to the saved list position.
                this.refreshAdapter();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad loads into contentAdLayout; the cast assumes that view is a LinearLayout.
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks for colors from the toolbar theme; onToolbarSwatchReady may later call again
        // with a concrete title color.
        this.applyThemeColors(-1);
    }

    /**
     * Yields "audio_event"; lower-casing the literal makes the event name lower case.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The analytics title is the same string resource as the toolbar title.
     */
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273129_activity_title);
    }

    /**
     * For example, title "Song" with artist "A" and year "1999" gives "Song (A, 1999)", and with
     * album "B" and no artist it gives "Song (B)". showsUri appends a space and the uri. An empty
     * title uses the uri alone, and a null item or missing uri gives empty text. A non-empty result
     * is passed through listening_to; an empty one stays empty, for the caller's fallback label.
     */
    private String getListeningToText(AudioItem item) {
        // Starts empty, so a null item falls through to the empty result.
        String trackTitle = "";
        if(item != null) {
            trackTitle = item.title;
            // A null or empty title skips the whole suffix logic and uses the uri instead.
            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present; example: only year "1999" gives "Song (1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if(hasArtist) {
                        trackTitle = trackTitle + artist;
                        if(hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasAlbum) {
                        trackTitle = trackTitle + album;
                        if(hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if(hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                // Only stream items get their uri appended, since a stream address is what a
                // listener can follow.
                if(item.isStream()) {
                    if(trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }
            } else {
                // With no title the uri stands alone, and the result never stays null, so the
                // length check at the end is safe.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        // Example: title "Song" with artist "A" becomes the listening_to string formatted with
        // "Song (A)".
        return trackTitle.length() > 0 ? this.getString(R.string.listening_to, trackTitle) : "";
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached.
     */
    protected boolean isParentReachable() {
        return sParentChecker.check(this, "material");
    }

    /**
     * Class names of possible parent screens come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs each time showDialog is called for an id. For id 2 it copies the trackInfo fields into
     * the dialog views; for id 3 it starts the metadata fetch for trackInfoItem.
     */
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Each optional section shows its heading, divider line and text only for a non-empty
            // value. Otherwise all three are set to GONE, so no empty headings appear.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }

                    if(descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }

                    if(descText != null) {
                        descText.setText(this.trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the newly set text has been laid
                        // out; before layout the scroll range would still be zero.
                        final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(sv != null) {
                            sv.post(new Runnable() {
                                public final void run() {
                                    sv.scrollTo(0, Audio273129.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }

                    if(descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }

                    if(descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Kept in a final local because the callbacks below clear trackInfoItem before they
            // use the item.
            final AudioItem ai = this.trackInfoItem;
            if(ai != null) {
                // Live streams fetch server metadata through TrackResolver; other items read tags
                // from their file.
                if(ai.type.isLive()) {
                    // The network lookup is skipped when the uri equals lastBadHtml, and the
                    // dialog opens with empty metadata.
                    if(this.hasNewBadHtml(ai.uri)) {
                        this.trackInfoItem = ai;
                        TrackResolver.TrackResolverCallback infoHandler = new TrackResolver.TrackResolverCallback() {
                            public void onResolved(TrackData metadata) {
                                Audio273129.this.showTrackInfo(ai, metadata);
                            }

                            // The page that could not be read is kept, and the progress gives way to the error toast.
                            public void onError(String html, int code) {
                                // Only error codes -3 and -1 are remembered in lastBadHtml; every
                                // error code clears the running task and the item.
                                if(code == -3 || code == -1) {
                                    Audio273129.this.lastBadHtml = html;
                                }
                                Audio273129.this.trackInfoTask = null;
                                Audio273129.this.trackInfoItem = null;
                                // The toast is posted so it shows on the main thread after the
                                // callback returns.
                                Audio273129.this.handler.post(new Audio273129ToastTask(Audio273129.this));
                            }
                        };
                        TrackResolver liveTask = new TrackResolver(infoHandler);
                        this.trackInfoTask = liveTask;
                        liveTask.execute(new String[]{ai.uri});
                    } else {
                        this.showTrackInfo(ai, StreamMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = ai;
                    // The listener fills the fields directly instead of going through
                    // fillTrackInfo, so file tags replace the empty artist, album and year that
                    // fillTrackInfo would set.
                    TrackInfoListener infoHandler = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // A file that could not be read has no tags.
                            String title = trackInfo != null ? trackInfo.title : null, album = trackInfo != null ? trackInfo.album : null;
                            String artist = trackInfo != null ? trackInfo.artist : null, year = trackInfo != null ? trackInfo.year : null;
                            Audio273129.this.trackInfoTask = null;
                            Audio273129.this.trackInfoItem = null;
                            // The progress dialog is removed, not only dismissed, so the next
                            // request builds a fresh one and runs onPrepareDialog again.
                            Audio273129.this.removeDialog(3);
                            // A tag title wins; example: no tag title falls back to the playlist
                            // title of the item.
                            Audio273129.this.trackInfoTitle = title != null && title.length() > 0 ? title : ai.title;
                            Audio273129.this.trackInfoAlbum = album;
                            Audio273129.this.trackInfoArtist = artist;
                            Audio273129.this.trackInfoYear = year;
                            // An empty shoutcast string hides that section in onPrepareDialog.
                            Audio273129.this.trackInfoShoutcast = "";
                            Audio273129.this.trackInfoDescription = ai.description;
                            Audio273129.this.trackInfoScrollY = 0;
                            Audio273129.this.showingTrackInfo = true;
                            Audio273129.this.showDialog(2);
                        }
                    };
                    // Bundled assets are opened from the asset folder; any other source goes
                    // through MetadataFetchTask with its uri.
                    if(ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = ai.uri;
                            // A screen recreated while its playlist loads again reads from the folder its id names.
                            String folder = this.playlist != null ? this.playlist.folder : "Audio273129";
                            // Example: folder "Audio273129" and uri "song.mp3" give
                            // "Audio273129/song.mp3"; a null or empty folder leaves "song.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        Audio273129.this.showTrackInfo(ai, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(infoHandler);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{ai.uri});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio273129.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Builds the two managed dialogs: id 2 holds the track info and id 3 is the spinner shown
     * while fetching it. Their contents are filled later in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Clearing the flag stops onSaveInstanceState and onCreate from treating
                        // the dialog as open.
                        Audio273129.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio273129.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the fetch and removes the dialog so its
                        // callbacks do not reopen anything.
                        if(Audio273129.this.trackInfoTask != null) {
                            Audio273129.this.trackInfoTask.cancel(true);
                            Audio273129.this.trackInfoTask = null;
                            Audio273129.this.trackInfoItem = null;
                            Audio273129.this.removeDialog(3);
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
     * Builds the menu from audio_list_options_menu, then removes share or refresh when this screen
     * does not use them.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Capturing refreshMenuItem here lets a spinner requested earlier appear now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinnerPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked submenu items always mirror the stored
     * modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
        if(menuShuffle != null) {
            SubMenu subMenu = menuShuffle.getSubMenu();
            if(subMenu != null) {
                int checkedItemId = this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(checkedItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
        if(menuRepeat != null) {
            SubMenu subMenu = menuRepeat.getSubMenu();
            if(subMenu != null) {
                // Defaults to the off item, and the switch picks the item for the stored repeat
                // mode.
                int checkedItemId = R.id.repeat_mode_off;
                switch(this.loadRepeatMode()) {
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                }

                MenuItem item = subMenu.findItem(checkedItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A bgColor of -1 means no swatch color, which keeps the control bar's current background.
     */
    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout buttons = (LinearLayout)this.findViewById(R.id.music_controls);
            if(buttons != null) {
                buttons.setBackgroundColor(this.toolbarColor);
            }
        }

        // A titleTextColor of -1 makes applyThemeColors fall back to the toolbar theme.
        this.applyThemeColors(titleTextColor);
    }

    /**
     * Handles toolbar items; handled decides whether super.onOptionsItemSelected still gets the
     * item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        boolean handled = false;
        boolean consumed;
        String shareText;
        Intent si;
        switch(menuId) {
            // This screen reports no current track for this item.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is stored before expanding so refreshAdapter can return the
                // list to the same row.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item falls through to super.
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                handled = true;
                shareText = "";
                // A service with a track supplies the text, skipping its no_track placeholder
                // title; a stream adds its uri.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isStream()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningToText(this.playlist.getCurrentItem());
                }

                // Empty text becomes the listening_to string with the fallback label, so the share
                // sheet never gets an empty message.
                String message = shareText.length() == 0 ? this.getString(R.string.listening_to, LabelFormatter.getLabel(this, this.fallbackTitleRes)) : shareText;
                si = new Intent(Intent.ACTION_SEND);
                si.setType("text/plain");
                si.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(si);
                break;
            // The shuffle items leave handled false, so super still sees them after the mode
            // changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                // Stopping goes through a service intent; nothing happens before the service is
                // bound.
                if(this.audioService != null) {
                    si = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(si);
                }
        }

        if(handled) {
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * Each context entry carries the track position as its item id and the action as its group id;
     * an id of -1 is left to super.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean consumed = false;
        if(index == -1) {
            consumed = super.onContextItemSelected(item);
        } else {
            AudioItem ai;
            Intent si;
            boolean isCurrent;
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 are ringtone, notification and alarm. Without WRITE_SETTINGS
                    // the settings prompt runs first and onActivityResult resumes the request.
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(1, index);
                        } else {
                            this.requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(2, index);
                        } else {
                            this.requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(3, index);
                        } else {
                            this.requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        si = null;
                        if(this.playlist != null) {
                            ai = this.playlist.getItem(index);
                            if(ai != null) {
                                String text = this.getListeningToText(ai);
                                // Empty text from getListeningToText falls back to the label, the
                                // same rule as the toolbar share item.
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, LabelFormatter.getLabel(this, this.fallbackTitleRes));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                si = sendIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(si != null) {
                            this.startActivity(si);
                        }
                    }
                    break;
                // Group 6 opens the progress dialog; onPrepareDialog reads trackInfoItem to start
                // the fetch.
                case 6:
                    if(this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if(ai != null) {
                            ai.type.isLive();
                            this.trackInfoItem = ai;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        // Group 11 downloads and auto-plays, group 12 only downloads. Both need a
                        // downloadable, non-live item; without a bound cache service the request
                        // goes to AudioCacheService by intent with the uri and AUTOPLAY extras.
                        if(ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(ai.uri, false, true);
                            } else {
                                si = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                si.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", ai.uri);
                                si.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", true);
                                this.startService(si);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if(ai != null && ai.isDownloadable() && !ai.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(ai.uri, false, false);
                            } else {
                                si = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                si.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", ai.uri);
                                si.putExtra("com.fenvivo.kompilasilaguregeska.extra.AUTOPLAY", false);
                                this.startService(si);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if(this.playlist != null && this.cacheService != null) {
                        ai = this.playlist.getItem(index);
                        if(ai != null) {
                            this.cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(index);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        isCurrent = samePlaylist && this.playlist.isCurrent(index);
                        if(isCurrent) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        isCurrent = samePlaylist && this.playlist.isCurrent(index);
                        if(isCurrent) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    // Restart: the current track seeks to 0 and its cached progress resets;
                    // another track only resets cached progress, which needs the cache service.
                    // The list is redrawn when anything changed.
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        isCurrent = samePlaylist && this.playlist.isCurrent(index);
                        if(isCurrent) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if(this.cacheService != null) {
                                String uri = this.playlist.getUriAt(index);
                                this.cacheService.setProgress(uri, 0);
                            }
                        } else if(this.cacheService != null) {
                            String uri = this.playlist.getUriAt(index);
                            this.cacheService.setProgress(uri, 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        ai = this.playlist.getItem(index);
                        if(ai != null) {
                            // Deleting prefers the bound cache service and otherwise sends a
                            // DELETE intent with the uri.
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(ai.uri);
                            } else {
                                si = new Intent("com.fenvivo.kompilasilaguregeska.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                si.putExtra("com.fenvivo.kompilasilaguregeska.extra.FROM_URI", ai.uri);
                                this.startService(si);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly, skipping the consumed flag.
                    return super.onContextItemSelected(item);
            }

            consumed = true;
        }

        return consumed;
    }

    /**
     * Fills the long-press menu for one row, using the row position as every entry's item id so
     * onContextItemSelected knows the track. Invalid positions or a missing playlist give an empty
     * menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        if(this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with voice telephony.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; a valid tap plays that
     * track.
     */
    @Override
    public final void onTrackClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Routes the shared listener by view id. Play, pause and stop go to the service; previous and
     * next go to the service when it plays this playlist and otherwise only move the local
     * selection.
     */
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service receives this playlist before the play intent so it plays from
                    // it; the index is the playlist's selection, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent si = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    si.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", trackIndex);
                    si.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    this.startService(si);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    Intent si = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(si);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    Intent si = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(si);
                }
            } else if(id == R.id.prev) {
                if(this.isPlaylistPlaying()) {
                    Intent si = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    this.startService(si);
                } else if(this.playlist != null) {
                    // Without service playback, previous and next only move the selection, and the
                    // adapter redraws to mark it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlaylistPlaying()) {
                    Intent si = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(si);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and announces the new one in a
                // toast.
                if(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Re-reads the seek bar, since onStop clears the reference. It enables the bar only while the
     * service holds this playlist, copies duration and position into the bar and labels, and
     * starts the once-a-second progressUpdater when playing.
     */
    void updateSeekBarState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // trackTitleView is null after onStop or playTrack, which makes this call
                    // refresh the title from the service.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getTitle());
                    }

                    int position = this.audioService.getPosition();
                    // A position of -1 from the service resets the bar and shows 0:00.
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only touches are forwarded; progress set by code has fromTouch false and causes
                // no seek. A seek happens only while this playlist is in the service, though the
                // label always follows the thumb.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if(fromTouch && Audio273129.this.audioService != null) {
                            if(Audio273129.this.isPlaylistPlaying()) {
                                Audio273129.this.audioService.seekTo(progress);
                            }

                            Audio273129.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Exactly one of play and pause is visible afterwards. Pause needs both showPause and the
     * service holding this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean realShowPause = false;
        if(showPause && this.isPlaylistPlaying()) {
            realShowPause = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(realShowPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(realShowPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService, registers the three receivers and syncs the seek bar; onStop undoes
     * each step.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending stops a second bindService call between here and onServiceConnected.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if(!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent bindIntent = new Intent("com.fenvivo.kompilasilaguregeska.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvivo.kompilasilaguregeska.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateSeekBarState();
    }

    /**
     * Saves an expandable playlist, cancels the cache task, releases the binding and receivers,
     * and drops view references so the next onStart looks them up again.
     */
    protected void onStop() {
        super.onStop();
        // A save already running in the manager is not started twice.
        if(this.playlistExpandable && !Audio273129_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheCleanupTask != null) {
            this.cacheCleanupTask.cancel(true);
            this.cacheCleanupTask = null;
        }

        // The binding is released once asked for, also before it connected or after the service
        // went away. Both bind flags are reset together so the next onStart binds again.
        if(this.serviceBindPending) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing these makes updateSeekBarState and the state handlers look the views up again
        // after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Copies the service position into the bar and label, then reposts itself after 1000 ms while
     * the service plays. It stops on its own once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(Audio273129.this.audioService != null) {
                if(Audio273129.this.seekBar != null) {
                    int position = Audio273129.this.audioService.getPosition();
                    if(position != -1) {
                        Audio273129.this.seekBar.setProgress(position);
                        Audio273129.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio273129.this.seekBar.setProgress(position);
                        Audio273129.this.setCurrentTimeText("0:00");
                    }

                    if(Audio273129.this.audioService.isPlaying()) {
                        Audio273129.this.seekBar.postDelayed(Audio273129.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    /**
     * Receives the service and aligns playlists: the screen adopts the service's object when both
     * hold the same non-empty playlist, and hands its own over when the service has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef is read to get the
            // service itself.
            Audio273129.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            Audio273129.this.serviceBound = true;
            Audio273129.this.updateSeekBarState();
            // Reconnecting to a paused service resumes the time blink.
            if(Audio273129.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273129.this.blinker != null) {
                Audio273129.this.blinker.start();
            }

            if(Audio273129.this.playlist != null && Audio273129.this.audioService != null) {
                Playlist servicePlaylist = Audio273129.this.audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone; only a matching
                // one is adopted, so the screen and service share one current index.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean update = Audio273129.this.playlist.matches(servicePlaylist);
                    if(update) {
                        Audio273129.this.playlist = servicePlaylist;
                        Audio273129.this.audioService.trackIndex = 0;
                        Audio273129.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio273129.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio273129.this.audioService.setPlaylist(Audio273129.this.playlist);
                    Audio273129.this.audioService.trackIndex = 0;
                    Audio273129.this.audioService.setAutoPlay(false);
                }

                // A pending auto-play waits for this point, where both playlist and service exist.
                if(Audio273129.this.autoPlayPending) {
                    Audio273129.this.playTrack(0);
                    Audio273129.this.autoPlayPending = false;
                }
            }

            // Indicators are updated after connecting because the stored modes may differ from
            // what was drawn.
            Audio273129.this.updateShuffleIndicator(Audio273129.this.loadShuffleMode());
            Audio273129.this.updateRepeatIndicator(Audio273129.this.loadRepeatMode());
        }

        // Only the flag drops; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName className) {
            Audio273129.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service and switches it to this screen's cache file,
     * Audio273129_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio273129.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            Audio273129.this.cacheBound = true;
            Audio273129.this.cacheService.switchCache("Audio273129_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            Audio273129.this.cacheBound = false;
            Audio273129.this.cacheRequest = null;
        }
    };

    /**
     * Selects pos, then plays it only when the adapter has that item and the service exists;
     * otherwise only the selection moves.
     */
    private void playTrack(int pos) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(pos);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(pos);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            // The play intent carries the index, and the same intent is reused for binding when
            // not bound yet.
            Intent si = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            si.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", pos);
            this.startService(si);
            // Forces updateSeekBarState to fetch the new title.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(si, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBarState();
            }

        }
    }

    /**
     * True when the service holds this playlist, whether playing, paused or stopped, not only
     * while audio is playing.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The label view is looked up once and reused; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    private void setTotalTimeText(String timeText) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * statusText is stored before the view lookup so saved state keeps the text even without the
     * view.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queueing
     * toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Chooses the active tint, from the caller's color or, for -1, the toolbar theme title color,
     * and the inactive tint from the theme subtitle color. It then tints the controls; shuffle and
     * repeat get the inactive tint until their updaters run.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unresolved, so the previous color stays.
            if(themeId != 0) {
                this.highlightColor = ThemeUtils.getTitleColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.highlightColor = color;
        }

        this.inactiveColor = this.highlightColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.inactiveColor = ThemeUtils.getSubtitleColor(ThemeUtils.getThemedContext(this, themeId), this.highlightColor);
        }

        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.highlightColor);
        }

        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if(currentView != null) {
            currentView.setTextColor(this.highlightColor);
        }

        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if(totalView != null) {
            totalView.setTextColor(this.highlightColor);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon with the inactive tint; SHUFFLE keeps the icon
     * and switches to the highlight tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the screen playlist and the service playlist, updates the button,
     * stores the mode, and toasts the message if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled unless hasSameTracks says it holds the same
            // tracks as the screen playlist, or when there is no screen playlist.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The modes live in the "com.fenvivo.kompilasilaguregeska.AudioActivity" preferences as
        // enum names, under PLAYLIST_MODE and REPEAT_MODE. commit() writes synchronously.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS use the highlight tint, OFF the
     * inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the screen playlist, then updates the indicator,
     * preferences and toast the same way setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored. A stored name that is
     * not a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter with the activity and the current playlist on first call and swaps in
     * the playlist after that. It then scrolls to the saved row and runs a pending auto-play.
     */
    void refreshAdapter() {
        if(this.playlistView != null) {
            if(this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio273129));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {
                // listIndex is written by saveListPosition; with none stored the list starts at
                // row 0.
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist; example: a service paused on
                // this same playlist does not restart from track 0.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The manager answers with a broadcast; maxAge in milliseconds sets how old the saved JSON may
     * be.
     */
    private void loadPlaylist(long maxAge) {
        Intent si = new Intent("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.LOAD", null, this, Audio273129_PlaylistManager.class);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273129_playlist.json");
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(si);
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the service starts.
     */
    private void savePlaylist() {
        Intent si = new Intent("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.SAVE", null, this, Audio273129_PlaylistManager.class);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273129_playlist.json");
        Audio273129_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(si);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if(this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // When called from PlaylistManagerReceiver, this.playlist already refers to
                // loadedPlaylist, so a service that holds another object of the same playlist gets
                // its current track carried over. A service playlist that is another playlist is
                // left untouched, and the method returns before setPlaylist. With no service
                // playlist, the loaded one is handed over directly.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when the item there is the one
                    // actually playing.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            // The playing item is found by identity first, then by uri; example:
                            // the track moved from index 3 to 5 in the loaded list, so 5 is
                            // selected.
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if(loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded playlist takes on the service's playback state so the list shows the
                // right state.
                loadedPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap: remove the spinner, fill the
     * fields, reset scroll and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio273129.this.removeDialog(3);
                    Audio273129.this.fillTrackInfo(item, metadata);
                    Audio273129.this.trackInfoScrollY = 0;
                    Audio273129.this.showingTrackInfo = true;
                    Audio273129.this.showDialog(2);
                    Audio273129.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title gets the stream's current title under it and the shoutcast
     * section lists server status and counts. Without it, only the playlist title and description
     * are set.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // The comparison is by reference, so only the shared empty instance counts as no metadata.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if(metadata.getTitle().length() > 0) {
                // Example: item title "Radio" and metadata title "Song" give "Radio", two line
                // breaks, then "Song".
                this.trackInfoTitle = item.title + separator + separator + metadata.getTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Empty artist, album and year hide those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null uri count.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Checks that the cache service is bound and that the file at its path for the uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists, so writing settings is allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE is a device without voice telephony. A missing TelephonyManager is
        // treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for a progress layout; without the item it only records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.menu_item_progress);
            this.refreshSpinnerPending = false;
        } else {
            this.refreshSpinnerPending = true;
        }
    }

    /**
     * Removes the spinner if shown and clears any pending request.
     */
    void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View)null);
        }

        this.refreshSpinnerPending = false;
    }

    /**
     * Request 50 comes back from the write-settings screen. If the grant arrived, the stored sound
     * request continues; otherwise it is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission, and code 3 maps to alarm type 4. An empty
     * grantResult counts as denied. The pending state is cleared for
     * every code, including those handed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        switch(requestCode) {
            case 1:
                // Only a first result equal to PERMISSION_GRANTED proceeds; a denial just clears
                // the pending state below.
                if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Records the request, then sets the sound at once if storage write permission is held.
     * Otherwise it asks, with a rationale dialog when the platform suggests one, using the request
     * code so onRequestPermissionsResult can map it back.
     */
    private void setSoundWithPermission(int requestCode, int pos) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = pos;
        int perm = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(perm != PackageManager.PERMISSION_GRANTED) {
            boolean explainRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(explainRationale) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    // BUTTON_POSITIVE requests the permission with the stored code. BUTTON_NEGATIVE
                    // and anything else drop the pending request.
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio273129.this.permissionRequestCode = -1;
                                Audio273129.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio273129.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio273129.this.permissionRequestCode);
                                break;
                            default:
                                Audio273129.this.permissionRequestCode = -1;
                                Audio273129.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio273129.this.permissionRequestCode = -1;
                        Audio273129.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The 1-to-3 request code is the permission request code, so the result maps
                // straight back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes map to RingtoneManager types; a code outside 1 to 3 sets nothing but still
            // clears the pending state.
            switch(requestCode) {
                case 1:
                    this.setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(pos, RingtoneManager.TYPE_ALARM);
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * The system screen for this package opens with request 50, and the pending code and index
     * wait for onActivityResult. The negative button, any other button or a cancel clears
     * them.
     */
    private void requestWriteSettings(int requestCode, int pos) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = pos;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio273129.this.permissionRequestCode = -1;
                        Audio273129.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.fenvivo.kompilasilaguregeska"));
                        Audio273129.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio273129.this.permissionRequestCode = -1;
                        Audio273129.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio273129.this.permissionRequestCode = -1;
                Audio273129.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons, so callers tell them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and
     * telephony for ringtones; each failure shows its own toast. Passing all, it sends the item,
     * folder and type to SetRingtoneService.
     */
    private void setAsSound(int pos, int type) {
        String name;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(pos)) {
                    item = this.playlist.getItem(pos);
                }

                if(item != null) {
                    if(item.type.isLive()) {
                        name = this.getSoundTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent si = new Intent(this, SetRingtoneService.class);
                        si.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", item);
                        si.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        si.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(si);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            name = this.getSoundTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Passing a request code such
     * as 3 throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Writes every field onCreate restores, under the same keys. The info scroll position is taken
     * only while the dialog is open; otherwise the key is absent and restores as 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an in-progress fetch stores its item, which onCreate reads as a running request.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the system keeps state across a configuration change; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause, so refreshAdapter and the refresh action find it
     * later.
     */
    protected void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any fetch, stops the blink and drops the service reference so later callbacks do
     * nothing with it.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        // The blinking time stops with the screen.
        this.blinker.stop();
        this.audioService = null;
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index, in
     * this activity's private preferences; commit writes them before returning.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int posFirst = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives NO_POSITION (-1), stored as 0.
            if(posFirst == RecyclerView.NO_POSITION) {
                posFirst = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", posFirst);
                    if(this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * When an expandable list returns to the front, the manager status decides: EXPANDED expands
     * again, SAVED reloads with a one-day age limit, any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio273129_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    /**
     * Hands the manager an empty playlist shell with id, modes and owner, plus the resource ids of
     * the four track arrays and the file name. The manager fills, saves and broadcasts
     * PLAYLIST_EXPANDED, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent si = new Intent("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio273129_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio273129/playlist_756486_495624_273129";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio273129_PlaylistManager.setCurrentPlaylist(builder.build());
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273129_track_files);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273129_track_titles);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273129_track_descriptions);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273129_track_types);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", "Audio273129_playlist.json");
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(si);
        this.startRefreshAnimation();
    }

    /**
     * Background pass that brings cache records in line with the playlist and the service,
     * reporting whether anything changed so the list redraws.
     */
    final class CacheCleanupTask extends AsyncTask<Object, Integer, Boolean> {
        Audio273129 activity;

        /**
         * Reads activity fields off the main thread and stops between items once cancelled.
         */
        protected final Boolean doInBackground(Object... nothing) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheCleanupEnabled = CachePreferences.isCleanupEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if(samePlaylist) {
                        playingItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, an empty item is the comparison
                        // target.
                        playingItem = AudioItem.empty();
                    }

                    int i = 0;

                    for(int n = this.activity.playlist.size(); i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSamePlayingItem = AudioItem.isSameItem(audioItem, playingItem);
                            if(this.activity.cacheService.hasItem(uri)) {
                                CacheItem ci = this.activity.cacheService.getItem(uri);
                                // A downloaded record stays only when cleanup is on and the file
                                // exists; with cleanup off, every downloaded record is reset.
                                if(ci.downloaded && !(cacheCleanupEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // Queued entries start downloading only with auto-download on and
                                // for downloadable, non-live items.
                                if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record marked playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if(!samePlaylist || !isSamePlayingItem) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's live state.
                            if(samePlaylist && isSamePlayingItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded && !(cacheCleanupEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        protected final void onPostExecute(Boolean changed) {
            if(!this.isCancelled()) {
                if(changed && this.activity.playlistView != null) {
                    RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions and told apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Handles playlist manager results: adopts a loaded or expanded playlist, falls back to
     * expanding when nothing was loaded, and ends the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean update = true;
                // Decided before the playlist is replaced: update stays true when the service
                // exists and holds either no playlist or one that matches the current screen
                // playlist.
                if(Audio273129.this.audioService == null || Audio273129.this.audioService.getPlaylist() != null && !Audio273129.this.audioService.getPlaylist().matches(Audio273129.this.playlist)) {
                    update = false;
                }

                // The stored modes override whatever the saved JSON held.
                Playlist.RepeatMode autoRepeat = Audio273129.this.loadRepeatMode();
                Playlist.ShuffleMode autoShuffle = Audio273129.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio273129_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio273129.this.playlist = loadedPlaylist;
                    Audio273129.this.playlist.repeatMode = autoRepeat;
                    Audio273129.this.playlist.shuffleMode = autoShuffle;
                    Audio273129.this.syncServicePlaylist(Audio273129.this.playlist);
                    Audio273129.this.refreshAdapter();
                    Audio273129.this.updateShuffleIndicator(Audio273129.this.loadShuffleMode());
                    Audio273129.this.updateRepeatIndicator(Audio273129.this.loadRepeatMode());
                    // The loaded list is saved back through the manager right after being adopted.
                    Audio273129.this.savePlaylist();
                    if(update) {
                        Audio273129.this.audioService.setPlaylist(Audio273129.this.playlist);
                        Audio273129.this.audioService.trackIndex = 0;
                    }

                    Audio273129.this.updateSeekBarState();
                    // A service paused on this playlist resumes the blink.
                    if(Audio273129.this.audioService != null && Audio273129.this.isPlaylistPlaying() && Audio273129.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio273129.this.blinker != null) {
                        Audio273129.this.blinker.start();
                    }
                }
            } else if("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy: the list is rebuilt from resource arrays.
                Audio273129.this.expandPlaylist();
            } else if("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean update = true;
                if(Audio273129.this.audioService == null || Audio273129.this.audioService.getPlaylist() != null && !Audio273129.this.audioService.getPlaylist().matches(Audio273129.this.playlist)) {
                    update = false;
                }

                Playlist.RepeatMode autoRepeat = Audio273129.this.loadRepeatMode();
                Playlist.ShuffleMode autoShuffle = Audio273129.this.loadShuffleMode();
                Playlist loadedPlaylist = Audio273129_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio273129.this.playlist = loadedPlaylist;
                    Audio273129.this.playlist.repeatMode = autoRepeat;
                    Audio273129.this.playlist.shuffleMode = autoShuffle;
                    Audio273129.this.syncServicePlaylist(Audio273129.this.playlist);
                    Audio273129.this.refreshAdapter();
                    Audio273129.this.updateShuffleIndicator(Audio273129.this.loadShuffleMode());
                    Audio273129.this.updateRepeatIndicator(Audio273129.this.loadRepeatMode());
                    if(update) {
                        Audio273129.this.audioService.setPlaylist(Audio273129.this.playlist);
                        Audio273129.this.audioService.trackIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                Audio273129.this.stopRefreshAnimation();
            } else if("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException; only
                    // ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio273129.this.stopRefreshAnimation();
                    }
                }
            }

        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistIsPlaying = Audio273129.this.isPlaylistPlaying();
            if(playlistIsPlaying) {
                String nowPlayingText;
                if("com.fenvivo.kompilasilaguregeska.broadcast.STATE_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.STATE");
                    intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.PLAYER_TYPE", 0);
                    // The state name from the STATE extra is turned into the enum with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(nowPlayingText);
                    switch(state) {
                        case Paused:
                            // Paused shows play and blinks the time label.
                            Audio273129.this.updatePlayPauseButtons(false);
                            if(Audio273129.this.blinker != null) {
                                Audio273129.this.blinker.start();
                            }
                            break;
                        case Playing:
                            // Playing refreshes the bar so progressUpdater restarts.
                            Audio273129.this.updateSeekBarState();
                            Audio273129.this.updatePlayPauseButtons(true);
                            // The blinker may have left the time label INVISIBLE, so it is forced
                            // back to VISIBLE when blinking stops.
                            if(Audio273129.this.blinker != null && Audio273129.this.currentTimeView != null) {
                                Audio273129.this.blinker.stop();
                                Audio273129.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new title and a zeroed time, with pause visible
                            // because playback is about to start.
                            if(Audio273129.this.audioService != null) {
                                Audio273129.this.setTrackTitle(Audio273129.this.audioService.getTitle());
                            }

                            Audio273129.this.updatePlayPauseButtons(true);
                            if(Audio273129.this.blinker != null && Audio273129.this.currentTimeView != null) {
                                Audio273129.this.blinker.stop();
                                Audio273129.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio273129.this.seekBar != null) {
                                Audio273129.this.seekBar.setProgress(0);
                            }

                            Audio273129.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if(Audio273129.this.seekBar == null) {
                                Audio273129.this.seekBar = (SeekBar)Audio273129.this.findViewById(R.id.seekbar);
                            }

                            if(Audio273129.this.seekBar != null) {
                                Audio273129.this.seekBar.setProgress(0);
                            }

                            Audio273129.this.setCurrentTimeText("0:00");
                            Audio273129.this.updatePlayPauseButtons(false);
                            if(Audio273129.this.blinker != null && Audio273129.this.currentTimeView != null) {
                                Audio273129.this.blinker.stop();
                                Audio273129.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Example: a status of "Song" is cleared to blank, while the no_track
                            // text stays on screen.
                            if(Audio273129.this.statusText != null && !Audio273129.this.statusText.equals(Audio273129.this.getString(R.string.no_track))) {
                                Audio273129.this.setTrackTitle("");
                            }
                    }

                    // Any state change redraws the list.
                    RecyclerView.Adapter adapter = Audio273129.this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.fenvivo.kompilasilaguregeska.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio273129.this.seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.fenvivo.kompilasilaguregeska.extra.SEEK_POSITION", 0);
                        Audio273129.this.seekBar.setProgress(position);
                        Audio273129.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.fenvivo.kompilasilaguregeska.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0) {
                        // While stopped, new text is blanked unless the no_track text is showing;
                        // an empty or missing text becomes no_track.
                        if(Audio273129.this.audioService != null && Audio273129.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio273129.this.statusText != null && !Audio273129.this.statusText.equals(Audio273129.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio273129.this.getString(R.string.no_track);
                    }

                    Audio273129.this.setTrackTitle(nowPlayingText);
                } else if("com.fenvivo.kompilasilaguregeska.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.fenvivo.kompilasilaguregeska.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text.
                    nowPlayingText = intent.getStringExtra("com.fenvivo.kompilasilaguregeska.extra.ERROR_MESSAGE");
                    if(nowPlayingText != null) {
                        Audio273129.this.setTrackTitle(nowPlayingText);
                    }
                }
            }

        }
    }
}
