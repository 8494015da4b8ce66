package com.fenvivo.kompilasilaguregeska;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Activity to show a list of playable audio files
 */
public class Audio273132 extends AndromoActivity implements AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static final String PLAYLIST_ID = "Audio273132/playlist_756486_495624_273132";
    private static final String PLAYLIST_FILE = "Audio273132_playlist.json";
    private AudioService audioService;
    private Playlist playlist;
    private AudioListAdapter adapter;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    AsyncInfoTask trackInfoTask;
    /**
     * The live stream's status page that did not parse (or the body of an HTTP error), kept by
     * TrackDataCallback.
     */
    String lastMetadataHtml;
    boolean showingTrackInfo;
    final Handler handler = new Handler();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio273132_activity_title);
        RecyclerView playlistView = this.findViewById(R.id.recycler);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new AudioListAdapter(this, this, this, null, R.layout.audio_list_row_audio273132);
        playlistView.setAdapter(this.adapter);
        // An open sheet comes back with its fields; Android restores dialog 2 after onCreate.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        }

        // The receiver and the service stay with the screen while it lives, so a playlist that
        // arrives while it is stopped is not missed.
        IntentFilter filter = new IntentFilter("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(this.playlistReceiver, filter);
        this.bindService(new Intent(this, AudioService.class), this.audioConnection, Context.BIND_AUTO_CREATE);
        // The playlist saved within the last day (86,400,000 ms) is loaded; without one, the
        // manager answers PLAYLIST_NOT_LOADED and the arrays are expanded.
        Intent si = new Intent("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.LOAD", null, this, Audio273132_PlaylistManager.class);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        this.startService(si);
    }

    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled so that no result arrives for a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
        }

        this.clearTrackInfoDialog();
        this.unregisterReceiver(this.playlistReceiver);
        this.unbindService(this.audioConnection);
        this.audioService = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio273132_activity_title);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return sParentChecker.check(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void onToolbarSwatchReady(int bgColor, int titleTextColor) {
    }

    /**
     * The arrays go to the manager by their resource ids; it expands the podcast feed off the UI
     * thread and saves the result for the next start.
     */
    private void expandPlaylist() {
        Audio273132_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, null).build());
        Intent si = new Intent("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.action.EXPAND", null, this, Audio273132_PlaylistManager.class);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273132_track_files);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273132_track_titles);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273132_track_descriptions);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273132_track_types);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        si.putExtra("com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(si);
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if("com.fenvivo.kompilasilaguregeska.Audio273132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Audio273132.this.expandPlaylist();
            } else {
                // Loaded or expanded: the manager holds the playlist.
                Audio273132.this.playlist = Audio273132_PlaylistManager.getCurrentPlaylist();
                Audio273132.this.adapter.setPlaylist(Audio273132.this.playlist);
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio273132.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
        }

        public final void onServiceDisconnected(ComponentName className) {
            Audio273132.this.audioService = null;
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // The service gets this playlist, pointing at the row, and plays it. A tap before the
        // service is bound, or on no row (RecyclerView.NO_POSITION, -1), does nothing.
        if(this.audioService != null && this.playlist != null && this.playlist.isValidIndex(position)) {
            this.playlist.setCurrentIndex(position);
            this.audioService.setPlaylist(this.playlist);
            Intent si = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            si.putExtra("com.fenvivo.kompilasilaguregeska.extra.TRACK_INDEX", position);
            this.startService(si);
            // The current row is marked.
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * The row's position is stored as the item's id so onContextItemSelected can find the row
     * again.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int pos) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(pos) : null;
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Track info uses two dialogs. showDialog(3) shows the progress dialog, whose onPrepareDialog
     * starts the fetch, and the result replaces it with dialog 2.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem ai = this.playlist != null ? this.playlist.getItem(item.getItemId()) : null;
        if(item.getGroupId() != 6 || ai == null) {
            return super.onContextItemSelected(item);
        }

        this.trackInfoItem = ai;
        this.showDialog(3);
        return true;
    }

    /**
     * Each task gets the helper that closes dialog 3 with its result: TrackDataCallback for a live
     * stream's status, TrackInfoDialogListener for a file's tags (null where it can't be read),
     * TrackInfoDialogRunnable where there are no details.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem ai = this.trackInfoItem;
        if(id != 3) {
            return;
        }

        // The dialog changes are posted, so dialog 3 is not removed while it is being prepared.
        if(ai == null) {
            // Nothing to fetch, as when the dialog comes back with a recreated screen.
            this.handler.post(() -> this.removeDialog(3));
        } else if(ai.type.isLive()) {
            TrackResolver resolver = new TrackResolver(new TrackDataCallback(this, ai));
            this.trackInfoTask = resolver;
            resolver.execute(ai.uri);
        } else {
            TrackInfoDialogListener listener = new TrackInfoDialogListener(this, ai);
            MetadataFetchTask task = ai.isAsset() ? new AssetInfoTask(listener) : new MetadataFetchTask(listener);
            try {
                // A bundled file is read under the playlist's folder, a remote one from its URL.
                task.execute(ai.isAsset() ? this.getAssets().openFd(this.playlist.folder + "/" + ai.uri) : ai.uri);
                this.trackInfoTask = task;
            } catch(IOException ex) {
                ex.printStackTrace();
                this.handler.post(new TrackInfoDialogRunnable(this, ai));
            }
        }
    }

    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // Both the button and a cancel clear showingTrackInfo.
                this.updateTrackInfoText();
                return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, (d, whichButton) -> this.showingTrackInfo = false)
                        .setOnCancelListener(d -> this.showingTrackInfo = false).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption.
                progress.setOnCancelListener(d -> {
                    if(this.trackInfoTask != null) {
                        this.trackInfoTask.cancel(true);
                    }

                    this.clearTrackInfoDialog();
                    this.removeDialog(3);
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The fetch is over: the task and the item it was for are let go.
     */
    void clearTrackInfoDialog() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Writes the trackInfo fields into the sheet, making its view on first use. Each section other
     * than the title shows its heading, line and text only for a non-empty value.
     */
    void updateTrackInfoText() {
        if(this.trackInfoView == null) {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }

        ((TextView)this.trackInfoView.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(this.trackInfoTitle) ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle);
        this.showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
        this.showSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
        this.showSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
        this.showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
        this.showSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        int visibility = TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE;
        this.trackInfoView.findViewById(headingId).setVisibility(visibility);
        this.trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView)this.trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * The sheet is reused for each track, so it goes back to its top.
     */
    void refreshTrackInfoViews() {
        if(this.trackInfoView != null) {
            this.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * A live stream's status: for example, item "Radio" with song "Tune" is titled "Radio", two
     * line separators, then "Tune". The status reads online for any non-zero status.
     */
    void showTrackInfo(AudioItem item, TrackData metadata) {
        this.removeDialog(3);
        this.clearTrackInfoDialog();
        String separator = System.getProperty("line.separator");
        this.trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + separator + separator + metadata.getTitle() : item.title;
        // Streams carry no artist, album or year, so those sections are hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = TextUtils.join(separator, new String[]{
                this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline),
                this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners),
                this.getString(R.string.metadata_peak_listeners, metadata.peakListeners),
                this.getString(R.string.metadata_max_listeners, metadata.maxListeners),
                this.getString(R.string.metadata_bitrate, metadata.bitrate)});
        this.trackInfoDescription = item.description;
        this.updateTrackInfoText();
        this.showingTrackInfo = true;
        this.refreshTrackInfoViews();
        this.showDialog(2);
    }
}
